/*
 * Android service that keeps the timer running in the foreground. Each start command shows an
 * ongoing notification and hands itself to TimerManager.start. From creation until destruction it
 * holds a partial wake lock and listens to call state, so TimerManager can hold back sound while a
 * call is active. It owns the beep, tone and vibration players that TimerManager drives. Bound
 * clients register ITimerCallback objects to receive each tick's remaining time. An
 * ACTION_NOTIFY_STOPPED broadcast makes the service stop itself, and onDestroy stops the timer and
 * releases what onCreate acquired.
 */
package com.garberia.speakingtimer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.garberia.speakinglibrary.BeepManager;
import com.garberia.speakinglibrary.OnBeepCompletedListener;
import com.garberia.speakinglibrary.OnTTSCompleteListener;
import com.garberia.speakinglibrary.OnToneCompleteListener;
import com.garberia.speakinglibrary.ToneManager;
import com.garberia.speakinglibrary.VibrationManager;

public class TimerService extends Service implements OnToneCompleteListener, OnBeepCompletedListener, OnTTSCompleteListener
{
	/**
	 * Broadcast that the receiver registered in onCreate answers with stopSelf.
	 */
	public static final String ACTION_NOTIFY_STOPPED = "com.garberia.speakingtimer.NOTIFY_STOPPED";
	/**
	 * Sent by TimerManager when the countdown reaches zero.
	 */
	public static final String ACTION_TIMER_STOPPED = "com.garberia.speakingtimer.TIMER_STOPPED"; 
	/**
	 * The same id is used on every startForeground call, so repeated start commands reuse one
	 * notification.
	 */
	private static final int SNOOZER_NOTIFICATION_ID = 1;
	private ToneManager toneManager = new ToneManager();
    private static PowerManager.WakeLock mWakeLock;
    /**
     * Written by TeleListener and read by TimerManager on each tick. It is true while ringing or
     * off-hook.
     */
    public boolean mInPhoneCall = false;
    private TeleListener mPhoneListener;
	
	public BeepManager mBeepManager;
			
	public Notification snoozerNotification()
	{		
		Util.print("MyService.snoozerNotification");
		
		int icon  = R.drawable.ic_stat_notify;    // icon from resources
        CharSequence tickerText = getText(R.string.app_name);              // ticker-text
        long when = 0;         // notification time
        Context context = getApplicationContext();      // application Context
        CharSequence contentTitle = getText(R.string.app_name);  // message title
        Intent notificationIntent = new Intent(this, MainActivity.class);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

       // the next two lines initialize the Notification, using the configurations above
        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // The notification is marked as ongoing, and the user's clear action does not remove it.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        notification.setLatestEventInfo(context, contentTitle, getText(R.string.running), contentIntent);

        return notification;
	}


	private final ITimerService.Stub mBinder = new ITimerService.Stub()
	{
		public void registerCallback(ITimerCallback cb)
		{
			// Null callbacks are ignored on both register and unregister.
			if (cb != null) mCallbacks.register(cb);
		}
		public void unregisterCallback(ITimerCallback cb)
		{
			if (cb != null) mCallbacks.unregister(cb);
		}		
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	final RemoteCallbackList<ITimerCallback> mCallbacks = new RemoteCallbackList<ITimerCallback>();

	public void timerChanged(int hours, int minutes, int seconds)
	{
		// beginBroadcast returns the number of registered callbacks and must be paired with
		// finishBroadcast. A RemoteException from a client whose process has died is skipped, so
		// the remaining clients still get the update.
		final int N = mCallbacks.beginBroadcast();
		for (int i=0; i<N; i++)
		{
			try
			{
				mCallbacks.getBroadcastItem(i).timerChanged(hours, minutes, seconds);
			}
			catch (RemoteException e)
			{
			}
		}
		mCallbacks.finishBroadcast();
	}

	@Override
	public void onCreate()
	{
		Util.print("TimerService.onCreate");

		mBeepManager = new BeepManager(this, Settings.getAudioStream(this));

		notifyReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Util.print("TimerService BroadcastReceiver.OnReceive stopped");
				// stopSelf leads to onDestroy, which stops the timer and releases resources.
				TimerService.this.stopSelf();
			}
		};

