/*
 * Opens SettingsActivity the way a user does, through the main screen's menu. The tests check
 * preference summaries, dialogs, the spoken sample, About, the outgoing links, Up navigation, and
 * the Help page. setUp builds MainActivity and discards the activity it starts at launch, so the
 * next started activity is the one a menu click produces. openSettings builds SettingsActivity
 * from that intent. preference and click look up and press preferences by key, and click runs the
 * main looper after each press.
 */
package com.garberia.speakingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Settings, About, Help and the links, each opened from the main screen's menu as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private Application app;
	private MainActivity main;
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Discards the activity MainActivity starts at launch, so that getNextStartedActivity in
		// openSettings returns the settings intent.
		shadowOf(main).getNextStartedActivity();
	}

	private void openSettings() {
		shadowOf(main).clickMenuItem(R.id.settings_item);
		// Builds the screen from the exact intent the menu click started.
		controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		settings = controller.get();
	}

	@SuppressWarnings("deprecation")
	private Preference preference(String key) {
		return settings.findPreference(key);
	}

	@SuppressWarnings("deprecation")
	private void click(String key) {
		// Clicks go through the preference screen, so the same handlers run as for a tap; idling
		// then lets posted dialogs and summary updates complete.
		preference(key).performClick(settings.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithSummariesOfTheStoredValues() {
		// Language index 3 gives a "Swedish" summary, while keys left unset show their defaults.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_spoken_language", "3").commit();
		openSettings();
		assertEquals("70 percent", preference("key_volume").getSummary());
		assertEquals("Normal", preference("key_speech_rate").getSummary());
		assertEquals("Swedish", preference("key_spoken_language").getSummary());
		assertEquals("Media", preference("key_audio_stream").getSummary());
		assertEquals("3 minutes", preference("key_automatic_dismiss").getSummary());
		assertEquals("1.0", preference("key_pref_about_version").getSummary());
		// key_tts_preferences is not on this screen, so the lookup returns null.
		assertNull(preference("key_tts_preferences"));
	}

	@Test
	public void changesUpdateSummariesWhileShown() {
		openSettings();
		click("key_automatic_dismiss");
		// The second item of the auto-dismiss list is 30 seconds; both the stored value and the
		// summary change while the screen stays open.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, Settings.getAutoDismiss(app));
		assertEquals("30 seconds", preference("key_automatic_dismiss").getSummary());

		click("key_volume");
		// The fifth volume entry is 50 percent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("50 percent", preference("key_volume").getSummary());

		// Turning system volume on disables the volume choice, and a second click enables it
		// again.
		click("key_use_system_volume");
		assertFalse(preference("key_volume").isEnabled());
		click("key_use_system_volume");
		assertTrue(preference("key_volume").isEnabled());
	}

	@Test
	public void listenSpeaksTheSampleAndPutsTheVolumeBack() {
		// Language 3 and stream 1 make the sample Swedish and play it on the notification stream.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_spoken_language", "3")
				.putString("key_audio_stream", "1").commit();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int before = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		openSettings();
		click("key_tts_listen");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Finishes the engine's start-up by hand; after that the sample phrase and then a
		// time-left sentence are queued.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Så här låter timern.", shadowOf(tts).getSpokenTextList().get(0));
		assertEquals("Tid kvar: 2 timmar 10 minuter 40 sekunder", shadowOf(tts).getSpokenTextList().get(1));
		assertEquals(AudioManager.STREAM_NOTIFICATION, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
		// While speaking, the stream sits at 70 percent of its maximum, truncated by the int cast.
		assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * 0.7),
				audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		// Running the posted completion puts back the level from before.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

		// Leaving the screen while a second sample is under way must still leave the volume at its
		// earlier level.
		click("key_tts_listen");
		controller.pause().stop().destroy();
		assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}

	@Test
	public void aboutShowsNameVersionDeveloperCopyrightAndThanks() {
		openSettings();
		click("key_pref_about_about");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(about).getTitle().toString());
		String text = ((TextView) about.findViewById(R.id.message)).getText().toString();
		assertTrue(text, text.contains("Speaking Timer version 1.0"));
		assertTrue(text, text.contains("Developer\nGarberia"));
		assertTrue(text.contains("Copyright Garberia"));
		assertTrue(text.contains("Thanks to everyone"));
	}

	@Test
	public void linksOpenTheMarketMailAndShare() {
		openSettings();
		click("key_market_update");
		// The update link searches the market for this package name; the other link searches by
		// publisher.
		assertEquals(Uri.parse("market://search?q=pname:com.garberia.speakingtimer"), shadowOf(settings).getNextStartedActivity().getData());
		click("key_market_other");
		assertTrue(shadowOf(settings).getNextStartedActivity().getData().toString().startsWith("market://search?q=pub:"));

		click("key_pref_about_send_mail");
		// Mail and share are wrapped in a chooser, so the real intent is the EXTRA_INTENT of the
		// one started.
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("developer@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Speaking Timer", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		click("key_pref_tell_your_friends");
		Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals(app.getString(R.string.share_app_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(app.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));

		// With activity checking on, an intent that nothing handles can't be started; the click
		// must neither throw out of the test nor finish settings.
		shadowOf(app).checkActivities(true);
		click("key_market_update");
		assertFalse(settings.isFinishing());
	}

	@Test
	public void upFinishesSettingsAndHelpShowsItsPage() {
		openSettings();
		// Up finishes the screen.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());

		shadowOf(main).clickMenuItem(R.id.help_item);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView page = (WebView) help.findViewById(R.id.webview);
		// Help loads its page from the app's assets.
		assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
		shadowOf(help).clickMenuItem(android.R.id.home);
		assertTrue(help.isFinishing());
	}
}
