/*
 * Static helpers for toasts, for sharing the app through a chooser, for opening the system
 * text-to-speech settings and for looking up a default alarm tone. Once a tone is found, its URI
 * and title come from RingtoneManager and are cached in static fields for later calls.
 */
package com.garberia.speakinglibrary;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.Toast;

public class CommonUtil
{
	/**
	 * This stays null when no ringtone is found, so each later getter call repeats the lookup.
	 */
	private static String mDefaultTone = null;
	private static String mDefaultToneTitle = null;
	
	public static void showShortToast(Context context, CharSequence string)
	{
		Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
	}
	
	public static void showLongToast(Context context, CharSequence string)
	{
		Toast.makeText(context, string, Toast.LENGTH_LONG).show();
	}
	
	public static String getDefaultAlarmTone(Context context)
	{
		if (mDefaultTone == null)
		{
			setDefaultAlarmTone(context);
		}
		return mDefaultTone;
	}
	
	public static String getDefaultAlarmToneTitle(Context context)
	{
		// This checks the URI rather than the title, so once a URI is cached, a null title is
		// returned as it is.
		if (mDefaultTone == null)
		{
			setDefaultAlarmTone(context);
		}
		return mDefaultToneTitle;
	}
	
	private static void setDefaultAlarmTone(Context context)
	{
		if (mDefaultTone == null)
		{
			mDefaultTone = null;
			Ringtone ringTone = null;
			RingtoneManager rm = new RingtoneManager(context);
			// All ringtone types are listed and DRM tones are left out; the first row of that
			// cursor is taken as the default.
			rm.setType(RingtoneManager.TYPE_ALL);
			rm.setIncludeDrm(false);
			Cursor c = rm.getCursor();
			
			if (c != null)
			{
				c.getCount();
				if (c.moveToFirst())
				{
					mDefaultTone = rm.getRingtoneUri(c.getPosition())
							.toString();
					ringTone = rm.getRingtone(c.getPosition());
				}
				c.close();
			}
			
			if (mDefaultTone != null)
			{
				if (ringTone != null)
				{
					mDefaultToneTitle = ringTone.getTitle(context);
				}
			}
		}
	}
	
	public static String indexToVolume(Context context, String index,
			int entriesArrayRid, int valuesArrayRid)
	{
		String str_value_list[] = context.getResources().getStringArray(
				valuesArrayRid);
		String retValue = new String();
		int i = 0;
		// Finds the position of index in the values array and returns the entry at that position.
		// For example, values {"50","70"} with entries {"Medium","High"} turn "70" into "High";
		// with no match the result is an empty string.
		for (; i < str_value_list.length; i++)
		{
			String str_value = str_value_list[i];
			if (str_value.equals(index))
			{
				retValue = context.getResources().getStringArray(
						entriesArrayRid)[i];
				break;
			}
		}
		
		return retValue;
	}
	
	public static void shareApp(Context context, int shareTitleId,
			int subjectId, int textId)
	{
		final Intent intent = new Intent(Intent.ACTION_SEND);
		
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(subjectId));
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(textId));
		
		try
		{
			context.startActivity(Intent.createChooser(intent,
					context.getString(shareTitleId)));
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	public static boolean removeTTSSystemSettings()
	{
		boolean result = false;
		
		// API level 11 and above return true.
		if (Build.VERSION.SDK_INT >= 11)
		{
			result = true;
		}
		
		return result;
	}
	
	public static void startSystemTTSSettings(Context context)
	{
		Intent tts_intent = new Intent("com.android.settings.TTS_SETTINGS");
		try
		{
			context.startActivity(tts_intent);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
