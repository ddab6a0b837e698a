/*
 * Runs one countdown timer as static state driven by a Handler. start reads the saved hours,
 * minutes and seconds from Settings, records the wall-clock start and posts the update task, which
 * re-posts itself every 200 ms. Each tick works out the remaining time, may announce it by speech,
 * vibration or beep, writes it back to Settings and passes it to the service's callbacks. At zero
 * it calls stop, broadcasts ACTION_TIMER_STOPPED and has the service play a tone, open the notify
 * dialog and vibrate. start must run before any tick, since the task uses the context, service and
 * managers that start sets.
 */
package com.garberia.speakingtimer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.garberia.speakinglibrary.AnnounceTypeUtil;
import com.garberia.speakinglibrary.BeepManager;
import com.garberia.speakinglibrary.TTSManager;
import com.garberia.speakinglibrary.VibrationManager;
import com.garberia.speakinglibrary.VolumeManager;

import java.util.ArrayList;

public class TimerManager
{
	public static final int STATE_STOPPED = 0;
	public static final int STATE_STARTED = 1;
	
	private static int state = STATE_STOPPED; 
	public  static int getState(Context ctx) 
	{
		// The static field is refreshed from Settings on every call, so the persisted value always
		// wins over the cached one.
		state = Settings.getState(ctx);
		return state;
	}
	public static void setState(Context context, final int value)
	{
		state = value;
		Settings.setState(context, state);
	}

	private static Context mContext;
	private static int mType = 0;
	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class, so
	 * every tick runs on that thread.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Total countdown length in milliseconds, read from Settings when start runs.
	 */
	private static long mTimerValues;
	private static long mStartTime;
	private static TTSManager mTTSManager = null;
	public static  VolumeManager mVolumeManager;
	
	/**
	 * With a 200 ms poll, each whole-second boundary is seen at most 200 ms late.
	 */
	private static int sUPDATE_INTERVAL_MS = 200;
	private static int sMS_DAY = 24 * 60 * 60 * 1000;
	private static int sHOURS_MS = 60 * 60 * 1000;
	private static int sMINUTES_MS = 60 * 1000;
	private static int sSECONDS_MS = 1000;

	private static int sSentenceType = AnnouncementsManager.TYPE_TIME;
		
	/**
	 * Scratch values shared across ticks; only the update task and start write them.
	 */
	private static int mInterval;
	private static long mStart;
	private static int mDays;
	private static int mHours;
	private static int mMinutes;
	private static int mSeconds;
	private static long mMillies;
	private static int mRemdr;
	private static int mWholeSeconds;
	private static int mSavedHours;
	private static int mSavedMinutes;
	private static int mSavedSeconds;
	private static boolean mAnnounce;
	private static TimerService mService;
	
