// Stand-in for the agent SDK's calendar helpers.
package com.zenrano.xcommon.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CCalendarUtils
{
	/** A timestamp made only of characters that are safe in a file name. */
	public static String calendarToStringForFileName(Calendar calendar)
	{
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(calendar.getTime());
	}
}
