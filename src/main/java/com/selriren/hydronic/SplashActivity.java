/*
 * Plays the start sound, silenced when the saved sound flag is off, then after a fixed delay waits
 * for playback to end, releases the player, closes itself and opens MainActivity unless back was
 * pressed.
 */
package com.selriren.hydronic;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;

import com.selriren.hydronic.util.SharedPreferencesUtil;

/**
 * 
 * First application Activity with sounds
 *
 */
public class SplashActivity extends Activity {
	/**
	 * Delay in milliseconds before the closing runnable runs: 3000 ms is 3 seconds.
	 */
	private static final int  DURATION = 3000; 
	private MediaPlayer mpStartSound;
	/**
	 * Set by onBackPressed so the delayed runnable skips opening the main screen.
	 */
	private boolean mBackBtnPressed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		//load sound file from resources
		mpStartSound = MediaPlayer.create(this, R.raw.start);
		
		// sound preferences  
		SharedPreferencesUtil preferencesUtil = new SharedPreferencesUtil(this);
		boolean soundIsOn = preferencesUtil.loadSoundIsOn();

		 // Muting rather than skipping playback keeps the same end-of-playback wait below.
		 if( !soundIsOn)  mpStartSound.setVolume(0, 0);
		
		mpStartSound.start();
		
		Handler handler = new Handler(); 
		// show activity when sound file will be finished after 3+ seconds
	     handler.postDelayed(new Runnable() { 
	          // Spins on the main thread until playback stops, so release comes only after the
	          // sound ends.
	          public void run() { 
	        	    while(mpStartSound.isPlaying()){};
	        	    mpStartSound.release();
	        	    SplashActivity.this.finish();
	        	    if( !mBackBtnPressed  ) startMain();	        		
	          } 
	     }, DURATION); 

	}

	@Override
	public void onBackPressed(){
		mBackBtnPressed = true;
		super.onBackPressed();
	}
	
	
	/**
	 * Start activity with @see {@link MainActivity} context
	 */
	public void startMain(){
    	Intent intent = new Intent(this, MainActivity.class);
    	startActivity(intent);
	}
}
