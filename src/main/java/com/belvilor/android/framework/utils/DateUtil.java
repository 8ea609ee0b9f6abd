package com.belvilor.android.framework.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * Today as yyyyMMdd: a number that grows day by day and fits in an int.
	 */
	public static String getYearConcatDay() {
		// Uses the default time zone, so "today" is the local day.
		return formatDate(System.currentTimeMillis(), "yyyyMMdd");
	}

	public static String formatDate(long millis, String pattern) {
		// A new formatter per call, as SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}
}
