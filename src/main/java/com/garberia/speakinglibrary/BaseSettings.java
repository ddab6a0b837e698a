/*
 * Reads the app's default shared preferences to supply volume and speech-rate settings, with fixed
 * defaults when a key was never stored. Volume and rate are stored as strings and parsed on each
 * call. The rate's display label comes from two parallel resource arrays that are matched by
 * position.
 */
package com.garberia.speakinglibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BaseSettings
{
	public static boolean getUseSystemVolume(Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		return prefs.getBoolean("key_use_system_volume", false);
	}
	
	public static int getActualVolume(Context context)
	{
		// -1 stands for "use the system volume"; otherwise the stored volume is returned, 70 by
		// default.
		return getUseSystemVolume(context) ? -1 : getVolume(context);
	}
	
	private static int getVolume(Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		int volume = Integer.valueOf(prefs.getString("key_volume", "70"));
		return volume;
	}
	
	public static String getSpeechRateString(Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		String value = prefs.getString("key_speech_rate", "1");
		String temp_value = null;
		
		int i = 0;
		int count = context.getResources()
				.getStringArray(R.array.array_speech_rate_values).length;
		
		// Walks the values array until the stored rate matches, and the entry at the same index is
		// the label, so both arrays must list the rates in the same order.
		for (; i < count; i++)
		{
			temp_value = context.getResources()
					.getStringArray(R.array.array_speech_rate_values)[i];
			
			if (value.equals(temp_value))
			{
				break;
			}
		}
		
		return context.getResources().getStringArray(
				R.array.array_speech_rate_entries)[i];
	}
	
	public static float getSpeechRate(Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		float value = Float.valueOf(prefs.getString("key_speech_rate", "1"));
		return value;
	}
}
