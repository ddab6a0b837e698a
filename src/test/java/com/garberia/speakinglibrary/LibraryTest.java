/*
 * Robolectric tests of the speakinglibrary calls the timer depends on: speech and speech to file,
 * volume changes and their restoration, beeps, tones, and how stored values map to list entries.
 * Each test drives the class directly and plays the host's part itself. It fires the shadow
 * engine's init listener by hand and runs the main looper, so that asynchronous completions appear
 * in a known order. The recording shadow captures everything queued on the engine, and the
 * completions list gathers the statuses TTSManager reports through onComplete.
 */
package com.garberia.speakinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The speakinglibrary calls and the rules the timer's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryTest.QueueRecordingTextToSpeech.class)
public class LibraryTest {

	/**
	 * The engine's queue in order, silences included, as the host's engine would receive it.
	 */
	@Implements(TextToSpeech.class)
	public static class QueueRecordingTextToSpeech extends ShadowTextToSpeech {
		/**
		 * The list is static and the shadow applies to every TextToSpeech in this class, so a test
		 * that inspects the list clears it first.
		 */
		static final List<String> queue = new ArrayList<String>();

		@Implementation
		protected int speak(String text, int queueMode, HashMap<String, String> params) {
			queue.add(text);
			return super.speak(text, queueMode, params);
		}

