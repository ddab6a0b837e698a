/*
 * Sets an audio stream's volume to a percentage of its maximum and later restores the level that
 * was current just before. mIsInitiated marks that a restore is pending.
 */
package com.garberia.speakinglibrary;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.widget.Toast;

public class VolumeManager {

	public static final int USE_SYSTEM_VOLUME = -1;
	
	private Context mContext;
	private int mCurrentValue;
	private boolean mIsInitiated;
	private int mAudioStream;
	private String mTest;
	
	Handler mHandler;
	
	public VolumeManager(Context context, int stream) {
		mContext = context;
		mAudioStream = stream;
		mIsInitiated = false;
		
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		mCurrentValue = am.getStreamVolume(mAudioStream);
		
		mHandler = new Handler();
		
	}
	
	public void setVolume(int stream, float percentage) {
		mAudioStream = stream;
		mIsInitiated = true;
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		
		int maxValue = am.getStreamMaxVolume(mAudioStream);
		mCurrentValue = am.getStreamVolume(mAudioStream);
		
		// The percentage runs from 0 to 100 and the result is truncated, e.g. max 15 at 50 gives
		// 7. Any positive percentage gives at least 1.
		int value =(int) (maxValue * ((double) percentage / 100));
		if(value < 1) {
			value = 1;
		}
		
		if(percentage > 0) {
			am.setStreamVolume(mAudioStream , value, 0);
		}		
		else {
			// A zero or negative percentage leaves the volume untouched and cancels the pending
			// restore.
			mIsInitiated = false;
		}
	}
	 
	public void setCurrentVolume() {
		if(mIsInitiated == true) {
			
			AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			// Restores the level saved by the latest setVolume, at most once for each setVolume.
			am.setStreamVolume(mAudioStream, mCurrentValue, 0);
			am.getStreamMaxVolume(mAudioStream);
		    
		    mIsInitiated = false;
		}	
	}
	
	private final Runnable runnable = new Runnable() {
        public void run() {  
           Toast.makeText(mContext.getApplicationContext(), mTest, Toast.LENGTH_LONG).show();
        }
    };
    
}
