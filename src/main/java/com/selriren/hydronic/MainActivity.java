package com.selriren.hydronic;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriren.hydronic.util.SharedPreferencesUtil;

import java.util.concurrent.TimeUnit;

/**
 * Control of engine state is implemented here
 * 
 */
public class MainActivity extends AbstractApplicationActivity {
	/**
	 * Period (in minutes of the set time) for tic sound 
	 */
	private final static int TIC_PERIOD = 2;
	/**
	 * Rate of tic sound 
	 */
	private final static float TIC_RATE = 2.0f;
	
	// center X of the given circle
	private float circleCenterX;
	// center Y of the given circle
	private float circleCenterY;
	// circle radius
	private float circleRadius;
	// The circle image view
	private ImageView ivMainCircle;
	// reference to the text view for minutes on circle
	private TextView tvMainTimeMin;
	// reference to the text view for seconds on circle
	private TextView tvMainTimeSec;
	// start button reference
	private ImageButton ibMainStartBtn;

	// current remaining time in minutes & seconds (counter)
	private long currentMinuteCount = 0;
	private long currentSecondCount = 0;

	/**
	 * total time in minutes
	 */
	private static int totalMinutes = 0;
	/**
	 * current time used for the countdown
	 */
	private static long currentMilliSeconds = 0;

	

