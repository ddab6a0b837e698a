/*
 * Callback pair for a timer: the hours, minutes and seconds left, or a stop.
 */
package com.garberia.speakingtimer;

public interface OnTimerExpiredListener{
		public void OnTimerExpired(int hoursLeft, int minutesLeft, int secondsLeft);
		public void OnTimerStopped();
}
