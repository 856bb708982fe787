/*
 * Drives the main screen in Robolectric with a surface holder that draws into a bitmap, so tests
 * can read pixels and wait on each posted frame through a semaphore. openMain builds the screen,
 * swaps that holder into the dial by reflection and waits for the first frame. touch turns a
 * minute count into a point on the dial, and saveProcess seeds the preferences so that a screen
 * opens in the middle of a run. Results are read from the time labels, the start button's
 * drawable, the arrow's rotation matrix, the shared sound pool and the last SMS the shadow
 * SmsManager recorded.
 */
package com.selriren.hydronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selriren.hydronic.util.SharedPreferencesUtil;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The dial, start, countdown, stop, and a process that outlasts the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/** The host's part: a surface whose canvas draws on a bitmap, and that tells of each frame posted. */
	static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Every frame lands on this one bitmap, and pixel() reads it at points taken from the
		 * dial's centre and radius, so those points have to fall inside 320 by 470.
		 */
		final Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		/**
		 * Starts with no permits and gains one for each posted frame, so a permit means a frame
		 * drawn since the permits were last taken or drained.
		 */
		final Semaphore frames = new Semaphore(0);

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Each frame gets a new canvas over the same bitmap, so it paints over the frame
			// before it.
			return new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// Releasing here lets the test thread, blocked in tryAcquire, go on once drawing has
			// posted a frame.
			frames.release();
		}
	}

	/**
	 * These are the app's own preferences on the Robolectric application, used both to seed a
	 * running process and to read back what the screen saved.
	 */
	private final SharedPreferencesUtil preferences = new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
	private final BitmapHolder holder = new BitmapHolder();
	private MainActivity main;
	private HydronicSurfaceView dial;

	@Before
	public void noSmsSentYet() {
		// Clears the shadow's record so lastSms returns null until this test sends, which the
		// assertNull checks rely on.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	@After
	public void destroySurface() {
		// Only tests that ran openMain set dial, so the other tests have no surface to hand back.
		if (dial != null) dial.surfaceDestroyed(holder);
	}

	/** Puts a process at a chosen point, as an earlier run would have saved it. */
	private void saveProcess(long start, long warmingEnd, long coolingEnd) {
		// Expected and fact times get the same values, so the screen sees a run that has not been
		// stopped early.
		preferences.saveStartProcessTime(start);
		preferences.saveExpectedFinishWarmingTime(warmingEnd);
		preferences.saveFactFinishWarmingTime(warmingEnd);
		preferences.saveExpectedFinishCoolingTime(coolingEnd);
		preferences.saveFactFinishCoolingTime(coolingEnd);
	}

	private void openMain() throws InterruptedException {
		main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
		ViewGroup parent = (ViewGroup) main.findViewById(R.id.ivMainCircle).getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			// Takes the HydronicSurfaceView that shares a parent with the circle image; if there
			// were several, the last one found would win.
			if (parent.getChildAt(i) instanceof HydronicSurfaceView) dial = (HydronicSurfaceView) parent.getChildAt(i);
		}
		// The view draws through its own surfaceHolder field, so replacing it before
		// surfaceCreated sends every frame, the first included, to the bitmap holder.
		ReflectionHelpers.setField(dial, "surfaceHolder", holder);
		dial.surfaceCreated(holder);
		awaitFrame();                                            // the first frame: an idle dial draws no other
	}

	/** Waits for the timer task's next frame, then lets the screen handle what it sent. */
	private void awaitTick() throws InterruptedException {
		// Drops the permits of frames already posted, so the wait below counts only a frame drawn
		// after this call.
		holder.frames.drainPermits();
		awaitFrame();
	}

	private void awaitFrame() throws InterruptedException {
		// Fails if no frame is posted within three seconds; idling the main looper then runs
		// whatever the drawing side posted to the screen.
		assertTrue(holder.frames.tryAcquire(3, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touches the dial at the place of the given minutes, rounded up as DrawingUtil does. */
	private void touch(int action, int minutes) {
		// The dial turns four degrees per minute, so one turn is 90 minutes, measured clockwise
		// from the top. Aiming half a minute back lands inside the minute that rounds up to the
		// one wanted. For 23 minutes, 22.5 times 4 gives 90 degrees, so the point is 100 px right
		// of the centre at its height.
		double angle = Math.toRadians((minutes - 0.5) * 4);
		float x = (float) (main.getCircleCenterX() + 100 * Math.sin(angle));
		float y = (float) (main.getCircleCenterY() - 100 * Math.cos(angle));
		long now = SystemClock.uptimeMillis();
		dial.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void awaitTicksUntil(BooleanSupplier done) throws InterruptedException {
		// Waits for at most five ticks, and checks the condition before each wait, so no tick is
		// awaited if the condition already holds.
		for (int i = 0; i < 5 && !done.getAsBoolean(); i++) awaitTick();
		assertTrue(done.getAsBoolean());
	}

	private void setMinutes(int minutes) {
		touch(MotionEvent.ACTION_DOWN, minutes);
		touch(MotionEvent.ACTION_UP, minutes);
	}

	private void pressStart() {
		((ImageButton) main.findViewById(R.id.ibMainStartBtn)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String time() {
		return ((TextView) main.findViewById(R.id.tvMainTimeMin)).getText() + ":"
				+ ((TextView) main.findViewById(R.id.tvMainTimeSec)).getText();
	}

	private int buttonImage() {
		// Compares the button's on and off states by the resource id its image was made from.
		return shadowOf(((ImageButton) main.findViewById(R.id.ibMainStartBtn)).getDrawable()).getCreatedFromResId();
	}

	private float[] arrow() {
		float[] values = new float[9];
		// For a pure rotation, MSCALE_X is the cosine of the angle, so the tests compare it with
		// the cosine of the expected degrees; the sign of the angle does not show there.
		dial.getRotateMatrix().getValues(values);
		return values;
	}

	/** The sound pool of the screen created last, which every screen plays on. */
	static ShadowSoundPool sounds() {
		// The pool is a static field of AbstractApplicationActivity, read by reflection, so it
		// records sounds played by any screen.
		return shadowOf((SoundPool) ReflectionHelpers.getStaticField(AbstractApplicationActivity.class, "soundPool"));
	}

	private static boolean played(int rawId) {
		return sounds().wasResourcePlayed(rawId);
	}

	static String lastSms() {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Joins the address and the text with one space; for example, the default number with the
		// text 15* gives +7 15*.
		return sms == null ? null : sms.getDestinationAddress() + " " + sms.getText();
	}

	private int pixel(double x, double y) {
		// Coordinates round to the nearest pixel; getPixel throws for a point off the bitmap.
		return holder.bitmap.getPixel((int) Math.round(x), (int) Math.round(y));
	}

	@Test
	public void touchingTheDialSetsAndDrawsTheMinutes() throws InterruptedException {
		openMain();
		touch(MotionEvent.ACTION_DOWN, 23);
		assertEquals("23:00", time());
		float x0 = main.getCircleCenterX(), y0 = main.getCircleCenterY(), r = main.getCircleRadius();
		assertEquals(0xFFFF8800, pixel(x0 + r, y0));               // slider_pressed at 23 minutes
		// 45 degrees from the top is about 11 minutes, which is inside the 23 minutes set, so the
		// arc covers it.
		assertEquals(0xFF33B5E5, pixel(x0 + r * Math.sin(Math.PI / 4), y0 - r * Math.cos(Math.PI / 4))); // blue arc
		// Straight left is 270 degrees, or 67.5 minutes, which is past the setting, so only the
		// bare circle shows there.
		assertEquals(0x7F606060, pixel(x0 - r, y0));               // gray circle
		assertFalse(played(R.raw.tic));

		// Moving to a new minute plays the tick sound, while the down touch above played none.
		touch(MotionEvent.ACTION_MOVE, 68);
		assertEquals("68:00", time());
		assertTrue(played(R.raw.tic));

		// The value at release is the one that stays: 44.5 times 4 aims at 178 degrees, and the
		// slider is then drawn at 180, straight below the centre.
		touch(MotionEvent.ACTION_UP, 45);
		assertEquals("45:00", time());
		assertEquals(0xFF33B5E5, pixel(x0, y0 + r));               // slider at 45 minutes
	}

	@Test
	public void startWithTenMinutesOrMoreSendsTheMinutes() throws InterruptedException {
		openMain();
		setMinutes(15);
		pressStart();
		// With no number saved, the start message goes to the default number, and its text is the
		// minutes followed by an asterisk.
		assertEquals("+7 15*", lastSms());
		assertEquals(R.drawable.main_bt_on, buttonImage());
		assertTrue(played(R.raw.start_stop_engine));
		long warmingEnd = preferences.loadFactFinishWarmingTime();
		assertEquals(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15), warmingEnd, 2000);
		// Cooling is set to last as long as the heating, so it ends 15 minutes after warming ends.
		assertEquals(warmingEnd + TimeUnit.MINUTES.toMillis(15), preferences.loadFactFinishCoolingTime());

		touch(MotionEvent.ACTION_DOWN, 23);                      // the dial is ignored while heating runs
		assertFalse(time().startsWith("23"));
	}

	@Test
	public void startWithFewerThanTenMinutesIsRefused() throws InterruptedException {
		openMain();
		// Nine minutes is below the ten-minute minimum, so the screen refuses the start with a
		// toast and the error sound, and the button stays off.
		setMinutes(9);
		pressStart();
		assertEquals(main.getString(R.string.msgStartDisabled), ShadowToast.getTextOfLatestToast());
		assertTrue(played(R.raw.error));
		assertNull(lastSms());
		assertEquals(R.drawable.main_bt_off, buttonImage());
	}

	@Test
	public void tickWhileWarmingCountsDownAndTurnsTheArrow() throws InterruptedException {
		long now = System.currentTimeMillis();
		// The run started 10 minutes ago with 5 minutes of warming left, so the screen opens in
		// the middle of it.
		saveProcess(now - TimeUnit.MINUTES.toMillis(10), now + TimeUnit.MINUTES.toMillis(5), now + TimeUnit.MINUTES.toMillis(15));
		openMain();
		// A few milliseconds pass before the label is read, so it shows 04:5x rather than 05:00;
		// the message prints the actual time on failure.
		assertTrue(time(), time().startsWith("04:5"));
		assertEquals(Math.cos(Math.toRadians(120)), arrow()[Matrix.MSCALE_X], 0.01);  // 10 of 15 minutes: 120 degrees
	}

	@Test
	public void pressWhileWarmingStopsAtTheNextTick() throws InterruptedException {
		long now = System.currentTimeMillis();
		saveProcess(now - TimeUnit.MINUTES.toMillis(10), now + TimeUnit.MINUTES.toMillis(5), now + TimeUnit.MINUTES.toMillis(15));
		openMain();
		pressStart();
		// Stopping sends nothing at once; the stop message waits for the timer task.
		assertNull(lastSms());
		// Cooling now ends 10 minutes after the press, as long as the heating has run.
		assertEquals(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10), MainActivity.getFactFinishCoolingTime(), 2000);
		awaitTicksUntil(() -> "+7 00*".equals(lastSms()));
		assertEquals(R.drawable.main_bt_off, buttonImage());
		assertEquals("00:00", time());
		assertTrue(played(R.raw.start_stop_engine));
		// The tolerance is wider here because cooling has already begun to move the arrow back.
		assertEquals(Math.cos(Math.toRadians(120)), arrow()[Matrix.MSCALE_X], 0.02);  // cooling falls back from 120 degrees

		long coolingEnd = MainActivity.getFactFinishCoolingTime();
		pressStart();                                            // a press while cooling changes nothing
		assertEquals(coolingEnd, MainActivity.getFactFinishCoolingTime());
	}

	@Test
	public void warmingRunsOutThenCoolingEndsAndANewTimeStarts() throws InterruptedException {
		long now = System.currentTimeMillis();
		// Warming ends 1.5 s after now and cooling 3 s after now, which is short enough for five
		// ticks and the wait below.
		saveProcess(now - TimeUnit.MINUTES.toMillis(10), now + 1500, now + 3000);
		openMain();
		awaitTicksUntil(() -> "+7 00*".equals(lastSms()));
		assertEquals(R.drawable.main_bt_off, buttonImage());
		assertEquals("00:00", time());

		while (MainActivity.isStarted()) Thread.sleep(100);     // no frame is drawn when cooling ends
		// Ten minutes is accepted where nine was refused, so ten is the smallest start.
		setMinutes(10);
		pressStart();
		assertEquals("+7 10*", lastSms());
	}

	@Test
	public void aRunningProcessOutlastsTheScreen() {
		// A first screen is built before anything is saved, so the second screen has to pick up
		// the run from the saved times alone.
		Robolectric.buildActivity(MainActivity.class).setup();
		long now = System.currentTimeMillis();
		saveProcess(now - TimeUnit.MINUTES.toMillis(10), now + TimeUnit.MINUTES.toMillis(5), now + TimeUnit.MINUTES.toMillis(15));

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The button shows on without any press, only from the saved times.
		assertEquals(R.drawable.main_bt_on, buttonImage());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// While a run is in progress, neither settings field can take focus.
		assertFalse(((EditText) settings.findViewById(R.id.etPhoneNumber)).isFocusable());
		assertFalse(((EditText) settings.findViewById(R.id.etBalanceRequest)).isFocusable());

		pressStart();                                            // stops rather than starts
		assertNull(lastSms());
		// Stopping moves the fact end of warming to the moment of the press.
		assertEquals(System.currentTimeMillis(), MainActivity.getFactFinishWarmingTime(), 2000);
	}
}
