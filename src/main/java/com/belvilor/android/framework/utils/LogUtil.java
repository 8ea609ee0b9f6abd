package com.belvilor.android.framework.utils;

import android.util.Log;

/**
 * Logs only when the tag is loggable (e.g. "adb shell setprop log.tag.waqu DEBUG").
 */
public class LogUtil {

	/**
	 * isLoggable rejects tags longer than 23 characters on older platforms.
	 */
	private static final String TAG = "waqu";

	private static boolean enabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static void d(String msg) {
		if (enabled()) {
			// String.valueOf logs a null message as "null" rather than throwing.
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void i(String msg) {
		if (enabled()) {
			Log.i(TAG, String.valueOf(msg));
		}
	}

	public static void e(Throwable t) {
		if (enabled()) {
			Log.e(TAG, String.valueOf(t), t);
		}
	}
}