	private static Runnable mUpdateTimeTask = new Runnable()
	{
		public void run()
		{
			mStart = mStartTime;
			// Elapsed time is split into days, hours, minutes and seconds by repeated division and
			// remainder. For example, 61,450 ms gives 0 d 0 h 1 m 1 s.
			mMillies = System.currentTimeMillis() - mStart;
			mDays = (int) (mMillies / sMS_DAY);
			mRemdr = (int) (mMillies % sMS_DAY);
			mHours = mRemdr / sHOURS_MS;
			mRemdr = mRemdr % sHOURS_MS;
			mMinutes = mRemdr / sMINUTES_MS;
			mRemdr = mRemdr % sMINUTES_MS;
			mSeconds = mRemdr / sSECONDS_MS;
			// The elapsed time is rebuilt without its sub-second remainder, so 61,450 ms becomes
			// 61,000 ms and 61 whole seconds.
			mMillies = 
				(mDays * sMS_DAY) +
				(mHours * sHOURS_MS) + 
				(mMinutes * sMINUTES_MS) + 
				(mSeconds * sSECONDS_MS);
			mWholeSeconds = (int) (mMillies / sSECONDS_MS);
			mInterval = Settings.getInterval(mContext);			
			mType = Settings.getType(mContext);
			
			// TYPE_NONE never announces. Other types announce when the elapsed whole seconds are a
			// multiple of the interval; with an interval of 60 that is at 60, 120, 180 and so on.
			if (mType == AnnounceTypeUtil.TYPE_NONE)
				mAnnounce = false;
			else
				mAnnounce = mWholeSeconds % mInterval == 0;

			// At 0 elapsed seconds the modulo test above passes, so this suppresses an
			// announcement on the very first tick.
			if (mWholeSeconds == 0)
				mAnnounce = false;
			
			// Remaining time is the start value minus the truncated elapsed time. Hours are not
			// wrapped at 24. For example, 90,000 − 61,000 gives 0 h 0 m 29 s. A tick that comes late
			// past the end still counts as zero, so the timer expires.
			mMillies = mTimerValues - mMillies;
			if (mMillies < 0)
				mMillies = 0;
			mHours = (int) (mMillies / (sHOURS_MS));
			mMinutes = (int) ((mMillies - mHours * sHOURS_MS) / (sMINUTES_MS));
			mSeconds = (int) ((mMillies - mHours * sHOURS_MS - mMinutes * sMINUTES_MS) / (sSECONDS_MS));

			//Don't announce if time hasn't passed.
			mSavedHours = Settings.getHours(mContext);
			// These are the values the previous tick stored at the end of its run. About five
			// ticks fall within one whole second and each passes the interval test, so only the
			// first tick whose remaining time differs from the stored value announces.
			mSavedMinutes = Settings.getMinutes(mContext);
			mSavedSeconds = Settings.getSeconds(mContext);
			if ((mSavedHours == mHours) && (mSavedMinutes == mMinutes) && (mSavedSeconds == mSeconds))
				mAnnounce = false;
			
			if (mAnnounce)
			{
				ArrayList<String> r = new ArrayList<String>();
				
				String s = AnnouncementsManager.getTimeLeft(mContext, sSentenceType, mHours, mMinutes, mSeconds, Settings.getSpokenLocale(mContext));				
				r.add(s);
				
				if ((mHours == 0) && (mMinutes == 0) && (mSeconds == 0))
				{
					//Do nothing if timer has expired.
				}
				else
				{				
					boolean allowedTOPlaySound = Settings.isAllowedToPlaySound(mContext); 
					// Announcing during a call needs the setting to allow it. mInPhoneCall is kept
					// current by the service's call-state listener.
					boolean isAllowedToPlayWhenInAPhoneCall = Settings.getSpeakWhenInACall(mContext) || !mService.mInPhoneCall;
					
					Util.print("TimerManager.run() mInPhoneCall: " + mService.mInPhoneCall);
					Util.print("TimerManager.run() isAllowedToPlayWhenInAPhoneCall: " + isAllowedToPlayWhenInAPhoneCall);
					
					// Speech and both beep types honour the sound and phone-call checks. The
					// vibration types run regardless of them.
					if (mType == AnnounceTypeUtil.TYPE_SPEECH)
					{
						if (allowedTOPlaySound && isAllowedToPlayWhenInAPhoneCall)
						{
							mVolumeManager.setCurrentVolume();
							mVolumeManager.setVolume(Settings.getAudioStream(mContext), Settings.getActualVolume(mContext));
							mTTSManager.setLanguage(Settings.getSpokenLocale(mContext));
							mTTSManager.play(r, mService, false, Settings.getSpeechRate(mContext), Settings.getAudioStream(mContext));
						}
					}
					else if (mType == AnnounceTypeUtil.TYPE_VIBRATE_ONE_LONG)
					{
						mService.mVibrationManager.start(mContext, VibrationManager.TYPE_ONE_LONG);
					}
					else if (mType == AnnounceTypeUtil.TYPE_VIBRATE_THREE_SHORT)
					{
						mService.mVibrationManager.start(mContext, VibrationManager.TYPE_THREE_SHORT);
					}
					else if (mType == AnnounceTypeUtil.TYPE_BEEP_ONE_LONG)
					{
						if (allowedTOPlaySound  && isAllowedToPlayWhenInAPhoneCall)
						{
							mVolumeManager.setCurrentVolume();
							mVolumeManager.setVolume(Settings.getAudioStream(mContext), Settings.getActualVolume(mContext));
							mService.mBeepManager.start(BeepManager.TYPE_LONG, Settings.getAudioStream(mContext)); 
						}
					}
					else if (mType == AnnounceTypeUtil.TYPE_BEEP_THREE_SHORT)
					{
						if (allowedTOPlaySound && isAllowedToPlayWhenInAPhoneCall)
						{
							mVolumeManager.setCurrentVolume();
							mVolumeManager.setVolume(Settings.getAudioStream(mContext), Settings.getActualVolume(mContext));
							mService.mBeepManager.start(BeepManager.TYPE_THREE_SHORT, Settings.getAudioStream(mContext)); 
						}
					}
				}
			}			
			
			// Persisting the remaining time feeds the next tick's comparison, and a later start
			// resumes from it.
			setTimerValues(mHours, mMinutes, mSeconds);
			mService.timerChanged(mHours, mMinutes, mSeconds);
			
			if ((mHours == 0) && (mMinutes == 0) && (mSeconds == 0))
			{
				// stop cancels further ticks and marks the state STOPPED before the expiry tone,
				// dialog and vibration begin.
				stop(mContext);

				//Update all listeners of state change.
				Intent intent = new Intent(TimerService.ACTION_TIMER_STOPPED);
				mContext.sendBroadcast(intent);

				boolean allowedTOPlaySound = Settings.isAllowedToPlaySound(mContext); 
				boolean isAllowedToPlayWhenInAPhoneCall = Settings.getSpeakWhenInACall(mContext) || !mService.mInPhoneCall;
												
				Util.print("TimerManager.run() mInPhoneCall: " + mService.mInPhoneCall);
				Util.print("TimerManager.run() isAllowedToPlayWhenInAPhoneCall: " + isAllowedToPlayWhenInAPhoneCall);
				
				if (allowedTOPlaySound && isAllowedToPlayWhenInAPhoneCall)
				{
					mVolumeManager.setCurrentVolume();
					mVolumeManager.setVolume(Settings.getAudioStream(mContext), Settings.getActualVolume(mContext)); 

					mService.playTone();
				}

				mService.launchNotifyDialog();
				mService.startVibration();
			}
			else
				mHandler.postDelayed(mUpdateTimeTask, sUPDATE_INTERVAL_MS);
		}
	};

