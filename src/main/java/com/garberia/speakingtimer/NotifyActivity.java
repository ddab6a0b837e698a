/*
 * Shows an alert window that turns the screen on, keeps it lit and lifts the keyguard while open,
 * and dismisses it through close. Dismissal comes from the stop button, an optional auto-dismiss
 * delay, an optional shake, several hardware keys, loss of window focus or onStop. close
 * broadcasts TimerService.ACTION_NOTIFY_STOPPED and finishes, and onDestroy then gives back the
 * wake lock and keyguard and drops any pending auto-dismiss. The accelerometer listener is
 * registered only between onResume and onPause.
 */
package com.garberia.speakingtimer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class NotifyActivity extends Activity {
	
	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private Button mStopButton;
	private ShakeEventListener mSensorListener;
	private SensorManager mSensorManager;
	private Handler mStopHandler = new Handler();
	private boolean mSensorAvailable = false;
	
    private View.OnClickListener buttonListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		Util.print("NotifyActivity.onClick stopped");
    		close();    		
    	} 
    };
    
	private Runnable mStopRunnable = new Runnable()
	{
	    @Override 
	    public void run()
	    {
	    	close();
	    }
	};    
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	Util.print("NotifyActivity.onCreate");
    	requestWindowFeature(Window.FEATURE_LEFT_ICON);
    	setContentView(R.layout.notify);
      	
    	getWindow().setFeatureDrawableResource(
    	        Window.FEATURE_LEFT_ICON, R.drawable.ic_popup_reminder);
    	
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
            		         WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

    	mStopButton = (Button) findViewById(R.id.stop_button);
    	mStopButton.setOnClickListener(buttonListener);
    	
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
   		// ACQUIRE_CAUSES_WAKEUP turns the screen on at once, and ON_AFTER_RELEASE keeps it lit a
   		// little longer after the release in onDestroy.
   		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Turn screen on"); 
    	mWakeLock.acquire();
    	
    	KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    	mKeyguardLock = km.newKeyguardLock("Speaking Timer");
    	// The keyguard stays disabled until onDestroy calls reenableKeyguard.
    	mKeyguardLock.disableKeyguard();
    	
    	int autoStop = Settings.getAutoDismiss(this);
    	if(autoStop > 0) {
    		// The setting is in seconds, e.g. 30 posts close after 30000 ms. Zero or less turns
    		// auto-dismiss off.
    		mStopHandler.postDelayed(mStopRunnable, autoStop * 1000);
    	}
    	
    	mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    	mSensorListener = new ShakeEventListener();
    	
    	// The OnShakeListener is set only when the setting is on, while the sensor listener is
    	// registered in onResume either way.
    	if(Settings.getUseShakeDetection(this)) {
    	mSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
    		
    		public void onShake() {
    			close();
    		}
    	});
    	}
	}
	
    @Override
    protected void onResume() {
    	
    	Util.print("NotifyActivity.onResume");
    	super.onResume();
    	mSensorAvailable = mSensorManager.registerListener(mSensorListener, 
    			mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI
                );
    } 
    
    @Override
    protected void onPause() {
    	
    	Util.print("NotifyActivity.onPause");
    	super.onPause();
    	// This pairs with the registration in onResume, so the accelerometer is not sampled while
    	// the activity is paused.
    	mSensorManager.unregisterListener(mSensorListener);
    }
    
    @Override
    protected void onStop() {
    	
    	Util.print("NotifyActivity.onStop");
    	super.onStop();
    	// Leaving the foreground counts as dismissal, so the alert finishes instead of staying
    	// behind other screens.
    	close();
    }  

    @Override
    protected void onDestroy() {
    	
    	Util.print("NotifyActivity.onDestroy");
    	    	
    	// Releasing here rather than in close hands back the lock and keyguard whichever path
    	// finished the activity.
    	mWakeLock.release();
    	mKeyguardLock.reenableKeyguard();
    	mStopHandler.removeCallbacks(mStopRunnable);
    	super.onDestroy();
    } 
    
    private void close() {
    	
    	Intent intent = new Intent(TimerService.ACTION_NOTIFY_STOPPED);
    	// Every call broadcasts, and several triggers can fire for one alert, e.g. a button press
    	// followed by onStop, so the stop action can arrive more than once.
    	this.sendBroadcast(intent);
    	finish();
    }
    
    @Override
    protected void onRestart() {
    	
    	Util.print("NotifyActivity.onRestart");
    	super.onRestart();
    
    }
    
    @Override
    protected void onStart() {
    	
    	Util.print("NotifyActivity.onStart");
    	super.onStart();
    
    }
    
	  @Override
	  public boolean dispatchKeyEvent(KeyEvent event) {
		  
	    int keyCode = event.getKeyCode();
	    boolean res = true;
	    
	    Util.print("NotifyActivity.dispatchKeyEvent");
	    
	    // These keys dismiss the alert and are reported as consumed without checking the event
	    // action, so both down and up events call close. Other keys get the default handling.
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	    	Util.print("NotifyActivity.dispatchKeyEvent KEYCODE_BACK");
	    	close();
	    }
	    else if(keyCode == KeyEvent.KEYCODE_MENU) {
	    	Util.print("NotifyActivity.dispatchKeyEvent KEYCODE_MENU");
	    	close();
	    }
	    else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
	    	Util.print("NotifyActivity.dispatchKeyEvent KEYCODE_SEARCH");
	    	close();
	    }
	    else if(keyCode == KeyEvent.KEYCODE_CAMERA) {
	    	Util.print("NotifyActivity.dispatchKeyEvent KEYCODE_CAMERA");
	    	close();
	    }
	    else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	    	Util.print("NotifyActivity.dispatchKeyEvent KEYCODE_SEARCH");
	    	close();
	    }
	    else {
	    	res = super.dispatchKeyEvent(event);
	    }
	    
	    return res;
	  }
	  
	  @Override
	  public void onWindowFocusChanged(boolean hasFocus) {
		  
		  super.onWindowFocusChanged(hasFocus);
		  
		  if(hasFocus) {
			Util.print("NotifyActivity.onWindowFocusChanged true");
		  }
		  else {
			Util.print("NotifyActivity.onWindowFocusChanged false");
		  	// Losing focus, e.g. to the notification shade or another window, dismisses the alert.
		  	close();
		  }  
	  }
 }
