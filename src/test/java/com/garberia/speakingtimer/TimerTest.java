/*
 * Runs MainActivity and TimerService together, end to end. pressStart plays Android's part by
 * creating, binding and starting the service, and the tests then advance the main looper's clock
 * to drive the service's one-second ticks. Settings is the shared state: the screen stores the
 * picked time, type, interval and tone there, the service counts the stored time down, and the
 * screen reads it back, so assertions check both Settings and the buttons. Other tests cover
 * announcement types, silent mode and calls, expiry with its tone, vibration and alert, every way
 * to dismiss the alert, the screen wake lock, the voice-data check and the menu.
 */
package com.garberia.speakingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/**
 * The timer screen and its service, run as a user runs them; the test only does the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

	/**
	 * Stored as the tone; tests register media info for this URI so that MediaPlayer can prepare
	 * it.
	 */
	private static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");

	private Application app;
	private ActivityController<MainActivity> main;
	private ServiceController<TimerService> service;
	private AudioManager audio;
	/**
	 * Collects every MediaPlayer the code creates, in order, so the expiry test can reach the
	 * tone's player.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		// A new process starts without the managers an earlier start made.
		Field tts = TimerManager.class.getDeclaredField("mTTSManager");
		tts.setAccessible(true);
		tts.set(null, null);
		app = RuntimeEnvironment.getApplication();
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Registered before the activity is built, so no player is missed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	private MainActivity activity() {
		return main.get();
	}

	private Button button(int id) {
		return (Button) activity().findViewById(id);
	}

	/**
	 * Moves the main looper's clock by whole seconds, running every tick that falls due along the
	 * way.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void setTime(int h, int m, int s) {
		Settings.setHours(app, h);
		Settings.setMinutes(app, m);
		Settings.setSeconds(app, s);
	}

	/**
	 * Presses Start; the host creates, starts and binds TimerService as Android would.
	 */
	private void pressStart() {
		// Registering the service's own binder for this ITimerService intent makes MainActivity's
		// bindService connect to this exact instance.
		Intent bind = new Intent(ITimerService.class.getName()).setPackage(app.getPackageName());
		service = Robolectric.buildService(TimerService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, TimerService.class), service.get().onBind(bind));
		button(R.id.positive_button).performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TimerService.class.getName(), started.getComponent().getClassName());
		// The start intent MainActivity sent is delivered to the same instance, and the looper
		// then runs the posted work, including the connection callback.
		service.withIntent(started).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static TextToSpeech engineReady() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// An engine exists only once something is to be spoken; completing its init here lets the
		// queued text go out.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts;
	}

	@Test
	public void timeDialogsStoreAndShowThePickedValue() {
		button(R.id.hour_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 7 of the hours list stores 7, and the button shows it padded to two digits.
		shadowOf(dialog).clickOnItem(7);
		assertEquals(7, Settings.getHours(app));
		assertEquals("07", button(R.id.hour_button).getText().toString());

		button(R.id.second_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(45);
		assertEquals("45", button(R.id.second_button).getText().toString());

		button(R.id.hour_button).performClick();
		// Reopening the dialog shows the stored value checked.
		assertEquals(7, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void spinnersStoreTypeAndIntervalAndAreSelectedAgainOnResume() {
		Spinner type = (Spinner) activity().findViewById(R.id.type_spinner);
		Spinner interval = (Spinner) activity().findViewById(R.id.interval_spinner);
		type.setSelection(2);
		// Interval item 3 stores 30 seconds.
		interval.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Settings.getType(app));
		assertEquals(30, Settings.getInterval(app));

		Settings.setType(app, 4);
		Settings.setInterval(app, 300);
		// Values changed directly in Settings show up after pause and resume, which re-select from
		// Settings; 300 seconds is the "5 minutes" entry.
		main.pause().resume();
		assertEquals(4, type.getSelectedItemPosition());
		assertEquals("5 minutes", interval.getSelectedItem());
	}

	@Test
	public void tonePickerResultIsStoredAndShown() {
		Settings.setTone(app, TONE);
		button(R.id.tone_button).performClick();
		// The picker opens with the stored tone preselected.
		Intent picker = shadowOf(activity()).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(TONE, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

		Uri picked = Uri.parse("content://media/internal/audio/media/9");
		// Registers the picked URI with the media shadow before the result arrives.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, picked), new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf(activity()).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		assertEquals(picked, Settings.getTone(app));
		assertNotNull(Settings.getToneTitle(app));
		assertEquals(Settings.getToneTitle(app), button(R.id.tone_button).getText().toString());
	}

	@Test
	public void startRunsTheServiceAndEachTickReachesTheScreen() {
		pressStart();
		// State is 1 while running and 0 after stop or expiry, as the later tests show.
		assertEquals(1, TimerManager.getState(app));
		assertEquals("Stop", button(R.id.positive_button).getText().toString());
		// While running, the time, type and tone controls stop taking clicks.
		assertFalse(button(R.id.hour_button).isClickable());
		assertFalse(activity().findViewById(R.id.type_spinner).isClickable());
		assertFalse(button(R.id.tone_button).isClickable());
		// mService is set once the service connection has come through.
		assertNotNull(activity().mService);

		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		// The service runs in the foreground with an ongoing notification that opens MainActivity.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Five one-second ticks take the default 10:00 down to 9:55, which is written to Settings
		// and shown on the buttons.
		idle(5);
		assertEquals(9, Settings.getMinutes(app));
		assertEquals(55, Settings.getSeconds(app));
		assertEquals("09", button(R.id.minute_button).getText().toString());
		assertEquals("55", button(R.id.second_button).getText().toString());
	}

	private void prefs(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	private void prefs(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	@Test
	public void speechAnnouncesTheTimeLeftAtTheIntervalAndRestoresTheVolume() {
		Settings.setInterval(app, 10);
		prefs("key_spoken_language", "3");
		prefs("key_audio_stream", "1");
		int before = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		pressStart();
		// With a 10-second interval nothing is spoken during the first 9 seconds, so no engine
		// exists yet.
		idle(9);
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

		idle(1);
		TextToSpeech tts = engineReady();
		// At 10 s there is 9:50 left; it is announced in Swedish because language 3 was chosen.
		assertEquals("Tid kvar: 9 minuter 50 sekunder", shadowOf(tts).getSpokenTextList().get(0));
		assertEquals("sv_SE", shadowOf(tts).getCurrentLanguage().toString());
		assertEquals(AudioManager.STREAM_NOTIFICATION, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		// While speaking, the volume is raised to 70 percent of the notification maximum; the idle
		// after it runs the completion that puts the earlier level back.
		assertEquals((int) (max * 0.7), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}

	@Test
	public void otherTypesVibrateBeepOrStaySilent() {
		Settings.setInterval(app, 10);
		// Type is read at each announcement, so it can change mid-run: type 1 vibrates with 1000
		// ms as the second element of its pattern, and type 2 uses a six-element pattern.
		Settings.setType(app, 1);
		int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		pressStart();
		idle(10);
		assertEquals(1000, shadowOf(vibrator).getPattern()[1]);

		Settings.setType(app, 2);
		idle(10);
		assertEquals(6, shadowOf(vibrator).getPattern().length);

		// Type 4 beeps: the music volume changes for the beep and is restored 5 s later, when the
		// beep completes.
		Settings.setType(app, 4);
		idle(10);
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) != before);
		idle(5);
		assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Type 5 stays silent: the volume is unchanged and no speech engine is created.
		Settings.setType(app, 5);
		idle(10);
		assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void soundIsHeldBackInSilentModeAndDuringCallsUnlessAllowed() {
		Settings.setInterval(app, 10);
		// In silent mode nothing is spoken until key_play_in_silence_mode is set.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		pressStart();
		idle(10);
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

		prefs("key_play_in_silence_mode", true);
		idle(10);
		TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotNull(first);

		TelephonyManager phone = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
		// Each announcement makes a new engine, so an unchanged instance means a ringing call held
		// the speech back; allowing play during calls makes the next announcement create one.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
		idle(10);
		assertTrue(first == ShadowTextToSpeech.getLastTextToSpeechInstance());

		prefs("key_play_when_in_call", true);
		idle(10);
		assertTrue(first != ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void announcesOnlyOnWholeIntervalsWhenTheTimeHasMoved() {
		// Starting at 1:00:30 with the default one-minute interval, nothing is spoken for 59 s; at
		// 60 s, 59:30 is left and announced.
		setTime(1, 0, 30);
		pressStart();
		idle(59);
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		idle(1);
		TextToSpeech tts = engineReady();
		assertEquals("Time left: 59 minutes 30 seconds", shadowOf(tts).getSpokenTextList().get(0));
		// Another 800 ms brings neither a second announcement nor a tick, so the time stays at
		// 0:59:30.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertTrue(tts == ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals(0, Settings.getHours(app));
		assertEquals(59, Settings.getMinutes(app));
		assertEquals(30, Settings.getSeconds(app));
	}

	@Test
	public void stopAndResetPutTheScreenBack() {
		setTime(0, 1, 0);
		pressStart();
		idle(5);
		// Stopping after 5 s stops and unbinds the service and keeps 0:55 in Settings.
		button(R.id.positive_button).performClick();
		assertEquals(0, TimerManager.getState(app));
		assertEquals("Start", button(R.id.positive_button).getText().toString());
		assertTrue(button(R.id.hour_button).isClickable());
		assertEquals(TimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(55, Settings.getSeconds(app));

		// Reset puts back the 1:00 that was set before start.
		button(R.id.negative_button).performClick();
		assertEquals(1, Settings.getMinutes(app));
		assertEquals(0, Settings.getSeconds(app));
		assertEquals("00", button(R.id.second_button).getText().toString());
	}

	@Test
	public void expiryRingsVibratesAndOpensTheAlert() {
		Settings.setTone(app, TONE);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, TONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
		setTime(0, 0, 2);
		int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		pressStart();
		// The latest wake lock right after start is the service's own; its release is checked at
		// the end.
		PowerManager.WakeLock serviceLock = ShadowPowerManager.getLatestWakeLock();
		idle(2);

		assertEquals(0, TimerManager.getState(app));
		assertEquals("Start", button(R.id.positive_button).getText().toString());
		// The last player created is the tone, which loops until dismissed.
		MediaPlayer tone = players.get(players.size() - 1);
		assertTrue(tone.isPlaying());
		assertTrue(tone.isLooping());
		// The music stream is set to level 10 for the alarm and restored once the service is
		// destroyed.
		assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(NotifyActivity.class.getName(), alert.getComponent().getClassName());

		// Dismissing the alert stops the service, which puts everything back.
		NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class, alert).setup().get();
		notify.findViewById(R.id.stop_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Stop on the alert makes the service stop itself; destroying it then releases the player,
		// stops vibration, restores the volume and frees the wake lock.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(serviceLock.isHeld());
	}

	@Test
	public void aLastTickThatComesLateStillExpiresAtZero() {
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		setTime(0, 0, 2);
		pressStart();
		// Moves the system clock 3 s ahead with no ticks in between, then runs one pass; the late
		// tick must still land on 0 seconds, end the run and open the alert.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, TimerManager.getState(app));
		assertEquals(0, Settings.getSeconds(app));
		assertEquals(NotifyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachWayOfDismissingTheAlertSendsNotifyStopped() {
		// Shake detection needs the preference and an accelerometer that the sensor manager can
		// hand out.
		prefs("key_use_shake_detection", true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		int[] keys = { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_CAMERA,
				KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN };
		// Each of these keys dismisses a fresh alert.
		for (int key : keys) {
			NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class).setup().get();
			notify.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			assertDismissed(notify);
		}

		NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class).setup().get();
		// Losing window focus also dismisses the alert.
		notify.onWindowFocusChanged(false);
		assertDismissed(notify);

		notify = Robolectric.buildActivity(NotifyActivity.class).setup().get();
		// Readings of gravity alone never count as movement, however many arrive.
		for (int i = 0; i < 5; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 0, 0, SensorManager.GRAVITY_EARTH }).build());
		assertFalse(notify.isFinishing());
		// Three readings of (25, 0, 20), each about 22 m/s² beyond gravity, make one shake.
		for (int i = 0; i < 3; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 25, 0, 20 }).build());
		assertDismissed(notify);

		// With auto-dismiss at 30 seconds, the alert is still open at 29 s and finished at 30 s.
		prefs("key_automatic_dismiss", "30");
		notify = Robolectric.buildActivity(NotifyActivity.class).setup().get();
		idle(29);
		assertFalse(notify.isFinishing());
		idle(1);
		assertDismissed(notify);
	}

	private void assertDismissed(NotifyActivity notify) {
		// Every way of dismissing must finish the alert and leave ACTION_NOTIFY_STOPPED as the
		// latest broadcast.
		assertTrue(notify.isFinishing());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(TimerService.ACTION_NOTIFY_STOPPED, sent.get(sent.size() - 1).getAction());
		sent.clear();
	}

	@Test
	public void screenIsKeptOnWhileRunning() {
		prefs("key_keep_screen_on", true);
		pressStart();
		// With keep-screen-on set, a wake lock is held while the screen is resumed and the timer
		// runs. Pause releases it, resume takes a new one, and stop releases that one.
		PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screen.isHeld());
		main.pause();
		assertFalse(screen.isHeld());
		main.resume();
		screen = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screen.isHeld());
		button(R.id.positive_button).performClick();
		assertFalse(screen.isHeld());
	}

	@Test
	public void missingVoiceDataOffersTheInstaller() {
		// MainActivity asks for a voice-data check at launch.
		Intent check = shadowOf(activity()).getNextStartedActivity();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		// Missing data offers the installer; declining it keeps the app open.
		shadowOf(activity()).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity().isFinishing());

		// Bad data offers it as well; accepting starts the installer and finishes MainActivity.
		shadowOf(activity()).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity()).getNextStartedActivity().getAction());
		assertTrue(activity().isFinishing());
	}

	@Test
	public void menuOpensSettingsAndHelp() {
		// Drops the launch-time voice check, so the next started activity is the one the menu
		// opens.
		shadowOf(activity()).getNextStartedActivity();
		shadowOf(activity()).clickMenuItem(R.id.settings_item);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity()).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity()).clickMenuItem(R.id.help_item);
		assertEquals(HelpActivity.class.getName(), shadowOf(activity()).getNextStartedActivity().getComponent().getClassName());
	}
}
