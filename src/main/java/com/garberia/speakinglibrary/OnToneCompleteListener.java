package com.garberia.speakinglibrary;

/**
 * Implementers are notified once a tone has finished playing.
 */
public interface OnToneCompleteListener
{
	/**
	 * Called when the tone has completed playing
	 */
	public void onToneCompletion();
}
