/*
 * Parses an announcements XML resource into static, process-wide state: a language, date templates
 * and a key-to-text table. readXMLFile parses only while the init flag is clear, so a caller that
 * wants a different resource must call resetInit first. The getters return whatever the last parse
 * left, and getAnnouncementsMap hands out the live table itself.
 */
package com.garberia.speakinglibrary;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLFileReader {

	private static final String ANNOUNCEMENTS_TAG = "Announcements";
	
	private static final String AUDIO_TAG = "AudioAnnouncements";
	private static final String ITEM_TAG = "Item";
	
	public static String lang;
	
	private static String dateTemplate;
	private static String dateTemplateShort;
	private static Hashtable<String, String> announcementsMap = new Hashtable<String, String>();
	
	private static boolean init = false;
	
	public static void resetInit() {
		init = false;
	}
	
	public static String getLanguage() {
		return lang;
	}
	
	public static String getDateTemplate() {
		return dateTemplate;
	}
	
	public static String getDateTemplateShort() {
		return dateTemplateShort;
	}
	
	public static Hashtable<String, String> getAnnouncementsMap() {
		return announcementsMap;
	}	
	
	public static void readXMLFile(Context context, int resId) {
		
		if(init == false) {
			// The flag is set before parsing, so after a caught exception it stays set, and later
			// calls return without parsing until resetInit.
			init = true;
			
			XmlResourceParser xmlParser = null;
			// Clearing keeps keys from an earlier resource from surviving into this one.
			announcementsMap.clear();
			
			try {
				xmlParser = context.getResources().getXml(resId);
				
				if(xmlParser == null) {
					init = false;
					return;
				}
				
				int event;
		
				event = xmlParser.getEventType();
				
				String tag;
	
				while(event != XmlPullParser.END_DOCUMENT) {
					if(event == XmlPullParser.START_TAG) {
						tag = xmlParser.getName();
						if(tag.compareTo(ITEM_TAG) == 0) {
				
							int index;
							String item = null;
							String text = null;
				
							index = 0;
							// The key is the first attribute, whatever its name. nextText reads
							// the element's text, and a repeated key keeps the later text.
							item = xmlParser.getAttributeValue(index);
							text = xmlParser.nextText();
							
							announcementsMap.put(item, text);
		
						}
						else if(tag.compareTo(AUDIO_TAG) == 0) {
							lang = xmlParser.getAttributeValue(0);
							dateTemplate = xmlParser.getAttributeValue(2);
							// The short date template attribute is optional
							try {
								// Attribute positions matter, not names: 0 is the language and 2
								// the date template. A missing fourth attribute is caught and
								// leaves the short template null.
								dateTemplateShort = xmlParser.getAttributeValue(3);
							}
							catch (IndexOutOfBoundsException e) {
								dateTemplateShort = null;
							}
						}
					}
					event = xmlParser.next();
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if(xmlParser != null) {
				xmlParser.close();
			}
		}
	}
}
