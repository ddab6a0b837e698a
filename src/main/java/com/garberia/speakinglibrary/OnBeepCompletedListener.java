/*
 * Callback that BeepManager runs five seconds after a start unless it is cancelled.
 */
package com.garberia.speakinglibrary;

public interface OnBeepCompletedListener
{
	public void OnBeepCompleted();
}
