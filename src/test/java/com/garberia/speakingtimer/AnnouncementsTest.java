/*
 * Checks the spoken texts built from the announcement files: the date template chosen for each
 * locale, and the time-left sentence for each announcement type in English and Swedish.
 * XMLFileReader keeps the language and short template of the last file it read. Its getters are
 * therefore asserted right after the AnnouncementsManager call that loaded that file.
 */
package com.garberia.speakingtimer;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.garberia.speakinglibrary.XMLFileReader;

/**
 * The announcement files as AnnouncementsManager and XMLFileReader read them.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private static final Locale SWEDISH = new Locale("sv", "SE");

	@Test
	public void dateTemplatesComeFromTheLocalesFile() {
		assertEquals("EEEE d MMMM", AnnouncementsManager.getDateTemplate(app, SWEDISH));
		assertEquals("d MMMM", XMLFileReader.getDateTemplateShort());
		assertEquals("sv_SE", XMLFileReader.getLanguage());
		assertEquals("EEEE d MMMM", AnnouncementsManager.getDateTemplate(app, Locale.UK));
		assertEquals("en_GB", XMLFileReader.getLanguage());
		assertEquals("EEEE, MMMM d", AnnouncementsManager.getDateTemplate(app, Locale.US));
		// For Germany the result matches en_US, and the language check that follows confirms the
		// en_US file was the one read.
		assertEquals("EEEE, MMMM d", AnnouncementsManager.getDateTemplate(app, Locale.GERMANY));
		assertEquals("en_US", XMLFileReader.getLanguage());
	}

	@Test
	public void timeLeftStartsWithTheTypesTextAndUsesSingulars() {
		assertEquals("Walking, time left: 5 minutes",
				AnnouncementsManager.getTimeLeft(app, AnnouncementsManager.TYPE_WALKING, 0, 5, 0, Locale.US).trim());
		// Not trimmed: with hours only, the Swedish text keeps a trailing space, and 2 takes the
		// plural "timmar".
		assertEquals("Löpning, tid kvar: 2 timmar ",
				AnnouncementsManager.getTimeLeft(app, AnnouncementsManager.TYPE_RUNNING, 2, 0, 0, SWEDISH));
		assertEquals("Driving, time left: 30 seconds",
				AnnouncementsManager.getTimeLeft(app, AnnouncementsManager.TYPE_DRIVING, 0, 0, 30, Locale.US));
		// With every unit at 1, all three take their singular forms.
		assertEquals("Time left: 1 hour 1 minute 1 second",
				AnnouncementsManager.getTimeLeft(app, AnnouncementsManager.TYPE_TIME, 1, 1, 1, Locale.US));
	}
}
