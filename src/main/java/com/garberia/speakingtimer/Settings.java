/*
 * Provides static read and write access to the app's timer, tone, sound and speech settings, all
 * kept in the default SharedPreferences. Each getter reads one key and supplies a fixed default
 * when the key is absent. Each setter stores one value with commit, which writes synchronously.
 * The spoken language is stored as a string index into mLocaleArray. getSpokenLocale fills that
 * index in on first use, and the index and label getters call it before parsing. The audio stream
 * choice is also stored as a string index, which is mapped to an AudioManager stream constant or
 * to a display label.
 */
package com.garberia.speakingtimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.garberia.speakinglibrary.BaseSettings;
import com.garberia.speakinglibrary.CommonUtil;

import java.util.Locale;

public class Settings extends BaseSettings {

	/**
	 * Position in this array is the value stored under key_spoken_language: 0 is UK, 1 is US, 2 is
	 * en-AU and 3 is sv-SE. Reordering it changes the meaning of values already saved. The same
	 * index also selects a label from languages_array in getSpokenLocaleString.
	 */
	private static final Locale[] mLocaleArray = { Locale.UK, Locale.US,
			new Locale("en", "AU"), new Locale("sv", "SE") };
	
	/**
	 * The three reset getters default to 0, 10 and 0, so an unset reset time reads as 0 h 10 min 0
	 * s.
	 */
	public static int getResetHours(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int hours = sharedPreferences.getInt("key_reset_hours", 0);
		return hours;
	}
	
	public static void setResetHours(Context context, int value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// commit blocks until the value is written and returns a success flag, which is ignored
		// here.
		sharedPreferences.edit().putInt("key_reset_hours", value).commit();
	}
	
	public static int getResetMinutes(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int minutes = sharedPreferences.getInt("key_reset_minutes", 10);
		return minutes;
	}
	
	public static void setResetMinutes(Context context, int value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit().putInt("key_reset_minutes", value).commit();
	}
	
	public static int getResetSeconds(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int seconds = sharedPreferences.getInt("key_reset_seconds", 0);
		return seconds;
	}
	
	public static void setResetSeconds(Context context, int value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit().putInt("key_reset_seconds", value).commit();
	}
	
	/**
	 * Separate keys from the reset values with the same defaults, so the two sets can hold
	 * different times.
	 */
	public static int getHours(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int hours = sharedPreferences.getInt("key_hours", 0);
		return hours;
	}
	
	public static void setHours(Context context, int value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit().putInt("key_hours", value).commit();
	}
	
	public static int getMinutes(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int minutes = sharedPreferences.getInt("key_minutes", 10);
		return minutes;
	}
	
	public static void setMinutes(Context context, int value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit().putInt("key_minutes", value).commit();
	}
	
	public static int getSeconds(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int seconds = sharedPreferences.getInt("key_seconds", 0);
		return seconds;
	}
	
	public static void setSeconds(Context context, int value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit().putInt("key_seconds", value).commit();
	}
	
	public static int getType(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int type = sharedPreferences.getInt("key_type", 0);
		return type;
	}
	
