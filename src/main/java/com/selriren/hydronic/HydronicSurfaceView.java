/*
 * Transparent SurfaceView that draws a circular dial: a grey circle, a blue arc for a minute
 * value, a slider bitmap at the arc's end, and an indicator with a rotatable arrow at the bottom.
 * When MainActivity is not started, touches map the finger position to minutes through
 * DrawingUtil, redraw the dial and push the minutes to MainActivity, then notify its UI handler.
 * surfaceCreated loads bitmaps and paints and starts a Timer that runs HydronicTimerTask every
 * second. That task draws on the same holder with this view's getters, and surfaceDestroyed
 * cancels it. Circle geometry and the UI handler are fetched lazily from the host context, which
 * must be a MainActivity.
 */
package com.selriren.hydronic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selriren.hydronic.util.DrawingUtil;
import com.selriren.hydronic.util.SharedPreferencesUtil;

import java.util.Timer;

public class HydronicSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {

	private SurfaceHolder surfaceHolder;
	private Paint pGray;
	private Paint pBlue;
	private Bitmap bmpSlider;
	private Bitmap bmpSliderPressed;
	private Bitmap bmpIndicatorArrow;
	private Bitmap bmpIndicator;
	/**
	 * Shared with HydronicTimerTask through getRotateMatrix; each drawing path resets it before
	 * use.
	 */
	private Matrix matrix;

	private RectF rect;

	/**
	 * Zero means not fetched yet; the getters ask MainActivity while the value is zero and cache
	 * it once it is nonzero.
	 */
	private float circleCenterX;
	private float circleCenterY;
	private float circleRadius;

	/**
	 * Last touch position, converted into minutes when drawing.
	 */
	private float currentTouchX;
	private float currentTouchY;

	private Handler uiHandler;

	/**
	 * A new Timer is created on each surfaceCreated and cancelled on surfaceDestroyed.
	 */
	private Timer timer;

	public HydronicSurfaceView(Context context) {
		super(context);
		init();
	}

	public HydronicSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HydronicSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// обработчик событий
		surfaceHolder = getHolder();
		// Registering this view as the callback is what triggers surfaceCreated and
		// surfaceDestroyed.
		surfaceHolder.addCallback(this);

		currentTouchX = 0;
		currentTouchY = 0;

		// On top with a transparent format, so the cleared pixels let the content behind show
		// through.
		setZOrderOnTop(true);
		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		bmpSlider = BitmapFactory.decodeResource(getResources(),
				R.drawable.slider);
		bmpSliderPressed = BitmapFactory.decodeResource(getResources(),
				R.drawable.slider_pressed);

		bmpIndicatorArrow = BitmapFactory.decodeResource(getResources(),
				R.drawable.indicator_arrow_new);
		bmpIndicator = BitmapFactory.decodeResource(getResources(),
				R.drawable.indicator);

