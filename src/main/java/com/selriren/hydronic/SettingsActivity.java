package com.selriren.hydronic;

import android.os.Bundle;
import android.widget.TextView;

/**
 * UI for interaction with local settings
 * 
 *
 */
public class SettingsActivity extends AbstractApplicationActivity {
	private TextView tvPhoneNumber;
	private TextView tvBalanceCommand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		tvPhoneNumber = (TextView) findViewById(R.id.etPhoneNumber);
		tvBalanceCommand = (TextView) findViewById(R.id.etBalanceRequest);

		loadPreferences();

		tvPhoneNumber.setText(getPhoneNumber());
		tvBalanceCommand.setText(getBalanceCommand());

		// While warming or cooling, the fields cannot take focus, so the number and command stay
		// as they are for the running process.
		if(MainActivity.isStarted()){
			tvPhoneNumber.setFocusable(false);
			tvBalanceCommand.setFocusable(false);
		}

	}	
	
	@Override
	void loadPreferences() {
		setPhoneNumber(getPreferencesUtil().loadPhoneNumber());
		setBalanceCommand(getPreferencesUtil().loadBalanceCommand());
		// Only the contact settings and sound flag are loaded here. The process times stay as
		// MainActivity holds them.
		setSoundIsOn(getPreferencesUtil().loadSoundIsOn());
	}

	@Override
	void savePreferences() {
		// save phone number
			getPreferencesUtil().savePhoneNumber(tvPhoneNumber.getText().toString());
		// save balance command
			getPreferencesUtil().saveBalanceCommand(tvBalanceCommand.getText().toString());
		// save sound flag
			getPreferencesUtil().saveSoundIsOn(isSoundIsOn());
	}

	@Override
	int getOptionsMenuId() {
		return  R.menu.activity_settings;
	}

	@Override
	public void onBackPressed(){
		// Settings are written on back press, and again by onPause on any way out.
		savePreferences();
		super.onBackPressed();
	}
}