		@Implementation
		protected int playSilence(long durationInMs, int queueMode, HashMap<String, String> params) {
			// Silences are recorded as text such as "silence 1000", so expected lists show where
			// each pause falls and how long it is.
			queue.add("silence " + durationInMs);
			// Returns success without delegating to the base shadow.
			return TextToSpeech.SUCCESS;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final List<Integer> completions = new ArrayList<Integer>();
	private final OnTTSCompleteListener onComplete = new OnTTSCompleteListener() {
		public void onTTSCompletion(int status) {
			completions.add(status);
		}
	};

	/**
	 * Runs what is already posted on the main looper without moving the clock; completions that
	 * TTSManager posts there only arrive after this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Finishes engine start-up by hand, with the given status, on the most recently created
	 * TextToSpeech.
	 */
	private static void initEngine(int status) {
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(status);
	}

	@Test
	public void playToFileWritesTheFirstSentenceAndReportsTheResult() {
		final List<Boolean> inits = new ArrayList<Boolean>();
		TTSManager tts = new TTSManager(app, Locale.US, AudioManager.STREAM_MUSIC, 1.0f, new OnTTSInitListener() {
			public void onTTSInit(boolean success) {
				inits.add(success);
			}
		});
		String file = app.getCacheDir() + "/time.wav";
		// Only the first sentence is written to the file; the extra "unused" entry checks that the
		// rest of the list is ignored.
		tts.playToFile(new ArrayList<String>(Arrays.asList("Ten minutes", "unused")), onComplete, file, 1.0f, AudioManager.STREAM_MUSIC);
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The synthesis result is primed before init, because the synthesis that init triggers
		// reads it.
		shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
		initEngine(TextToSpeech.SUCCESS);
		idle();
		assertEquals("Ten minutes", shadowOf(engine).getLastSynthesizeToFileText());
		assertEquals(file, shadowOf(engine).getLastSynthesizeToFile().getPath());
		assertEquals(Arrays.asList(TextToSpeech.SUCCESS), completions);

		tts.play(new ArrayList<String>(Arrays.asList("Hello")), onComplete, false, 1.0f, AudioManager.STREAM_MUSIC);
		// This play call creates a new engine, and failing its init reaches both listeners at
		// once: inits receives false and completions receives ERROR, without any idling.
		initEngine(TextToSpeech.ERROR);
		assertEquals(Arrays.asList(true, false), inits);
		assertEquals(Arrays.asList(TextToSpeech.SUCCESS, TextToSpeech.ERROR), completions);
	}

	@Test
	public void playQueuesSentencesWithPausesAndCompletesAtTheEndMarker() {
		QueueRecordingTextToSpeech.queue.clear();
		TTSManager tts = new TTSManager(app, Locale.US, AudioManager.STREAM_MUSIC, 1.0f, null);
		tts.play(new ArrayList<String>(Arrays.asList("One", "Two")), onComplete, true, 1.0f, AudioManager.STREAM_MUSIC);
		initEngine(TextToSpeech.SUCCESS);
		// With pauses on, a 1000 ms silence comes before each sentence and once more at the end,
		// followed by a single space as the end marker. Completion is reported only after the
		// looper runs.
		assertEquals(Arrays.asList("silence 1000", "One", "silence 1000", "Two", "silence 1000", " "), QueueRecordingTextToSpeech.queue);
		idle();
		assertEquals(Arrays.asList(TextToSpeech.SUCCESS), completions);

		// The caller's list is read, not emptied, so it can be handed in again.
		ArrayList<String> sentences = new ArrayList<String>(Arrays.asList("One", "Two"));
		for (int i = 0; i < 2; i++) {
			QueueRecordingTextToSpeech.queue.clear();
			tts.play(sentences, onComplete, false, 1.0f, AudioManager.STREAM_MUSIC);
			initEngine(TextToSpeech.SUCCESS);
			// Without pauses, the silences only separate sentences: One, silence, Two, then the
			// end marker. The same list gives the same queue both times.
			assertEquals(Arrays.asList("One", "silence 1000", "Two", " "), QueueRecordingTextToSpeech.queue);
		}
	}

	@Test
	public void volumeIsAShareOfTheMaximumAndRestoredOnce() {
		int stream = AudioManager.STREAM_MUSIC;
		int max = audio.getStreamMaxVolume(stream);
		audio.setStreamVolume(stream, 3, 0);
		VolumeManager volume = new VolumeManager(app, stream);
		volume.setVolume(stream, 50);
		// A percentage scales the stream's maximum, so 50 gives max / 2 whatever the level was
		// before (3 here).
		assertEquals(max / 2, audio.getStreamVolume(stream));
		// Puts back the level that was there before setVolume (3). A second call after the level
		// was moved to 5 leaves 5 alone.
		volume.setCurrentVolume();
		assertEquals(3, audio.getStreamVolume(stream));
		audio.setStreamVolume(stream, 5, 0);
		volume.setCurrentVolume();
		assertEquals(5, audio.getStreamVolume(stream));

		// setVolume remembers the level it replaces (5) for the next setCurrentVolume, and 1
		// percent of the maximum still gives level 1 rather than 0.
		volume.setVolume(stream, 1);
		assertEquals(1, audio.getStreamVolume(stream));
		volume.setCurrentVolume();
		assertEquals(5, audio.getStreamVolume(stream));

		// USE_SYSTEM_VOLUME leaves the level as it is, and a later setCurrentVolume keeps a change
		// made meanwhile (4) instead of overriding it.
		volume.setVolume(stream, VolumeManager.USE_SYSTEM_VOLUME);
		assertEquals(5, audio.getStreamVolume(stream));
		audio.setStreamVolume(stream, 4, 0);
		volume.setCurrentVolume();
		assertEquals(4, audio.getStreamVolume(stream));
	}

	@Test
	public void beepCompletesFiveSecondsAfterStartAndNotAfterStop() throws Exception {
		final int[] completed = { 0 };
		BeepManager beeps = new BeepManager(new OnBeepCompletedListener() {
			public void OnBeepCompleted() {
				completed[0]++;
			}
		}, AudioManager.STREAM_MUSIC);
		beeps.start(BeepManager.TYPE_THREE_SHORT, AudioManager.STREAM_MUSIC);
		// At 4.9 s there is no completion yet; the extra 100 ms crosses the 5 s mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertEquals(0, completed[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, completed[0]);

		// A new start releases the track of the one before.
		Field track = BeepManager.class.getDeclaredField("mAudioTrack");
		track.setAccessible(true);
		AudioTrack first = (AudioTrack) track.get(beeps);
		beeps.start(BeepManager.TYPE_LONG, AudioManager.STREAM_MUSIC);
		// A released track reports STATE_UNINITIALIZED.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
		beeps.stop();
		// Ten seconds after stop, the count is still 1, so stop also drops the pending completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, completed[0]);
	}

	@Test
	public void toneThatCannotPlayStillCallsBack() {
		final int[] completed = { 0 };
		new ToneManager().play(app, new OnToneCompleteListener() {
			public void onToneCompletion() {
				completed[0]++;
			}
		}, Uri.parse("content://media/internal/audio/media/404"), -1, true, AudioManager.STREAM_ALARM);
		assertEquals(1, completed[0]);
	}

	@Test
	public void storedValuesMapToTheEntryAtTheirPosition() {
		assertEquals("Normal", BaseSettings.getSpeechRateString(app));
		// The stored "1.5" sits at the position of "Fast" in the entries, so the summary is the
		// entry at the value's position.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_speech_rate", "1.5").commit();
		assertEquals("Fast", BaseSettings.getSpeechRateString(app));

		int entries = com.garberia.speakingtimer.R.array.array_volume_entries;
		int values = com.garberia.speakingtimer.R.array.array_volume_entries_values;
		assertEquals("30 percent", CommonUtil.indexToVolume(app, "30", entries, values));
		// "35" is not among the stored values, so no entry matches and the result is an empty
		// string rather than an error.
		assertTrue(CommonUtil.indexToVolume(app, "35", entries, values).isEmpty());
	}
}
