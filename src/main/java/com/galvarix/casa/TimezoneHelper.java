/*
 * Builds display labels for time zones from their raw UTC offset and ID, and reports the device's
 * current zone ID. The labels come out in the order given by TimeZone.getAvailableIDs.
 */
package com.galvarix.casa;

import android.util.Log;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

public class TimezoneHelper {

	protected static final String TAG = TimezoneHelper.class.toString();

	public static LinkedHashMap<String, String> getNiceTimeZone(Locale locale) {

		// A LinkedHashMap keeps entries in the order of getAvailableIDs, so callers iterate them
		// in that order.
		LinkedHashMap<String, String> timeZoneMap = new LinkedHashMap<String, String>();
		String[] tz = TimeZone.getAvailableIDs();
		for (int i = 0; i < tz.length; i++) {
			Log.d(TAG, "index: "+i +"  - " +tz[i] );
			String id = tz[i];
			timeZoneMap.put(id, getLocalTimeZoneText(id, locale));
		}

		return timeZoneMap;
	}

	public static String getLocalTimeZoneText(String id, Locale locale) {

		TimeZone tz = TimeZone.getTimeZone(id);
		// The raw offset ignores daylight saving, so a zone gets the same label all year.
		int millis = tz.getRawOffset();
		int sec = millis / 1000;
		// Example: for an offset of -12600000 ms, sec is -12600 and hour_offset is -3. The
		// remainder is -1800, which gives 30 minutes, so the label reads (GMT-3:30).
		int hour_offset = sec / 3600;
		// minutes are shown without sign; the sign is carried by the hours
		int min_offset = Math.abs((sec % 3600) / 60);
		return String.format(locale, "(GMT%+d:%02d) %s",
				hour_offset, min_offset, id);
	}

	public static String getCurrentTimeZoneID() {
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		return tz.getID();
	}

}