		matrix = new Matrix();

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);

		pGray = new Paint(paint);
		pGray.setColor(Color.argb(127, 96, 96, 96));

		pBlue = new Paint(paint);
		pBlue.setColor(Color.argb(255, 51, 181, 229));

		// Reset on each surface creation, so the getters fetch the geometry from MainActivity
		// again.
		circleCenterX = 0;
		circleCenterY = 0;
		circleRadius = 0;

		rect = new RectF();
		
		timer = new Timer();
		// The first tick runs immediately, then once every 1000 ms on the Timer thread.
		timer.schedule(new HydronicTimerTask(surfaceHolder, this), 0, 1000);

		Log.i(MainActivity.APP_TAG, "surfaceCreated");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(MainActivity.APP_TAG, "surfaceDestroyed");
		timer.cancel();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The position is stored even when touch is disabled, and true is returned so the view
		// keeps receiving the gesture.
		currentTouchX = e.getX();
		currentTouchY = e.getY();
		if (touchEnabled()) {
			// Down and move draw the pressed slider; only ACTION_UP draws the normal one.
			drawOnTouchEvent(e.getAction() != MotionEvent.ACTION_UP);
		}
		return true;
	}

	private void drawOnTouchEvent(boolean pressed) {
		// рисуем
		Canvas canvas = null;
		try {
			canvas = surfaceHolder.lockCanvas(null);
			// Locks the same holder as HydronicTimerTask.drawAll, which draws from the Timer
			// thread.
			synchronized (surfaceHolder) {
				int min = DrawingUtil.getMinutes(currentTouchX, currentTouchY,
						getCircleCenterX(), getCircleCenterY());
				
				// Each frame is cleared to transparent, since leftover pixels would otherwise
				// remain on the overlay.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				
				canvas.drawCircle(getCircleCenterX(), getCircleCenterY(),
						getCircleRadius(), pGray);

				canvas.drawArc(getRect(), DrawingUtil.getStartAngle(),
						DrawingUtil.getAngle(min), false, pBlue);
				if (pressed) {
					// Subtracting half the bitmap size centres the slider on the arc's end point.
					canvas.drawBitmap(bmpSliderPressed, (float) DrawingUtil.getX(min,
							getCircleCenterX(), getCircleCenterY(),
							getCircleRadius())
							- bmpSliderPressed.getWidth() / 2, (float) DrawingUtil
							.getY(min, getCircleCenterX(), getCircleCenterY(),
									getCircleRadius())
							- bmpSliderPressed.getHeight() / 2, null);
				} else {
					canvas.drawBitmap(bmpSlider, (float) DrawingUtil.getX(min,
							getCircleCenterX(), getCircleCenterY(),
							getCircleRadius())
							- bmpSlider.getWidth() / 2, (float) DrawingUtil.getY(min,
							getCircleCenterX(), getCircleCenterY(),
							getCircleRadius())
							- bmpSlider.getHeight() / 2, null);
				}

				canvas.drawBitmap(bmpIndicator,
						(canvas.getWidth() - bmpIndicator.getWidth()) / 2,
						canvas.getHeight() - bmpIndicator.getHeight(), null);

				matrix.reset();
				// Zero rotation in touch mode leaves the arrow upright. The pivot uses half the
				// width for both coordinates, as the timer task does.
				matrix.postRotate(0, bmpIndicatorArrow.getWidth() / 2,
						bmpIndicatorArrow.getWidth() / 2);
				matrix.postTranslate(
						(canvas.getWidth() - bmpIndicatorArrow.getWidth()) / 2,
						canvas.getHeight() - bmpIndicatorArrow.getHeight());
				canvas.drawBitmap(bmpIndicatorArrow, matrix, null);

				// Runs inside the lock after drawing, so MainActivity receives the same minutes as
				// the dial shows.
				setTotalMinutes(min, pressed);
			}
		} finally {
			if (canvas != null) {
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	public float getCircleCenterX() {
		// If MainActivity also returns 0, the lookup repeats on every call.
		if (circleCenterX == 0) {
			// The cast requires the view's context to be MainActivity.
			circleCenterX = ((MainActivity) getContext()).getCircleCenterX();
		}
		return circleCenterX;
	}

	public float getCircleCenterY() {
		if (circleCenterY == 0) {
			circleCenterY = ((MainActivity) getContext()).getCircleCenterY();
		}
		return circleCenterY;
	}

	public float getCircleRadius() {
		if (circleRadius == 0) {
			circleRadius = ((MainActivity) getContext()).getCircleRadius();
		}
		return circleRadius;
	}

	/**
	 * Recomputed on every call as the circle's bounding box for drawArc, e.g. centre (200,300) and
	 * radius 100 give (100,200,300,400).
	 */
	public RectF getRect() {
		if (rect == null) {
			rect = new RectF();
		}
		rect.set(getCircleCenterX() - getCircleRadius(), getCircleCenterY()
				- getCircleRadius(), getCircleCenterX() + getCircleRadius(),
				getCircleCenterY() + getCircleRadius());
		return rect;
	}

	public Paint getpGray() {
		return pGray;
	}

	public Paint getpBlue() {
		return pBlue;
	}

	public Bitmap getBmpIndicator() {
		return bmpIndicator;
	}

	public Bitmap getBmpIndicatorArrow() {
		return bmpIndicatorArrow;
	}

	public Bitmap getBmpSlider() {
		return bmpSlider;
	}

	public Matrix getRotateMatrix() {
		return matrix;
	}

	Handler getMainActivityUIHandler() {
		if (uiHandler == null) {
			uiHandler = ((MainActivity) getContext()).getUiHandler();
		}
		return uiHandler;
	}

	/**
	 * The dial accepts touch only while MainActivity reports not started.
	 */
	public boolean touchEnabled() {
		return !MainActivity.isStarted();
	}

	private void setTotalMinutes(final int totalMinutes, final boolean tic) {
		MainActivity.setTotalMinutes(totalMinutes, tic);
		// After storing the minutes, sends STATUS_TIMING so the UI thread can update.
		getMainActivityUIHandler().sendEmptyMessage(SharedPreferencesUtil.STATUS_TIMING);
	}

}
