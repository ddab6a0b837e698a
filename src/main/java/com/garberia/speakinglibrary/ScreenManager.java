/*
 * Keeps the display on and the keyguard dismissed while started, using a bright-screen wake lock
 * and a keyguard lock obtained from the stored context. startKeepScreenOn and stopKeepScreenOn
 * pair up. Each acquire or disable first undoes the previous one, so repeated starts hold only one
 * lock of each kind.
 */
package com.garberia.speakinglibrary;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

public class ScreenManager
{
	private Context mContext;
	private KeyguardLock mKeyguardLock;
	private WakeLock mWakeLock;
	
	public ScreenManager(Context context)
	{
		mContext = context;
	}
	
	public void startKeepScreenOn()
	{
		acquireWakelock();
		disableKeyguard();
	}
	
	public void stopKeepScreenOn()
	{
		releaseWakelock();
		reenableKeyguard();
	}
	
	@SuppressWarnings("deprecation")
	private void reenableKeyguard()
	{
		if (mKeyguardLock != null)
		{
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void disableKeyguard()
	{
		reenableKeyguard();
		KeyguardManager manager = (KeyguardManager)mContext.getSystemService(
				Context.KEYGUARD_SERVICE);
		
		mKeyguardLock = manager.newKeyguardLock("ScreenManager");
		mKeyguardLock.disableKeyguard();
	}
	
	@SuppressWarnings("deprecation")
	private void acquireWakelock()
	{
		releaseWakelock();
		PowerManager pm = (PowerManager)mContext.getSystemService(
				Context.POWER_SERVICE);
		// ON_AFTER_RELEASE keeps the screen on for a short while after release instead of turning
		// it off at once.
		mWakeLock = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, "ScreenManager");
		mWakeLock.acquire();
	}
	
	private void releaseWakelock()
	{
		// Only a held lock is released and cleared; otherwise the reference is kept.
		if (mWakeLock != null && mWakeLock.isHeld())
		{
			mWakeLock.release();
			mWakeLock = null;
		}
	}
}
