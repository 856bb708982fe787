/*
 * Screen that shows the page named by the default_url string in a WebView. It loads phone number,
 * balance command and sound flag so the inherited menu works, and saves only the sound flag.
 */
package com.selriren.hydronic;

import android.os.Bundle;
import android.webkit.WebView;

import com.selriren.hydronic.util.SharedPreferencesUtil;

public class InfoActivity extends AbstractApplicationActivity {

	private WebView wvMain;
	private String defaultUrl;

	@Override
	int getOptionsMenuId() {
		return R.menu.info;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate creates preferencesUtil and the sound pool that loadPreferences and
		// toasts rely on.
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        
        wvMain = (WebView) findViewById(R.id.wvMain);
        defaultUrl = getString(R.string.default_url);
        wvMain.loadUrl(defaultUrl);
	}

    @Override
	void loadPreferences() {
		// Restore preferences
		SharedPreferencesUtil preferencesUtil = getPreferencesUtil();
		setPhoneNumber(preferencesUtil.loadPhoneNumber());
		setBalanceCommand(preferencesUtil.loadBalanceCommand());
		setSoundIsOn(preferencesUtil.loadSoundIsOn());
	}

	@Override
	void savePreferences() {
		getPreferencesUtil().saveSoundIsOn(isSoundIsOn());
	}

}
