package com.garberia.speakinglibrary;

/**
 * TTSManager calls this before any text is queued, also on failure.
 */
public interface OnTTSInitListener
{
	/**
	 * Called to signal the completion of the TextToSpeech engine
	 * initialization.
	 * 
	 * @param success
	 *            true if the engine was initialized successfully.
	 */
	public void onTTSInit(boolean success);
}
