/*
 * Starts the app the way the launcher does and follows the splash screen through to the main
 * screen. The before hook gives every media file a 500 ms length and sets each new player to full
 * volume, so a splash muted by the saved flag shows a left volume of 0. Main opens only after 3
 * seconds of main-looper time, and pressing back during the splash finishes it with nothing
 * opened.
 */
package com.selriren.hydronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.selriren.hydronic.util.SharedPreferencesUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The start from the launcher, through the splash. Run alone, it is the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void giveSoundsALengthAndFullVolume() {
		// Every data source gets the same 500 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> player.setVolume(1, 1));
	}

	private SplashActivity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.selriren.hydronic");
		// The launch intent has to name the splash, which shows that the splash is the launcher
		// entry.
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
	}

	@Test
	public void launcherOpensMainAfterTheSplash() {
		SplashActivity splash = launch();
		MediaPlayer sound = ReflectionHelpers.getField(splash, "mpStartSound");
		assertTrue(sound.isPlaying());
		assertEquals(1f, shadowOf(sound).getLeftVolume(), 0f);

		// After 2.9 s nothing has been started; 100 ms more reaches 3 s, when the splash opens
		// main and finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(main.findViewById(R.id.ibMainStartBtn).isShown());
	}

	@Test
	public void backDuringTheSplashOpensNothing() {
		SplashActivity splash = launch();
		splash.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void splashIsMutedWhenSoundIsOff() {
		new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).saveSoundIsOn(false);
		MediaPlayer sound = ReflectionHelpers.getField(launch(), "mpStartSound");
		// The hook above creates every player at full volume, so a 0 here can only come from the
		// saved sound flag.
		assertEquals(0f, shadowOf(sound).getLeftVolume(), 0f);
	}
}
