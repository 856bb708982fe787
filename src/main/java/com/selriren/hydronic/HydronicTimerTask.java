/*
 * Each second, on the Timer that HydronicSurfaceView started, this task redraws the dial from
 * MainActivity's status at the current time. Entering timing from none resets the arc and arrow
 * once. During warming, the arc and arrow follow the clock. The first cooling tick after warming
 * zeros the arc and sends STATUS_FINISH_WARMING, after which the arrow follows the cooling angle.
 * Each draw stores millis in MainActivity and sends the status code to MainActivity's UI handler,
 * drawing with the view's paints, bitmaps and shared matrix.
 */
package com.selriren.hydronic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;

import com.selriren.hydronic.util.DrawingUtil;
import com.selriren.hydronic.util.SharedPreferencesUtil;

import java.util.TimerTask;

public class HydronicTimerTask extends TimerTask {
	
	private int status;
	private int prevStatus;
	private long millis;
	Canvas canvas;
	private SurfaceHolder surfaceHolder;
	private HydronicSurfaceView hydronicSurfaceView;
	private long currentMilliSeconds; 
	private float angle;
	
	public HydronicTimerTask(SurfaceHolder surfaceHolder, HydronicSurfaceView hydronicSurfaceView) {
		this.surfaceHolder = surfaceHolder;
		this.hydronicSurfaceView = hydronicSurfaceView;
		canvas = null;
		currentMilliSeconds = 0;
		angle = 0;
		millis = 0;
		status = SharedPreferencesUtil.STATUS_NONE;
		prevStatus = SharedPreferencesUtil.STATUS_NONE;
	}
	@Override
	public void run() {
		// A zero radius means the geometry is not yet available from MainActivity, so the tick
		// does nothing.
		if(hydronicSurfaceView.getCircleRadius() != 0) {
			currentMilliSeconds = System.currentTimeMillis();
			// The status is computed from the wall clock on every tick.
			status = MainActivity.getStatus(currentMilliSeconds);
			// prevStatus makes the reset to zero happen only once on entering STATUS_TIMING from
			// STATUS_NONE.
			if(status == SharedPreferencesUtil.STATUS_TIMING && prevStatus == SharedPreferencesUtil.STATUS_NONE) {
				angle = 0;
				millis = 0;
				// Draws the arc at zero with the arrow upright.
				drawAll(canvas);
				prevStatus = SharedPreferencesUtil.STATUS_TIMING;
			}
			// On each STATUS_WARMING tick, millis follows the clock and the arrow uses the warming
			// angle.
			if(status == SharedPreferencesUtil.STATUS_WARMING) {
				angle = DrawingUtil.getIndicatorWarminAngle(currentMilliSeconds);
				millis = currentMilliSeconds;
				drawAll(canvas);
				prevStatus = SharedPreferencesUtil.STATUS_WARMING;
			} else if(status == SharedPreferencesUtil.STATUS_COOLING) {
				// Only on the first STATUS_COOLING tick after STATUS_WARMING: millis is reset to 0 and
				// STATUS_FINISH_WARMING is sent once.
				if(prevStatus == SharedPreferencesUtil.STATUS_WARMING) {
					millis = 0;
					setCurrentMilliSeconds(millis, SharedPreferencesUtil.STATUS_FINISH_WARMING);
				}
				// millis stays at 0 while cooling, so the arc remains empty while the arrow
				// follows the cooling angle.
				angle = DrawingUtil.getIndicatorCoolingAngle(currentMilliSeconds);
				drawAll(canvas);
				prevStatus = SharedPreferencesUtil.STATUS_COOLING;
			}
		}
	}
	
	private void drawAll(Canvas canvas) {
		// Every draw sends the current status, so each warming tick posts STATUS_WARMING to the UI
		// handler.
		setCurrentMilliSeconds(millis, status);
		float circleCenterX = hydronicSurfaceView.getCircleCenterX();
		float circleCenterY = hydronicSurfaceView.getCircleCenterY();
		float circleRadius = hydronicSurfaceView.getCircleRadius();
		
		try {
			canvas = surfaceHolder.lockCanvas(null);
			// Same lock as HydronicSurfaceView.drawOnTouchEvent, which draws from the UI thread.
			synchronized (surfaceHolder) {
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				canvas.drawCircle(circleCenterX, circleCenterY, circleRadius, hydronicSurfaceView.getpGray());
				canvas.drawArc(hydronicSurfaceView.getRect(), DrawingUtil.getStartAngle(), DrawingUtil.getAngle(millis), false, hydronicSurfaceView.getpBlue());
				// The timer path always draws the unpressed slider, centred on the arc's end.
				canvas.drawBitmap(hydronicSurfaceView.getBmpSlider(), (float) DrawingUtil.getX(millis, circleCenterX, circleCenterY,
						circleRadius) - hydronicSurfaceView.getBmpSlider().getWidth() / 2, (float) DrawingUtil.getY(millis, circleCenterX, circleCenterY,
						circleRadius) - hydronicSurfaceView.getBmpSlider().getHeight() / 2, null);

				canvas.drawBitmap(hydronicSurfaceView.getBmpIndicator(), (canvas.getWidth() - hydronicSurfaceView.getBmpIndicator().getWidth()) / 2,
						canvas.getHeight() - hydronicSurfaceView.getBmpIndicator().getHeight(), null);

				// Resets the shared matrix, rotates about (w/2, w/2), then moves the arrow to the
				// bottom centre. With canvas width 480 and arrow width 80, the x offset is 200.
				hydronicSurfaceView.getRotateMatrix().reset();
				hydronicSurfaceView.getRotateMatrix().postRotate(angle, hydronicSurfaceView.getBmpIndicatorArrow().getWidth() / 2,
						hydronicSurfaceView.getBmpIndicatorArrow().getWidth() / 2);
				hydronicSurfaceView.getRotateMatrix().postTranslate((canvas.getWidth() - hydronicSurfaceView.getBmpIndicatorArrow().getWidth()) / 2,
						canvas.getHeight() - hydronicSurfaceView.getBmpIndicatorArrow().getHeight());
				canvas.drawBitmap(hydronicSurfaceView.getBmpIndicatorArrow(), hydronicSurfaceView.getRotateMatrix(), null);
			}
		} finally {
			if (canvas != null) {
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
	
	private void setCurrentMilliSeconds(final long currentMilliSeconds, final int type) {
		MainActivity.setCurrentMilliSeconds(currentMilliSeconds);
		// This runs on the Timer thread; the empty message is handled on the handler's thread.
		hydronicSurfaceView.getMainActivityUIHandler().sendEmptyMessage(type);
	}

}
