package com.garberia.speakinglibrary;

import android.content.Context;
import android.os.Vibrator;

public class VibrationManager {

	
	public static final int TYPE_FOREVER = 0;
	public static final int TYPE_ONE_LONG = 1;
	public static final int TYPE_THREE_SHORT = 2;
	public static final int TYPE_ONE_SHORT = 3;
	
	/**
	 * Patterns alternate off and on times in milliseconds, beginning with an off delay.
	 */
	private static final long[] mForeverPattern = {      
	      1000, 1000  // OFF FOR 1 SECOND, ON FOR 1 SECOND
	}; 
	
	private static final long[] mOneLongPattern = {
		0,  // START IMMEDIATELY
		1000 // ON FOR 1 SECOND
	};
	
	private static final long[] mOneShortPattern = {
		0,  // START IMMEDIATELY
		200 // ON FOR 0.2 SECONDS
	};
	
	private static final long[] mThreeShortPattern = {
		0,  // START IMMEDIATELY
		300, // ON FOR 0.3 SECONDS
		200, // OFF FOR 0.2 SECONDS
		300, // ON FOR 0.3 SECONDS
		200, // OFF FOR 0.2 SECONDS
		300 // ON FOR 0.3 SECONDS
	};
	
	Vibrator vibrator = null;
	
	/**
	 * An unknown type cancels any running vibration and starts nothing.
	 */
	public void start(Context context, int type) {
		stop();
		
		vibrator =(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		if(type == TYPE_FOREVER) {
			// Repeat index 0 loops the whole pattern until stop(). The other patterns pass -1 and
			// play once.
			vibrator.vibrate(mForeverPattern, 0);
		}
		else if(type == TYPE_ONE_LONG) {
			vibrator.vibrate(mOneLongPattern, -1);
		}
		else if(type == TYPE_THREE_SHORT) {
			vibrator.vibrate(mThreeShortPattern, -1);
		}
		else if(type == TYPE_ONE_SHORT) {
			vibrator.vibrate(mOneShortPattern, -1);		
		}
	}
	
	public void stop() {
		if(vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}
	
}
