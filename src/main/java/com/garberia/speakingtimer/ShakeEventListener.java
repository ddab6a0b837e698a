/*
 * Turns raw accelerometer readings into a single onShake call each time three strong movements
 * arrive within one second of the first of them. onSensorChanged keeps the movement count and the
 * time the current window opened. The receiver set through setOnShakeListener may be absent, in
 * which case shakes are counted but not reported.
 */
package com.garberia.speakingtimer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener that reports a shake: several readings moving well past gravity within a
 * short time. A device lying still reads about gravity alone and never counts.
 */
public class ShakeEventListener implements SensorEventListener {

	/**
	 * Acceleration beyond gravity, in m/s^2, that counts as a movement.
	 */
	private static final float MIN_FORCE = 10.0f;

	/**
	 * Movements needed before a shake is reported.
	 */
	private static final int MIN_MOVEMENTS = 3;

	/**
	 * All movements of one shake must fall within this time, in milliseconds.
	 */
	private static final long MAX_SHAKE_DURATION = 1000;

	private OnShakeListener mShakeListener;
	private long mFirstMovementTime = 0;
	private int mMovements = 0;

	public interface OnShakeListener {
		public void onShake();
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Takes the length of the acceleration vector minus gravity, as an absolute value, so both
		// a jolt and near free fall count. For example, values (25, 0, 20) give about 32.0 − 9.81
		// ≈ 22.2, which is above MIN_FORCE, while (0, 0, 9.81) gives 0.
		double force = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);

		if (force > MIN_FORCE) {
			long now = System.currentTimeMillis();
			// A movement after the window has passed starts a new shake.
			if (mMovements == 0 || now - mFirstMovementTime > MAX_SHAKE_DURATION) {
				mFirstMovementTime = now;
				mMovements = 0;
			}
			mMovements++;

			// The count goes back to zero after each report, so a fourth movement in the same
			// burst opens a new window and is counted as one.
			if (mMovements >= MIN_MOVEMENTS) {
				mMovements = 0;
				if (mShakeListener != null) {
					mShakeListener.onShake();
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