		final IntentFilter intentFilter = new IntentFilter(ACTION_NOTIFY_STOPPED);
		registerReceiver(notifyReceiver, intentFilter);

		// The partial wake lock keeps the CPU running, so Handler ticks continue while the screen
		// is off.
		acquireWakelock();                
		startListening();
		
		super.onCreate();
	}

	void acquireWakelock()
	{
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Turn screen on");
       	mWakeLock.acquire(); 
	}
	
	void releaseWakelock()
	{		
		if ((mWakeLock != null) && (mWakeLock.isHeld()))
			mWakeLock.release();
	}

	@Override
	public void onDestroy()
	{
		Util.print("TimerService.onDestroy");
		// The timer is stopped first, so no tick starts a player after it has been stopped or
		// released below.
		TimerManager.stop(TimerService.this);
		stopTone();
		stopVibration();
		mBeepManager.release();
		unregisterReceiver(notifyReceiver);
		// kill unregisters every client callback, so later broadcasts reach no one.
		mCallbacks.kill();
		releaseWakelock();
		stopForeground(true);
		stopListening();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		Util.print("TimerService.onStartCommand");

		handleCommand(intent);
		// With START_STICKY, the system restarts the service after it is killed. handleCommand
		// does not read the intent, so a restart with a null intent still works.
		return START_STICKY;
	}

	@Override
	public void onToneCompletion()
	{
	}

	void handleCommand(Intent intent)
	{
		Util.print("TimerService.handleCommand");

		Notification notification = snoozerNotification();		        
        startForeground(SNOOZER_NOTIFICATION_ID, notification);
		
		// Every start command restarts the countdown from the time currently saved in Settings.
		TimerManager.start(this, null, this);
	}

	private BroadcastReceiver notifyReceiver;
	public void launchNotifyDialog()
	{
		Util.print("TimerService.launchNotifyDialog");		

		Context aContext = getApplicationContext();
		Intent newIntent = new Intent(aContext, NotifyActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service context.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
		try
		{
			startActivity(newIntent);
		} 
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	public void playTone()
	{
		Util.print("TimerService.playTone");

		Uri uri = Settings.getTone(this);
		toneManager.play(this, this, uri, -1, true, Settings.getAudioStream(this));
	}

	public void stopTone()
	{				
		Util.print("TimerService.stopTone");

		toneManager.stop();

		//Set the volume back to what it was before the application was run.
		TimerManager.mVolumeManager.setCurrentVolume();
	}

	public VibrationManager mVibrationManager = new VibrationManager();
	
	public void startVibration()
	{
		Util.print("TimerService.startVibration");
		
		// Any running pattern is stopped first, so only one vibration runs at a time.
		mVibrationManager.stop();

		if (Settings.getVibrate(this))
			mVibrationManager.start(this, VibrationManager.TYPE_FOREVER);		
	}

	public void stopVibration()
	{			
		Util.print("TimerService.stopVibration");
				
		mVibrationManager.stop();
	}

	private class TeleListener extends PhoneStateListener
	{
		/**
		 * Ringing and off-hook mark a call as active. Idle and any other state clear the flag.
		 */
		public void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);

			switch (state)
			{
				default:		
					mInPhoneCall = false;
					Util.print("onCallStateChanged state: " + state);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Util.print("onCallStateChanged TelephonyManager.CALL_STATE_OFFHOOK");
					mInPhoneCall = true;
					break;
				case TelephonyManager.CALL_STATE_RINGING:	
					Util.print("onCallStateChanged TelephonyManager.CALL_STATE_RINGING");
					mInPhoneCall = true;
					break;
			}
		}	
	}	
	
	private void startListening()
	{		
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneListener = new TeleListener();
		mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);	

	}
	
	private void stopListening()
	{
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE unregisters the listener that startListening registered.
		mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
	}
	
	@Override
	public void OnBeepCompleted()
	{
		//Set the volume back to what it was before the application was run.
		TimerManager.mVolumeManager.setCurrentVolume();
	}

	@Override
	public void onTTSCompletion(int ttsState)
	{
		//Set the volume back to what it was before the application was run.
		TimerManager.mVolumeManager.setCurrentVolume();
	}
}
