package com.garberia.speakinglibrary;

/**
 * Receives the end of a TTSManager play or playToFile run, on success or error.
 */
public interface OnTTSCompleteListener
{
	/**
	 * Called when the TTS object has completed speaking all its content
	 * 
	 * @param status The completion status. If TTS object failed, the status
	 *            will be <code>TextToSpeech#ERROR</code>.
	 */
	public void onTTSCompletion(int status);
}
