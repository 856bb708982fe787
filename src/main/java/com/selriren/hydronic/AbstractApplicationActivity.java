/*
 * Base activity for the app's screens. Each onCreate builds the preferences helper and replaces
 * the shared SoundPool. The action-bar menu saves and closes the screen, toggles sound, opens
 * settings or info, or asks to send a balance request SMS. sendSMS sends text to the stored phone
 * number and listens for replies from that number, which it shows as toasts. Subclasses supply the
 * menu resource and the loadPreferences/savePreferences hooks, which run on resume and pause and
 * around several menu actions.
 */
package com.selriren.hydronic;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selriren.hydronic.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractApplicationActivity extends SherlockActivity {
	
	/**
	 * An incoming SMS from the configured number whose whole joined body equals this string shows
	 * the balance error toast instead of the text itself.
	 */
	private static final String RCV_ERROR = "ERROR";
    protected static final String APP_TAG = "Hydronic";
	
	private SharedPreferencesUtil preferencesUtil;
	/**
	 * Both are filled only by a subclass's loadPreferences; phoneNumber is the SMS destination and
	 * also the filter for incoming replies.
	 */
	private String balanceCommand;
	private String phoneNumber;
	
	/**
	 * Static so the static playSound can reach it. Each onCreate releases and replaces the pool, so
	 * the static sound ids always belong to the pool of the most recently created activity.
	 */
	private static SoundPool soundPool;
	/**
	 * Static, so the static isSoundIsOn and playSound can read it and every screen shares one
	 * on/off state.
	 */
	private static boolean soundIsOn = true;
	/**
	 * Instance ids, reloaded into the new pool on each onCreate.
	 */
	private int soundIdMessage;
	private int soundIdError;
	/**
	 * Static ids, exposed through static getters so other code can play them with the static
	 * playSound without an activity instance.
	 */
	private static int soundIdTic;
	private static int soundIdStartStopEngine;
	/**
	 * Replaced with fresh PendingIntents on every sendSMS through registerReceivers.
	 */
	private PendingIntent sentPI;
	private PendingIntent deliveredPI;
	/**
	 * The receivers this screen registered on its first sendSMS; onDestroy unregisters them.
	 */
	private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	
	/**
	 * Menu resource that onCreateOptionsMenu inflates.
	 */
	abstract int getOptionsMenuId();
	/**
	 * Called on pause, on Up navigation and on each sound toggle; loadPreferences runs on resume
	 * and before a balance SMS.
	 */
	abstract void savePreferences();
	abstract void loadPreferences();
	
    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferencesUtil = new SharedPreferencesUtil(this);
        // Create the SoundPool, releasing the one it replaces
        if (soundPool != null) soundPool.release();
        // With at most one stream, only one sound plays at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // The ids returned by load are what playSound later passes to the pool.
        soundIdMessage = soundPool.load(this, R.raw.message, 1);
        soundIdError = soundPool.load(this, R.raw.error, 1);
        soundIdTic = soundPool.load(this, R.raw.tic, 1);
        soundIdStartStopEngine = soundPool.load(this, R.raw.start_stop_engine, 1);
    }

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
	        // Up navigation saves first and then closes this screen.
	        case android.R.id.home:
	        	savePreferences();
	        	finish();
	        	break;
		
		case R.id.mu_sound:
			switchSound(item);
			break;
			
		case R.id.mu_settings_settings:
			showSettings();
			break;

		case R.id.mu_settings_balance:
			showBalanceRequestDialog();
			break;

		case R.id.mu_info:
			showInfo();
			break;

		default:
			break;
		}
		// Every case falls through to the superclass, so the returned value comes from it even for
		// handled items.
		return super.onOptionsItemSelected(item);
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(getOptionsMenuId(), menu);
		// The action bar is set up here each time the menu is created; subclasses change the Up
		// arrow through isDisplayHomeAsUpEnabled.
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(isDisplayHomeAsUpEnabled());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The icon is taken from the static flag, so a toggle made on another screen shows here
		// when the menu is prepared.
		if(soundIsOn) menu.findItem(R.id.mu_sound).setIcon(R.drawable.ab_btn_sound_on);
		else menu.findItem(R.id.mu_sound).setIcon(R.drawable.ab_btn_sound_off);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Subclasses override this to return false and hide the Up arrow.
	 */
	protected boolean isDisplayHomeAsUpEnabled() {
		return true;
	}

	private void switchSound(final MenuItem item) {
		// The flag flips before the toast. Switching on plays the message sound; switching off
		// plays nothing, because playSound already sees the flag as false.
		soundIsOn = !soundIsOn;
		savePreferences();
		if(soundIsOn) {
			item.setIcon(R.drawable.ab_btn_sound_on);
			showMessageToast(R.string.msgSoundsOn);
		} else {
			item.setIcon(R.drawable.ab_btn_sound_off);
			showMessageToast(R.string.msgSoundsOff);
		}
	}
	
	private void showInfo() {
		Intent intent = new Intent(this, InfoActivity.class);
		startActivity(intent);
	}

	/**
	 * Confirmation dialog: OK sends the balance SMS, Cancel only dismisses.
	 */
	private void showBalanceRequestDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
		.setMessage(R.string.msgRequestBalance)
		.setCancelable(true)
		
		.setPositiveButton(R.string.msgOK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				sendBalanceSMS();
				return;
			}
		})
		
		.setNegativeButton(R.string.msgCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				return;
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void sendBalanceSMS() {
		// Reloads preferences first, so a phone number or command changed in settings is used. A
		// command "ABC" gives the text ":59#ABC*".
		loadPreferences();
		final String msg = ":59#" + getBalanceCommand() + "*";
		sendSMS(msg);
	}

	protected void sendSMS(final String command) {
		// Runs before sending, so the sent/delivered PendingIntents exist and the reply receiver
		// is listening.
		registerReceivers();
        SmsManager sms = SmsManager.getDefault();
        // A null service-center address means the default is used.
        sms.sendTextMessage(getPhoneNumber(), null, command, getSentPI(), getDeliveredPI());
	}

	/**
	 * Registers on the application context. Only the first call registers the three receivers,
	 * and onDestroy unregisters them.
	 */
	private void registerReceivers() {
        Context context = getApplicationContext();
    	// SENT and DELIVERED are this app's own broadcast actions; RECEIVED is the system action
    	// for incoming SMS.
    	String SENT = "SMS_SENT";
    	String DELIVERED = "SMS_DELIVERED";
    	String RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

        IntentFilter receivedIntentFilter = new IntentFilter(RECEIVED);
        // A high priority places this receiver early in the ordered SMS-received broadcast.
        receivedIntentFilter.setPriority(999);
        
        // Request code 0 and flags 0 on every call; the resulting intents go to sendTextMessage.
        setSentPI(PendingIntent.getBroadcast(context, 0,
                new Intent(SENT), 0));
        setDeliveredPI(PendingIntent.getBroadcast(context, 0,
                new Intent(DELIVERED), 0));
        // The PendingIntents above are rebuilt before this check, so every send gets them even
        // when the receivers are already registered.
        if (!receivers.isEmpty()) return;
        //---when the SMS has been sent---
        register(context, new BroadcastReceiver(){
               @Override
               public void onReceive(Context context, Intent intent) {
               }
        }, new IntentFilter(SENT));
        //---when the SMS has been delivered---
        register(context, new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }, new IntentFilter(DELIVERED));
        //---when the SMS has been received---
        register(context, new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
            		Bundle bundle = intent.getExtras();        
            		// This local shadows the field; the configured number is read through
            		// getPhoneNumber().
            		String phoneNumber = "";
            		String msg = "";
            		if (bundle != null) {
            			// encoded message
            			Object[] pdus = (Object[]) bundle.get("pdus");
            			SmsMessage[] msgs = new SmsMessage[pdus.length];
            			// A long SMS arrives as several PDUs. The bodies are joined in order and
            			// the sender comes from the last one, e.g. parts "BAL" and "ANCE" give
            			// "BALANCE".
            			for (int i = 0; i < msgs.length; i++) {
            				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            				phoneNumber = msgs[i].getOriginatingAddress();                     
            				msg += msgs[i].getMessageBody().toString();
            			}
            			// Exact string comparison, so the stored number must be in the same format
            			// as the originating address, or the reply is ignored.
            			if(getPhoneNumber().equals(phoneNumber)) {
            				if(msg.equals(RCV_ERROR)) {
            					showErrorToast(R.string.msgBalanceError);
            				} else {
            					// The toast uses the activity as its context, although the
            					// receiver is registered on the application context.
            					Toast.makeText(AbstractApplicationActivity.this, msg, Toast.LENGTH_LONG).show();
            					playSound(soundIdMessage);
            				}
            			}
            		}                        
                }
        }, receivedIntentFilter);
	}

	private void register(final Context context, final BroadcastReceiver receiver, final IntentFilter filter) {
		// Each receiver is recorded before registering; onDestroy unregisters exactly the recorded
		// ones.
		receivers.add(receiver);
		context.registerReceiver(receiver, filter);
	}

	private void showSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * The toast is always shown; the sound plays only when sound is on.
	 */
	public void showMessageToast(final int msgId) {
		showToast(msgId);
		playSound(soundIdMessage);
	}
	
	public void showErrorToast(final int msgId) {
		showToast(msgId);
		playSound(soundIdError);
	}
	
	private void showToast(final int msgId) {
		final Toast toast = Toast.makeText(this, msgId, Toast.LENGTH_SHORT);
		toast.show();
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(final String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getBalanceCommand() {
		return balanceCommand;
	}

	public void setBalanceCommand(final String balanceCommand) {
		this.balanceCommand = balanceCommand;
	}

	public PendingIntent getSentPI() {
		return sentPI;
	}

	public void setSentPI(final PendingIntent sentPI) {
		this.sentPI = sentPI;
	}

	public PendingIntent getDeliveredPI() {
		return deliveredPI;
	}

	public void setDeliveredPI(final PendingIntent deliveredPI) {
		this.deliveredPI = deliveredPI;
	}

	public static boolean isSoundIsOn() {
		return soundIsOn;
	}

	/**
	 * An instance setter that writes the static flag, so it changes the state for all screens.
	 */
	public void setSoundIsOn(boolean soundIsOn) {
		AbstractApplicationActivity.soundIsOn = soundIsOn;
	}
	
	public void playSound(final int soundId) {
		playSound(soundId, 0);
	}
	
	public void playSound(final int soundId, final int priority) {
		playSound(soundId, priority, 1f);
	}

	/**
	 * Full volume on both channels and no loop; the shorter overloads pass priority 0 and rate 1f,
	 * normal speed.
	 */
	public static void playSound(final int soundId, final int priority, final float  rate) {
		if(isSoundIsOn()) {
			soundPool.play(soundId, 1, 1, priority, 0, rate);
		}
	}
    
    @Override
    protected void onStart() {
    	Log.i(APP_TAG, getClass().getSimpleName() + " - onStart");
    	super.onStart();
    }

    @Override
    protected void onResume() {
    	Log.i(APP_TAG, getClass().getSimpleName() + " - onResume");
    	// Preferences are reloaded on each resume, so changes made on another screen take effect
    	// here.
    	loadPreferences();
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	Log.i(APP_TAG, getClass().getSimpleName() + " - onPause");
    	// Saving on every pause keeps preferences current when another screen opens on top.
    	savePreferences();
    	super.onPause();
    }

    @Override
    protected void onStop() {
    	Log.i(APP_TAG, getClass().getSimpleName() + " - onStop");
    	super.onStop();
    }

    @Override
    protected void onDestroy() {
		Log.i(APP_TAG, getClass().getSimpleName() + " - onDestroy");
		// Unregisters from the application context, which is the same context registerReceivers
		// used.
		for (BroadcastReceiver receiver : receivers) getApplicationContext().unregisterReceiver(receiver);
		super.onDestroy();
    }

    @Override
    protected void onRestart() {
    	Log.i(APP_TAG, getClass().getSimpleName() + " - onRestart");
    	super.onRestart();
    }

	/**
	 * Null until onCreate has run.
	 */
	public SharedPreferencesUtil getPreferencesUtil() {
		return preferencesUtil;
	}

	public void setPreferencesUtil(final SharedPreferencesUtil preferencesUtil) {
		this.preferencesUtil = preferencesUtil;
	}

	public static int getSoundIdStartStopEngine() {
		return soundIdStartStopEngine;
	}

	public static int getSoundIdTic() {
		return soundIdTic;
	}
	
}