	private static long getTimerValues(Context ctx)
	{	     
		int saved_hours = Settings.getHours(ctx);
		int saved_minutes = Settings.getMinutes(ctx);
		int saved_seconds= Settings.getSeconds(ctx);
		// For example, 1 h 2 m 3 s gives 3,600,000 + 120,000 + 3,000 = 3,723,000 ms.
		long r = ((saved_hours * sHOURS_MS) + (saved_minutes * sMINUTES_MS) + (saved_seconds * sSECONDS_MS));

		return r;
	}

	/**
	 * Writes through mContext, so this works only after start has set it.
	 */
	private static void setTimerValues(int hours, int minutes, int seconds)
	{
		Settings.setHours(mContext, hours);
		Settings.setMinutes(mContext, minutes);
		Settings.setSeconds(mContext, seconds);
	}

	public static void start(Context context, OnTimerExpiredListener onTimerExpiredListener, TimerService service)
	{
		// The speech and volume managers are created on the first start and reused by later
		// starts.
		if (mTTSManager == null)
		{
			mTTSManager = new TTSManager(context, Settings.getSpokenLocale(context), Settings.getAudioStream(context), Settings.getSpeechRate(context), null);
			mVolumeManager = new VolumeManager(context, Settings.getAudioStream(context));
		}

		int hours = Settings.getHours(context);
		int minutes = Settings.getMinutes(context);
		int seconds = Settings.getSeconds(context);

		// The starting values are saved as reset values before the ticks overwrite the live hours,
		// minutes and seconds.
		Settings.setResetHours(context, hours);
		Settings.setResetMinutes(context, minutes);
		Settings.setResetSeconds(context, seconds);

		mService = service;
		mContext = context;
		
		mTimerValues = getTimerValues(context);

		mStartTime = System.currentTimeMillis();
		// Removing any pending tick first keeps a second start while running from creating two
		// tick chains.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 0);
	}

	public static void stop(Context context)
	{
		TimerManager.setState(context, TimerManager.STATE_STOPPED);

		//Set the volume back to what it was before the application was run.
		mVolumeManager.setCurrentVolume();
		
		if (mTTSManager != null)
			mTTSManager.releaseTTS();

		// Removing the callbacks ends the tick chain. When called from inside the task at expiry,
		// nothing is pending yet, and the task then skips its re-post.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}
}