	public static void setType(Context context, int type) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit().putInt("key_type", type).commit();
	}
	
	/**
	 * The stored key keeps its literal name, and changing the string would orphan saved values. An
	 * unset interval reads as 60.
	 */
	public static int getInterval(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int interval = sharedPreferences.getInt("key_interval_none_removed", 60);
		return interval;
	}
	
	public static void setInterval(Context context, int interval) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit().putInt("key_interval_none_removed", interval).commit();
	}
	
	public static int getState(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int state = sharedPreferences.getInt("key_state", 0);
		return state;
	}
	
	public static void setState(Context context, int state) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit().putInt("key_state", state).commit();
	}
	
	/**
	 * Stores the default tone URI and title only when a key is missing or empty. The "" default
	 * treats an absent key and a stored empty string alike, so a tone the user has already chosen
	 * is kept.
	 */
	public static void initTone(Context context) {
		String defaultUri = CommonUtil.getDefaultAlarmTone(context);
		String defaultTitle = CommonUtil.getDefaultAlarmToneTitle(context);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (sharedPreferences.getString("key_tone", "").equals(""))
			sharedPreferences.edit().putString("key_tone", defaultUri).commit();
		
		sharedPreferences.getString("key_tone", defaultUri);
		
		if (sharedPreferences.getString("key_tone_title", "").equals(""))
			sharedPreferences.edit().putString("key_tone_title", defaultTitle).commit();
		
		sharedPreferences.getString("key_tone_title", defaultTitle);
	}

	/**
	 * tone must not be null, since toString on null throws NullPointerException before anything is
	 * written.
	 */
	public static void setTone(Context context, Uri tone) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String uriString = tone.toString();
		sharedPreferences.edit().putString("key_tone", uriString).commit();
	}
	
	/**
	 * Falls back to the default alarm tone only when the key is absent. A stored string is parsed
	 * as is.
	 */
	public static Uri getTone(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String defaultUri = CommonUtil.getDefaultAlarmTone(context);
		String uriString = sharedPreferences.getString("key_tone", defaultUri);
		Uri toneUri = Uri.parse(uriString);
		return toneUri;
	}
	
	public static String getToneTitle(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String defaultTitle = CommonUtil.getDefaultAlarmToneTitle(context);
		String toneTitle = sharedPreferences.getString("key_tone_title", defaultTitle);
		return toneTitle;
	}
	
	public static void setToneTitle(Context context, String value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit().putString("key_tone_title", value).commit();
	}
	
	public static boolean getKeepScreenOn(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean keepScreenOn = sharedPreferences.getBoolean("key_keep_screen_on", false);
		return keepScreenOn;
	}
	
	public static boolean getSpeakWhenInACall (Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean speakWhenInACall = sharedPreferences.getBoolean("key_play_when_in_call", false);
		return speakWhenInACall;
	}
	
	// Play sound in silent mode, if not checked only play in normal mode
	public static boolean getPlayInSilenceMode (Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean playInSilenceMode = sharedPreferences.getBoolean("key_play_in_silence_mode", false);
		return playInSilenceMode;
	}
	
	/**
	 * Returns false only when the ringer is silent or vibrate and the play-in-silence preference
	 * is off. For example, vibrate mode with the preference false gives false, while normal ringer
	 * mode gives true whatever the preference.
	 */
	public static boolean isAllowedToPlaySound(Context context) {
		boolean result = true;
		boolean playInSilentMode = Settings.getPlayInSilenceMode(context);
		
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int mode = am.getRingerMode();
		
		Util.print("isAllowedToPlaySound playIn " + playInSilentMode + " mode: " + mode);
		
		// If in silent or vibrate mode and preference set to not play in silent mode then don't play
		if ((mode == AudioManager.RINGER_MODE_SILENT ||
				mode == AudioManager.RINGER_MODE_VIBRATE) &&
				!playInSilentMode) {
			result = false;
			Util.print("isAllowedToPlaySound false");
		}
		else
			Util.print("isAllowedToPlaySound true");
		
		return result;
	}
	
	// True by default
	public static boolean getVibrate(Context c) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
		boolean vibrate = sharedPreferences.getBoolean("key_vibrate", true);
		return vibrate;
	}
	
	/**
	 * The locale is matched against mLocaleArray with equals, and the position is stored as a
	 * string to suit the list preference's string values. A locale not in the array stores
	 * nothing.
	 */
	private static void setSpokenLocale(Context context, Locale locale) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		for (int i=0; i < mLocaleArray.length; i++) {
			if (locale.equals(mLocaleArray[i])) {
				String indexStr = Integer.toString(i);
				sharedPreferences.edit().putString("key_spoken_language", indexStr).commit();
				break;
			}
		}
	}
	
	public static int getSpokenLocaleIndex(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Makes sure a spoken language has been stored
		getSpokenLocale(context);
		// Integer.valueOf throws NumberFormatException if the stored text is not a number.
		int preference = Integer.valueOf(sharedPreferences.getString("key_spoken_language", "-1"));
		return preference;
	}
	
	public static String getSpokenLocaleString(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Makes sure a spoken language has been stored
		getSpokenLocale(context);
		int preference = Integer.valueOf(sharedPreferences.getString("key_spoken_language", "-1"));
		String [] languageArray = context.getResources().getStringArray(R.array.languages_array);
		// languages_array must have an entry for every index of mLocaleArray, or this throws
		// ArrayIndexOutOfBoundsException.
		return languageArray[preference];
	}
	
	/**
	 * On first use (stored index -1), picks UK only when the device locale equals Locale.UK and
	 * otherwise US, then stores that choice. For example, a device set to sv-SE gets US and index
	 * 1 is saved, even though sv-SE is in the array.
	 */
	public static Locale getSpokenLocale(Context context) {
		
		Locale currentLocale = Locale.getDefault();
		
		Util.print("Settings.getSpokerLocale Current locale: " + currentLocale.getDisplayName());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int preference = Integer.valueOf(sharedPreferences.getString("key_spoken_language", "-1"));
	
		Locale locale;
		
		if (preference == -1) {
			if (currentLocale.equals(Locale.UK)) {
				locale = Locale.UK;
			}
			else {
				locale = Locale.US;
			}	
			Util.print("Settings.getSpokenLocale current locale: " + currentLocale.getDisplayName());
			setSpokenLocale(context, locale);
		}
		else {
			locale = getLocaleFromIndex(preference);
		}

		Util.print("Settings.getSpokerLocale spoken locale: " + locale.getDisplayName());
		return locale;
	}
	
    /**
     * An index outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    private static Locale getLocaleFromIndex(int index) {
    	return mLocaleArray[index];
    }
    
    /**
     * Maps the stored index to a stream: "0" gives STREAM_MUSIC, "1" gives STREAM_NOTIFICATION,
     * and any other number falls back to STREAM_MUSIC. Non-numeric text throws
     * NumberFormatException.
     */
    public static int getAudioStream(Context context){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int audioStreamIndex = new Integer(sharedPreferences.getString("key_audio_stream", "0"));
		
		int audioStream;
		
		if (audioStreamIndex == 0) {
			audioStream = AudioManager.STREAM_MUSIC;
		}
		else if (audioStreamIndex == 1) {
			audioStream = AudioManager.STREAM_NOTIFICATION;
		}
		else {
			audioStream = AudioManager.STREAM_MUSIC;
		}
		return audioStream;
    }
    
	/**
	 * Unlike getAudioStream, there is no fallback: the index goes straight into
	 * audio_stream_entries_array and must lie within it.
	 */
	public static String getAudioStreamString(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int audioIndex = new Integer(sharedPreferences.getString("key_audio_stream", "0"));
		String [] stringArray = context.getResources().getStringArray(R.array.audio_stream_entries_array);
		String audioString = stringArray[audioIndex];
		return audioString;
	}
	
	/**
	 * Kept as a string, as list preferences store values, and parsed to int here. An unset value
	 * reads as 180.
	 */
	public static int getAutoDismiss(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int autoDismiss = Integer.valueOf(sharedPreferences.getString("key_automatic_dismiss", "180"));
		return autoDismiss;
	}

	public static boolean getUseShakeDetection(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean useShakeDetection = sharedPreferences.getBoolean("key_use_shake_detection", false);
		return useShakeDetection;
	}
}
