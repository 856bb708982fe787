/*
 * Checks the options menu that the screens share: the sound switch, opening settings and info, the
 * balance request, and the reply SMS that answers it. Items are picked the way the window picks
 * them, by reaching the menu behind getSherlock with reflection and calling onMenuItemSelected;
 * open then builds the next screen from the intent that the pick started. The sound flag is
 * checked three ways: the static on AbstractApplicationActivity, the saved preference and the
 * icon. Replies come in as PDUs broadcast to the application, so whatever receiver a screen
 * registered handles them.
 */
package com.selriren.hydronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.selriren.hydronic.MainActivityTest.lastSms;
import static com.selriren.hydronic.MainActivityTest.sounds;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;

import com.selriren.hydronic.util.SharedPreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The sound switch on every screen, the settings, the balance request and its reply, the info page. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Read back to see what screens saved, and written to set the heater's number before a screen
	 * opens.
	 */
	private final SharedPreferencesUtil preferences = new SharedPreferencesUtil(RuntimeEnvironment.getApplication());

	@Before
	public void noSmsSentYet() {
		// Reset so that lastSms returns null until this test sends.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** Picks a menu item of a screen and opens the screen that it starts, if any. */
	private static <T extends Activity> ActivityController<T> open(Activity from, int menuItemId, Class<T> screen) {
		pick(from, menuItemId);
		// If the pick started nothing, the intent is null and the next line throws; otherwise the
		// target screen is built with this very intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** The screen's options menu as the window holds it, behind ActionBarSherlock's wrapper. */
	private static Menu menu(Activity screen) {
		// Pending main-looper work runs first, so the menu read below is the one the screen has
		// built by now.
		shadowOf(Looper.getMainLooper()).idle();
		Object sherlock = ReflectionHelpers.callInstanceMethod(screen, "getSherlock");
		// mMenu is a field of the object getSherlock returns; unwrap yields the platform Menu,
		// whose items carry the ids and icons checked here.
		return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(sherlock, "mMenu"), "unwrap");
	}

	/** Picks a menu item as the window does. */
	private static void pick(Activity screen, int menuItemId) {
		// The options-panel feature id is the route a real tap on an options item takes.
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(screen).findItem(menuItemId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int soundIcon(Activity screen) {
		return shadowOf(menu(screen).findItem(R.id.mu_sound).getIcon()).getCreatedFromResId();
	}

	@Test
	public void soundSwitchOnEveryScreenFlipsTheSharedFlag() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.drawable.ab_btn_sound_on, soundIcon(main));
		List<Activity> screens = List.of(main,
				open(main, R.id.mu_settings_settings, SettingsActivity.class).get(),
				open(main, R.id.mu_info, InfoActivity.class).get());
		// Sound starts on and each pick flips it, so over the three screens it goes off, on, off,
		// which shows that all of them share one flag.
		boolean on = true;
		for (Activity screen : screens) {
			// Cleared each round so the last check sees only this switch's sound.
			sounds().clearPlayed();
			pick(screen, R.id.mu_sound);
			on = !on;
			assertEquals(on, AbstractApplicationActivity.isSoundIsOn());
			assertEquals(on, preferences.loadSoundIsOn());
			assertEquals(on ? R.drawable.ab_btn_sound_on : R.drawable.ab_btn_sound_off, soundIcon(screen));
			assertEquals(screen.getString(on ? R.string.msgSoundsOn : R.string.msgSoundsOff), ShadowToast.getTextOfLatestToast());
			assertEquals(on, sounds().wasResourcePlayed(R.raw.message));              // the switch's own toast obeys the flag
		}
	}

	private static EditText field(Activity settings, int id) {
		return (EditText) settings.findViewById(id);
	}

	@Test
	public void settingsShowDefaultsAndWhatIsTypedIsSavedOnBackForTheNextSms() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SettingsActivity settings = open(main, R.id.mu_settings_settings, SettingsActivity.class).get();
		// With nothing saved, the fields show these defaults, and the number field can take focus
		// because no process runs.
		assertEquals("+7", field(settings, R.id.etPhoneNumber).getText().toString());
		assertEquals("*#", field(settings, R.id.etBalanceRequest).getText().toString());
		assertTrue(field(settings, R.id.etPhoneNumber).isFocusable());
		field(settings, R.id.etPhoneNumber).setText("+79991234567");
		field(settings, R.id.etBalanceRequest).setText("*100#");
		// Going back saves both fields before the screen finishes.
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		assertEquals("+79991234567", preferences.loadPhoneNumber());
		assertEquals("*100#", preferences.loadBalanceCommand());

		answerBalanceDialog(main, DialogInterface.BUTTON_POSITIVE);
		// The request goes to the saved number, and its text is :59#, then the saved command, then
		// an asterisk, which here gives :59#*100#*.
		assertEquals("+79991234567 :59#*100#*", lastSms());
	}

	@Test
	public void settingsAreSavedOnLeavingAndUpClosesThem() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<SettingsActivity> settings = open(main, R.id.mu_settings_settings, SettingsActivity.class);
		field(settings.get(), R.id.etPhoneNumber).setText("+70001112233");
		// Pausing alone saves the fields, so leaving by any route keeps what was typed.
		settings.pause();
		assertEquals("+70001112233", preferences.loadPhoneNumber());
		settings.resume();
		// The home id is the up arrow, which closes the screen.
		shadowOf(settings.get()).clickMenuItem(android.R.id.home);
		assertTrue(settings.get().isFinishing());
	}

	@Test
	public void infoLoadsTheShippedPageAndUpClosesIt() throws IOException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		InfoActivity info = open(main, R.id.mu_info, InfoActivity.class).get();
		String url = info.getString(R.string.default_url);
		assertEquals(url, shadowOf((WebView) info.findViewById(R.id.wvMain)).getLastLoadedUrl());
		// The asset path is the URL with its asset prefix removed; read returns -1 for an empty
		// file, so this check needs at least one byte.
		try (InputStream page = info.getAssets().open(url.replace("file:///android_asset/", ""))) {
			assertTrue(page.read() > 0);
		}
		shadowOf(info).clickMenuItem(android.R.id.home);
		assertTrue(info.isFinishing());
	}

	private static void answerBalanceDialog(MainActivity main, int button) {
		pick(main, R.id.mu_settings_balance);
		// The latest dialog is the one the pick just opened, and its message shows that it is the
		// balance request.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msgRequestBalance), shadowOf(dialog).getMessage());
		// Clicking the button runs its listener, and idling then lets anything the listener posted
		// finish before lastSms is read.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void balanceRequestIsSentOnOkOnly() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Cancel sends nothing and OK sends; with nothing saved, the text uses the default
		// command, :59#*#*.
		answerBalanceDialog(main, DialogInterface.BUTTON_NEGATIVE);
		assertNull(lastSms());
		answerBalanceDialog(main, DialogInterface.BUTTON_POSITIVE);
		assertEquals("+7 :59#*#*", lastSms());
	}

	/** A GSM SMS-DELIVER pdu from an international number, its text in UCS-2. */
	private static void receiveSms(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Takes the digits after the plus and pads them with F to an even count, because each byte
		// holds two digits in swapped order. For +123 the digits are 123F and the bytes are 0x21
		// and 0xF3.
		String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
		// The third byte is the number of digits, not counting the padding.
		pdu.writeBytes(new byte[] {0x00, 0x04, (byte) (from.length() - 1), (byte) 0x91});
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		// These fixed bytes are the same for every message built here.
		pdu.writeBytes(new byte[] {0x00, 0x08, 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00});
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// The length byte counts UTF-16 bytes, two per character here; write keeps only the low
		// eight bits, so this suits texts of up to 127 characters.
		pdu.write(body.length);
		pdu.writeBytes(body);
		Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The pdus extra is an array with one byte array per part, and here a single part carries
		// the whole text.
		received.putExtra("pdus", new Object[] {pdu.toByteArray()});
		RuntimeEnvironment.getApplication().sendBroadcast(received);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void balanceReplyFromTheHeaterIsShown() {
		preferences.savePhoneNumber("+79991234567");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		// Two requests go out before any reply arrives.
		answerBalanceDialog(main, DialogInterface.BUTTON_POSITIVE);
		answerBalanceDialog(main, DialogInterface.BUTTON_POSITIVE);

		// A reply from a number other than the saved one is ignored.
		receiveSms("+79990000000", "Balance 100.00");
		assertEquals(0, ShadowToast.shownToastCount());

		receiveSms("+79991234567", "Balance 100.00");
		assertEquals(1, ShadowToast.shownToastCount());          // once, however many requests were sent
		assertEquals("Balance 100.00", ShadowToast.getTextOfLatestToast());
		assertTrue(sounds().wasResourcePlayed(R.raw.message));

		// A reply that reads ERROR shows the error text and plays the error sound, instead of
		// being shown itself.
		receiveSms("+79991234567", "ERROR");
		assertEquals(main.getString(R.string.msgBalanceError), ShadowToast.getTextOfLatestToast());
		assertTrue(sounds().wasResourcePlayed(R.raw.error));

		screen.destroy();                                        // a closed screen no longer listens
		receiveSms("+79991234567", "ERROR");
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
