/*
 * Parses date strings into Date objects, choosing the parse pattern from the string's length, and
 * formats Dates back to strings. asDate(year, month, date) builds a zero-padded string and goes
 * through the same length dispatch.
 */
package com.evdarix.ml451.core.additions;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class Dates {

	public static Date asDate(String string) {
		//FIXME this implementation could be improved when other date formats are needed
		Date result = null;
		try {
			if (string != null) {
				int length = string.length();
				if (length == 10) {
					result = DateUtils.parseDate(string, "yyyy'-'MM'-'dd");
				} else if (length == 16) {
					result = DateUtils.parseDate(string, "yyyy'-'MM'-'dd'T'HH':'mm");
				} else if (length == 19) {
					result = DateUtils.parseDate(string, "yyyy'-'MM'-'dd'T'HH':'mm':'ss");
				} else if (length > 19) {
					result = DateUtils.parseDate(string, "yyyy'-'MM'-'dd'T'HH':'mm':'ss' 'Z");
				}
			}
		} catch (ParseException e) {
			// A string that fails its pattern is logged and null is returned.
			e.printStackTrace();
		}
		return result;
	}

	public static Date asDate(int year, int month, int date) {
		// Month 3 and day 7 become "03" and "07", so a four-digit year gives ten characters and
		// takes the first branch.
		return asDate(year + "-" + ((month < 10) ? ("0" + month) : month) + "-" + ((date < 10) ? ("0" + date) : date));
	}

	public static String toString(Date date) {
		return toString(date, "yyyy'-'MM'-'dd'T'HH':'mm':'ss' 'Z");
	}

	public static String toString(Date date, String pattern) {
		return org.apache.commons.lang3.time.DateFormatUtils.format(date, pattern);
	}
}
