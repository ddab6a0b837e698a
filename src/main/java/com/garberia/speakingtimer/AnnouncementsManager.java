/*
 * Builds spoken countdown phrases from the announcement table loaded by XMLFileReader. Every
 * public call first picks a resource by locale and forces a fresh parse, then reads from the
 * static table.
 */
package com.garberia.speakingtimer;

import android.content.Context;

import com.garberia.speakinglibrary.XMLFileReader;

import java.util.Locale;

public class AnnouncementsManager {

	public static final int TYPE_TIME = 0;
	public static final int TYPE_WALKING = 1;
	public static final int TYPE_RUNNING = 2;
	public static final int TYPE_DRIVING = 3;
	
	private static void readXMLFile(Context context, Locale loc) {
		
		// US English is used for any locale other than Locale.UK and sv_SE.
		int resId = R.xml.announcements_us;
		
		if(loc.equals(Locale.UK)) {
			resId = R.xml.announcements_uk;			
		}
		else if(loc.equals(new Locale("sv", "SE"))) {
			resId = R.xml.announcements_sv; 
		}
	
    	// Resetting forces a new parse on every call, so a change of locale takes effect at once.
    	XMLFileReader.resetInit();
 		XMLFileReader.readXMLFile(context, resId);
	}
	
	public static final String getDateTemplate(Context context, Locale loc) {
		readXMLFile(context, loc);
		return XMLFileReader.getDateTemplate();
	}
	
	public static String getTimeLeft(Context context, int type, int hours, int min, int sec, Locale loc) {
		
		readXMLFile(context, loc);

		Util.print("AnnouncementManager getTimeLeft hours:" + hours + " min:" + min + " sec:" + sec);
		
		String announce = null;

		switch(type) {
		case TYPE_RUNNING:
			announce = XMLFileReader.getAnnouncementsMap().get("running");		
			break;
		
		case TYPE_WALKING:
			announce = XMLFileReader.getAnnouncementsMap().get("walking");	
			break;
			
		case TYPE_DRIVING:
			announce = XMLFileReader.getAnnouncementsMap().get("driving");
			break;
			
		case TYPE_TIME:
			announce = XMLFileReader.getAnnouncementsMap().get("timeLeftStart");
			break;
			
			
		default:
			break;
		}
		
		if(hours > 0) {
			if(hours == 1) {
				announce += XMLFileReader.getAnnouncementsMap().get("timeLeftH");
			}
			else {
				announce += XMLFileReader.getAnnouncementsMap().get("timeLeftHH");
			}
			announce += " ";
			// Each part is appended and formatted right away, so its placeholder takes that unit's
			// number. E.g. hours 2, min 0, sec 5 gives the start phrase, then the plural-hours
			// text formatted with 2 and a space, then the plural-seconds text formatted with 5.
			announce = String.format(announce, hours);
		}

		if(min > 0) {
			if(min == 1) {
				announce += XMLFileReader.getAnnouncementsMap().get("timeLeftM");
			}
			else {
				announce += XMLFileReader.getAnnouncementsMap().get("timeLeftMM");
			}
			announce += " ";
			announce = String.format(announce, min);
		}
		
		if(sec > 0) {
			if(sec == 1) {
				announce += XMLFileReader.getAnnouncementsMap().get("timeLeftS");
			}
			else {
				announce += XMLFileReader.getAnnouncementsMap().get("timeLeftSS");
			}
			// Seconds get no trailing space. When no value is above zero, only the start phrase
			// for the type is returned.
			announce = String.format(announce, sec);
		}
		
		Util.print("AnnouncementManager getTimeLeft: "+ announce);
		return announce;
	}
}
