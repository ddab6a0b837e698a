/*
 * Plays one tone at a time through a single MediaPlayer, from a content Uri or, when the Uri is
 * null, from a raw resource id in this app's package. play stops any earlier tone first, then
 * prepares synchronously and starts. On completion, or when setup throws, onCompletion releases
 * the player and then notifies the stored listener.
 */
package com.garberia.speakinglibrary;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class ToneManager  implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	private OnToneCompleteListener mListener;
	private MediaPlayer mp;
	
	public void play(Context context, OnToneCompleteListener listener, Uri uri, int resId, boolean loop, int streamType) {
		// Always stop playback before we fire a new one.
		stop();
	
		mListener = listener;
		mp = new MediaPlayer();
		
		if(mp == null) {
			onCompletion(mp);
		}
		else {
			mp.setOnCompletionListener(this);
			
			try {
				if(uri != null) {
					mp.setDataSource(context, uri);
				}
				else {				
					ComponentName comp = new ComponentName(context, ToneManager.class);
					String packageName = comp.getPackageName();
					Uri path = Uri.parse("android.resource://" +packageName+ "/"+ resId);
					mp.setDataSource(context, path);
				}
				mp.setLooping(loop);
				mp.setAudioStreamType(streamType);
				// prepare is synchronous and blocks the caller until the source is loaded, and
				// start has to follow it.
				mp.prepare();
				mp.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				// A failed setup still goes through onCompletion, so the listener hears that the
				// tone ended and the half-built player is released.
				onCompletion(mp);
			} catch (SecurityException e) {
				e.printStackTrace();
				onCompletion(mp);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				onCompletion(mp);
			} catch (IOException e) {
				e.printStackTrace();
				onCompletion(mp);
			}
		}		
	}
	
	public void stop() {
		try {
			if(mp != null) {
				mp.stop();
				mp.release();
				mp = null;
			}
		}
		catch (IllegalStateException e) {
			
		}
		finally {
			if(mp != null) {
				mp.release();
			}
			// Clearing mp in finally makes repeat calls do nothing, including the call at the
			// start of play.
			mp = null;
		}
	}
	
	
	@Override
	public void onPrepared(MediaPlayer mp) {

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Releasing before notifying lets the listener start a new tone from its callback without
		// that new player being stopped afterward.
		stop();
		if(mListener != null) {
			mListener.onToneCompletion();
		}
	}

}