	// Handler for messaging to UI
	private Handler uiHandler;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_main);
		ivMainCircle = (ImageView) findViewById(R.id.ivMainCircle);
		tvMainTimeMin = (TextView) findViewById(R.id.tvMainTimeMin);
		tvMainTimeSec = (TextView) findViewById(R.id.tvMainTimeSec);
		// start/stop button
		ibMainStartBtn = (ImageButton) findViewById(R.id.ibMainStartBtn);
		ibMainStartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startStopEngine();
			}

		});

		loadPreferences();
		if (isWarming()) {
			ibMainStartBtn.setImageResource(R.drawable.main_bt_on);
		} else {
			ibMainStartBtn.setImageResource(R.drawable.main_bt_off);
		}
		
		// register handler
		uiHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				
				switch (msg.what) {
				
				// reset time
				case SharedPreferencesUtil.STATUS_NONE:
					tvMainTimeMin.setText("00");
					tvMainTimeSec.setText("00");
					break;
					
				// set total time
				case SharedPreferencesUtil.STATUS_TIMING:
					tvMainTimeMin.setText((totalMinutes < 10) ? "0"	+ totalMinutes : "" + totalMinutes);
					tvMainTimeSec.setText("00");
					break;
					
					
				// start
				case SharedPreferencesUtil.STATUS_START_WARMING:
					ibMainStartBtn.setImageResource(R.drawable.main_bt_on);
					playSound(getSoundIdStartStopEngine(), 1);
					startProcessTime = System.currentTimeMillis();
					// Warming runs for totalMinutes from now, and cooling then runs for the same
					// length again. For example, a start at T with 15 minutes gives warming ending
					// at T+15 min and cooling at T+30 min.
					expectedFinishWarmingTime = startProcessTime+ TimeUnit.MINUTES.toMillis(totalMinutes);
					expectedFinishCoolingTime = expectedFinishWarmingTime+ TimeUnit.MINUTES.toMillis(totalMinutes);
					// Actual end times start equal to the expected ones. Only a premature stop
					// (STATUS_STOP_WARMING) overwrites them.
					factFinishWarmingTime = expectedFinishWarmingTime;
					factFinishCoolingTime = expectedFinishCoolingTime;

					// This must follow the time assignments, because sendStartSMS persists the
					// static times it has just computed.
					sendStartSMS();
					break;


				// countdown tic
				case SharedPreferencesUtil.STATUS_WARMING:
					// Remaining time is the actual warming end minus currentMilliSeconds, which is
					// set from outside through setCurrentMilliSeconds. For example, 125000 ms left
					// shows "02" and "05".
					currentMinuteCount = TimeUnit.MILLISECONDS
							.toMinutes(getFactFinishWarmingTime()
									- currentMilliSeconds);
					currentSecondCount = TimeUnit.MILLISECONDS
							.toSeconds(getFactFinishWarmingTime()
									- currentMilliSeconds)
							% 60;

					// set minutes on button
					tvMainTimeMin
							.setText((currentMinuteCount < 10) ? "0"
									+ currentMinuteCount : ""
									+ currentMinuteCount);
					// set seconds on button
					tvMainTimeSec
							.setText((currentSecondCount < 10) ? "0"
									+ currentSecondCount : ""
									+ currentSecondCount);										
					break;
					
					
				// premature stop
				case SharedPreferencesUtil.STATUS_STOP_WARMING:
					// Cooling after an early stop lasts as long as warming actually ran. For
					// example, stopping 8 minutes after start makes cooling end 8 minutes from
					// now.
					factFinishWarmingTime = System.currentTimeMillis();
					factFinishCoolingTime = factFinishWarmingTime+ (factFinishWarmingTime - startProcessTime);
					break;

					
				// soft stop
				case SharedPreferencesUtil.STATUS_FINISH_WARMING:
					ibMainStartBtn.setImageResource(R.drawable.main_bt_off);
					playSound(getSoundIdStartStopEngine(), 1);
					tvMainTimeMin.setText("00");
					tvMainTimeSec.setText("00");
					sendStopSMS();
					break;
				}
				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
			}
		});

	}

	/**
	 * This method is for start manually
	 */
	private void startStopEngine() {

		// This is true during cooling as well, so no press while started sends a start. Only a press
		// while warming sends a premature stop; one while cooling changes nothing.
		if (isStarted()) {
			if (isWarming()) uiHandler.sendEmptyMessage(SharedPreferencesUtil.STATUS_STOP_WARMING);
		} else {
			if(!isStartEnabled()){
				showErrorToast(R.string.msgStartDisabled);
				return;
			}

			uiHandler.sendEmptyMessage(SharedPreferencesUtil.STATUS_START_WARMING);
		} 
	}

	private boolean isStartEnabled(){
		// A start needs at least 10 minutes selected, and onResume sets the value to 0 while idle.
		return totalMinutes >= 10;
	}

	/**
	 * Send start SMS
	 */
	private void sendStartSMS(){
		// Saving before loading keeps the new times in preferences. Loading also refreshes the
		// phone number used by sendSMS.
		savePreferences();
		loadPreferences();
		// The message is the minute count followed by "*", for example "25*".
		String msg = new StringBuilder(String.valueOf(totalMinutes)).append("*").toString();
		sendSMS(msg);
	}

	/**
	 * Send stop SMS
	 */
	private void sendStopSMS(){
		savePreferences();
		loadPreferences();
		// A stop is encoded as zero minutes, "00*".
		String msg = new StringBuilder("00").append("*").toString();
		sendSMS(msg);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Views have their size and position only after layout, so these are read here. The radius
		// assumes the circle fills the view's width.
		circleRadius= ivMainCircle.getWidth()/2;
		circleCenterX = ivMainCircle.getLeft()+ circleRadius;
		circleCenterY = ivMainCircle.getTop()+ circleRadius;
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		supportInvalidateOptionsMenu();
		// An idle screen always returns with no time selected, while a running process keeps its
		// value.
		if (!isStarted()) {
			totalMinutes = 0;
		}
	}
	
	@Override
	void loadPreferences() {
		setPhoneNumber(getPreferencesUtil().loadPhoneNumber());
		setBalanceCommand(getPreferencesUtil().loadBalanceCommand());
		setSoundIsOn(getPreferencesUtil().loadSoundIsOn());
		
		setStartProcessTime(getPreferencesUtil().loadStartProcessTime());
		setExpectedFinishWarmingTime(getPreferencesUtil().loadExpectedFinishWarmingTime());
		setExpectedFinishCoolingTime(getPreferencesUtil().loadExpectedFinishCoolingTime());
		setFactFinishWarmingTime(getPreferencesUtil().loadFactFinishWarmingTime());
		setFactFinishCoolingTime(getPreferencesUtil().loadFactFinishCoolingTime());
		
		Log.i(APP_TAG, String.valueOf(isSoundIsOn()));
	}

	@Override
	void savePreferences() {
		getPreferencesUtil().saveSoundIsOn(isSoundIsOn());
		
		getPreferencesUtil().saveStartProcessTime(getStartProcessTime());
		getPreferencesUtil().saveExpectedFinishWarmingTime(getExpectedFinishWarmingTime());
		getPreferencesUtil().saveExpectedFinishCoolingTime(getExpectedFinishCoolingTime());
		getPreferencesUtil().saveFactFinishWarmingTime(getFactFinishWarmingTime());
		getPreferencesUtil().saveFactFinishCoolingTime(getFactFinishCoolingTime());
		
		Log.i(APP_TAG, String.valueOf(isSoundIsOn()));
	}

	@Override
	int getOptionsMenuId() {
		return R.menu.activity_main;
	}

	@Override
	protected boolean isDisplayHomeAsUpEnabled(){
		return false;
	}


	public float getCircleCenterX() {
		return circleCenterX;
	}

	public float getCircleCenterY() {
		return circleCenterY;
	}

	public float getCircleRadius() {
		return circleRadius;
	}

	public Handler getUiHandler() {
		return uiHandler;
	}

	public static void setCurrentMilliSeconds(long currentMilliSeconds) {
		MainActivity.currentMilliSeconds = currentMilliSeconds;
	}
	public static void setTotalMinutes(int totalMinutes, boolean play) {
		MainActivity.totalMinutes = totalMinutes;

		if(play ){
			// The tic plays on every even minute value, including 0.
			if(totalMinutes % TIC_PERIOD == 0)      	playSound(getSoundIdTic(), 0, TIC_RATE);
		}
	}
	


	public static long getExpectedMillis(){
		// TimeUnit.MILLISECONDS.toMillis returns its argument unchanged, so this is the planned
		// warming length in ms.
		return TimeUnit.MILLISECONDS.toMillis(expectedFinishWarmingTime - startProcessTime);
	}

	public static long getFactMillis(){
		return TimeUnit.MILLISECONDS.toMillis(factFinishWarmingTime - startProcessTime);
	}


	public static boolean isStarted(){
		return isWarming() || isCooling();
	}

	public static boolean isWarming(){
		// The comparison includes the boundary. With the times still at 0, this is false, because
		// the current time is always greater.
		return System.currentTimeMillis() <= factFinishWarmingTime;
	}

	private static boolean isCooling(){
		return System.currentTimeMillis() <= factFinishCoolingTime;
	}

	// 3 - warming, 7 - cooling, 1 - idle
	public static int getStatus(long currentTime){

		// Warming is tested first because its end never comes after the cooling end set on
		// STATUS_START_WARMING and STATUS_STOP_WARMING.
		return (currentTime <= factFinishWarmingTime)	?  SharedPreferencesUtil.STATUS_WARMING
				: currentTime <= factFinishCoolingTime	?  SharedPreferencesUtil.STATUS_COOLING
						: SharedPreferencesUtil.STATUS_TIMING;
	}


	public static long getStartProcessTime() {
		return startProcessTime;
	}


	private static void setStartProcessTime(long startProcessTime) {
		MainActivity.startProcessTime = startProcessTime;
	}


	public static long getExpectedFinishWarmingTime() {
		return expectedFinishWarmingTime;
	}


	private static void setExpectedFinishWarmingTime(long expectedFinishWarmingTime) {
		MainActivity.expectedFinishWarmingTime = expectedFinishWarmingTime;
	}


	public static long getExpectedFinishCoolingTime() {
		return expectedFinishCoolingTime;
	}


	private static void setExpectedFinishCoolingTime(long expectedFinishCoolingTime) {
		MainActivity.expectedFinishCoolingTime = expectedFinishCoolingTime;
	}

	
	public static long getFactFinishWarmingTime() {
		return factFinishWarmingTime;
	}


	private static void setFactFinishWarmingTime(long factFinishWarmingTime) {
		MainActivity.factFinishWarmingTime = factFinishWarmingTime;
	}


	public static long getFactFinishCoolingTime() {
		return factFinishCoolingTime;
	}


	private static void setFactFinishCoolingTime(long factFinishCoolingTime) {
		MainActivity.factFinishCoolingTime = factFinishCoolingTime;
	}

	/**
	 * These times are static, so every MainActivity instance and the static status methods share
	 * one process-wide state.
	 */
	private static long startProcessTime;
	private static long expectedFinishWarmingTime;
	private static long expectedFinishCoolingTime;

	private static long factFinishWarmingTime;
	private static long factFinishCoolingTime;

}
