/*
 * Maps a locale to a sample-sentence string resource: Swedish only for sv_SE, English for every
 * other locale.
 */
package com.garberia.speakingtimer;

import android.content.Context;

import java.util.Locale;

public class Util
{
	public static int getTTSSampleResId(Context context, Locale locale)
	{
		int r = R.string.tts_sample_english;
		
		if (locale.equals(new Locale("sv", "SE")))
			r = R.string.tts_sample_swedish;
		
		return r;
			
	}

	private final static String TAG = "Timer";
	public static void print(String str)
	{
	}
}
