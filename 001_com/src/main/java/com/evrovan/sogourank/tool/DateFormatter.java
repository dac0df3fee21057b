/*
 * Converts access-log style timestamps such as 10/Oct/2000:13:55:36 into epoch milliseconds, and
 * formats milliseconds back into a compact string. Both directions use the JVM default time zone.
 * A parse failure yields 0.
 */
package com.evrovan.sogourank.tool;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateFormatter {

	static DateFormat df;

	static {
		df = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss", Locale.US);
	}

	public static long parse(String line) {
		try {
			df.parse(line);
		} catch (ParseException e) {
			return 0;
		}
		// The result is read from the formatter's shared calendar, which holds the fields of the
		// last parse, instead of from the returned Date.
		Calendar c = df.getCalendar();
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
	
	public static String formatTime(long timestamp) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timestamp);
		// Produces the pattern yyyyMMdd,HH:mm:ss,SSS. The month is 0-based in Calendar, hence the
		// +1.
		String strTime = String.format("%04d"+"%02d"+"%02d,"+"%02d:%02d:%02d,"+"%03d", c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH), 
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
		return strTime;
	}

}
