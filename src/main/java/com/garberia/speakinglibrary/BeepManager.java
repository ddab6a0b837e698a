/*
 * Builds a 1000 Hz sine tone as 16-bit mono PCM at 22050 Hz and plays it through a static
 * AudioTrack. It plays either one one-second beep or three 0.3-second beeps, each followed by 0.2
 * seconds of silence. Both buffers are filled once in the constructor and reused by every start.
 * start frees the previous track, builds a new one on the chosen stream and posts a callback that
 * notifies the listener five seconds later; stop and release cancel that callback.
 */
package com.garberia.speakinglibrary;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

public class BeepManager
{
	private int mType = TYPE_LONG;
	private int mStreamType = AudioManager.STREAM_MUSIC;
	
	public static final int TYPE_LONG = 0;
	public static final int TYPE_THREE_SHORT = 1;
	
	private static final int COMPLETED_DELAY = 5;
	
	private OnBeepCompletedListener mListener = null;
	
	private final int mSampleRate = 22050;
	private final double mFreqOfTone = 1000;
	private final float mBeepDurationOne = 1.0f;
	private final float mMuteDurationOne = 0.0f;
	private final float mDurationOne = mBeepDurationOne + mMuteDurationOne;
	
	private final int mNumSamplesOne = (int)(mSampleRate * mBeepDurationOne);
	private final byte mGeneratedSndOne[] = new byte[2 * mNumSamplesOne];
	private final int mNumLoopsOne = 0;
	
	private final float mBeepDurationThree = 0.3f;
	private final float mMuteDurationThree = 0.2f;
	private final float mDurationThree = mBeepDurationThree + mMuteDurationThree;
	
	/**
	 * 22050 * 0.5 gives 11025 samples per beep-plus-gap period, so this buffer holds 22050 bytes.
	 */
	private final int mNumSamplesThree = (int)(mSampleRate * mDurationThree);
	private final byte mGeneratedSndThree[] = new byte[2 * mNumSamplesThree];
	/**
	 * Two loops after the first pass give three beeps in all.
	 */
	private final int mNumLoopsThree = 2;
	
	private AudioTrack mAudioTrack = null;
	
	private final Handler mHandler = new Handler();
	/**
	 * It is created with no Looper argument, so the completion runnable runs on the thread that
	 * constructed this object, and that thread must have a Looper.
	 */
	private final Handler mCompletedHandler = new Handler();
	private final Runnable mCompletedRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (mListener != null)
			{
				mListener.OnBeepCompleted();
			}
		}
	};
	
	private int mTimesCompleted = 0;
	
	public BeepManager(OnBeepCompletedListener listener, int streamType)
	{
		this.mListener = listener;
		this.mStreamType = streamType;
		
		genToneThree();
		genToneOne();
	}
	
	/**
	 * generate a sine wave
	 */
	private void genToneOne()
	{
		int idx = 0;
		int numBeepSamples = (int)(mSampleRate * mBeepDurationOne);
		
		for (int i = 0; i < numBeepSamples; ++i)
		{
			// The divisor is the number of samples per cycle, 22050 / 1000 = 22.05, so the phase
			// advances by 1000 cycles per second of samples.
			double sample = Math.sin(2.0f * Math.PI * i
					/ (mSampleRate / mFreqOfTone));
			
			// scale to maximum amplitude
			short val = (short)((sample * Short.MAX_VALUE));
			
			// in 16 bit wav PCM, first byte is the low order byte
			mGeneratedSndOne[idx++] = (byte)(val & 0x00ff);
			mGeneratedSndOne[idx++] = (byte)((val & 0xff00) >>> 8);
		}
	}
	
	/**
	 * generate a short beep followed by silence, looped when played
	 */
	private void genToneThree()
	{
		int idx = 0;
		int numBeepSamples = (int)(mSampleRate * mBeepDurationThree);
		
		// Only the first 6615 samples (0.3 s) are written here; the rest of the 11025-sample
		// buffer stays zero, and that zero tail plays as the 0.2 s gap.
		for (int i = 0; i < numBeepSamples; ++i)
		{
			double sample = Math.sin(2.0f * Math.PI * i
					/ (mSampleRate / mFreqOfTone));
			
			// scale to maximum amplitude
			short val = (short)((sample * Short.MAX_VALUE));
			
			// in 16 bit wav PCM, first byte is the low order byte
			mGeneratedSndThree[idx++] = (byte)(val & 0x00ff);
			mGeneratedSndThree[idx++] = (byte)((val & 0xff00) >>> 8);
		}
	}
	
	private void playSoundOne()
	{
		mAudioTrack = new AudioTrack(mStreamType, mSampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, (int)(2 * mSampleRate
						* mDurationOne), AudioTrack.MODE_STATIC);
		
		mAudioTrack.write(mGeneratedSndOne, 0, mGeneratedSndOne.length);
		// The loop end is given in frames, and one frame here is one 2-byte sample, so 22050
		// covers the whole buffer; zero loops plays it once.
		mAudioTrack.setLoopPoints(0, mNumSamplesOne, mNumLoopsOne);
		mAudioTrack.play();
	}
	
	private void playSoundThree()
	{
		mAudioTrack = new AudioTrack(mStreamType, mSampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, (int)(2 * mSampleRate
						* mDurationThree), AudioTrack.MODE_STATIC);
		
		mAudioTrack.write(mGeneratedSndThree, 0, mGeneratedSndThree.length);
		mAudioTrack.setLoopPoints(0, mNumSamplesThree, mNumLoopsThree);
		mAudioTrack.play();
	}
	
	public void start(int type, int stream)
	{
		// The track of an earlier start is stopped and freed before a new one takes its place.
		release();
		mType = type;
		mTimesCompleted = 0;
		mStreamType = stream;
		
		if (type == TYPE_LONG)
		{
			playSoundOne();
		}
		else
		{
			playSoundThree();
		}
		mCompletedHandler.removeCallbacks(mCompletedRunnable);
		// The notice comes after a fixed 5000 ms, not when the track ends; the longer sound lasts
		// 3 * 0.5 = 1.5 s.
		mCompletedHandler.postDelayed(mCompletedRunnable, COMPLETED_DELAY * 1000);
	}
	
	public void stop()
	{
		mCompletedHandler.removeCallbacks(mCompletedRunnable);
		if (mAudioTrack != null)
		{
			mAudioTrack.stop();	
		}	
	}
	
	public void release()
	{
		stop();
		
		if (mAudioTrack != null)
		{
			mAudioTrack.release();
		}
	}
}
