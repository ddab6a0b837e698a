/*
 * Launches MainActivity through the package's launcher intent and checks the main screen's
 * defaults: a ten-minute time, six announcement types, a one-minute interval and a Start button.
 * The printed lines only make the screen readable in the test output; the assertions carry the
 * checks.
 */
package com.garberia.speakingtimer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensMainScreen() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.garberia.speakingtimer");
		// setup runs the lifecycle through resume, so the buttons and spinners already show the
		// stored defaults.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		String time = text(activity, R.id.hour_button) + " / " + text(activity, R.id.minute_button) + " / "
				+ text(activity, R.id.second_button);
		Spinner type = (Spinner) activity.findViewById(R.id.type_spinner);
		Spinner interval = (Spinner) activity.findViewById(R.id.interval_spinner);
		System.out.println("Time: " + time);
		System.out.println("Announce: " + type.getSelectedItem() + " of " + items(type));
		System.out.println("Every: " + interval.getSelectedItem() + " of " + items(interval));
		System.out.println("Button: " + text(activity, R.id.positive_button) + ", " + text(activity, R.id.negative_button));

		assertEquals("00 / 10 / 00", time);
		assertEquals(6, type.getCount());
		assertEquals("1 minute", interval.getSelectedItem());
		assertEquals("Start", text(activity, R.id.positive_button));
	}

	/**
	 * Joins every spinner entry with ", " for the printout; an empty spinner gives an empty
	 * string.
	 */
	private static String items(Spinner spinner) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++)
			items.append(i == 0 ? "" : ", ").append(spinner.getItemAtPosition(i));
		return items.toString();
	}

	private static String text(MainActivity activity, int id) {
		// Casts to Button, so every id passed here must be a Button in the layout.
		return ((Button) activity.findViewById(id)).getText().toString();
	}
}
