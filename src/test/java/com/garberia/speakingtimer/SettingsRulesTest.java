/*
 * Checks how Settings turns stored preference strings into a spoken locale and an audio stream.
 * The spoken language is seeded once from the device locale and kept after that, and stream
 * indexes outside the list fall back to music. restoreLocale puts the JVM default locale back
 * after each test, because the first test changes it.
 */
package com.garberia.speakingtimer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules by which Settings turns stored values into what the timer uses.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final Locale deviceLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(deviceLocale);
	}

	@Test
	public void spokenLocaleDefaultsFromTheDeviceOnceAndIsThenKept() {
		Locale.setDefault(Locale.UK);
		assertEquals(Locale.UK, Settings.getSpokenLocale(app));
		// The first read stores index "0" for the UK device locale, so a later change of device
		// locale has no effect.
		assertEquals("0", prefs.getString("key_spoken_language", null));

		Locale.setDefault(Locale.GERMANY);
		assertEquals(Locale.UK, Settings.getSpokenLocale(app));
		prefs.edit().remove("key_spoken_language").commit();
		// With the key removed and a device locale that isn't in the list (Germany), the choice
		// falls back to English (US).
		assertEquals(Locale.US, Settings.getSpokenLocale(app));
		assertEquals("English (US)", Settings.getSpokenLocaleString(app));

		prefs.edit().putString("key_spoken_language", "3").commit();
		// Index 3 is Swedish, sv_SE.
		assertEquals(new Locale("sv", "SE"), Settings.getSpokenLocale(app));
	}

	@Test
	public void audioStreamIndexFallsBackToMusic() {
		assertEquals(AudioManager.STREAM_MUSIC, Settings.getAudioStream(app));
		prefs.edit().putString("key_audio_stream", "1").commit();
		assertEquals(AudioManager.STREAM_NOTIFICATION, Settings.getAudioStream(app));
		assertEquals("Notification", Settings.getAudioStreamString(app));
		// Index 7 is outside the list, so the stream falls back to STREAM_MUSIC instead of
		// failing.
		prefs.edit().putString("key_audio_stream", "7").commit();
		assertEquals(AudioManager.STREAM_MUSIC, Settings.getAudioStream(app));
	}
}
