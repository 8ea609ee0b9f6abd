/*
 * Static wrappers over one private SharedPreferences file, fetched from the application on every
 * call. Getters return the given default when a key is absent, and each save or delete commits
 * before returning.
 */
package com.belvilor.android.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvilor.android.framework.Application;

/**
 * One shared preferences file for the whole app; keys are stored as given.
 */
public class PrefsUtil {

	private static final String NAME = "waqu_prefs";

	private static SharedPreferences prefs() {
		return Application.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getStringPrefs(String key, String def) {
		return prefs().getString(key, def);
	}

	public static boolean getBooleanPrefs(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	/**
	 * A key stored with another type, for example written by saveIntPrefs and then read here,
	 * makes the SharedPreferences getter throw ClassCastException.
	 */
	public static long getLongPrefs(String key, long def) {
		return prefs().getLong(key, def);
	}

	public static int getIntPrefs(String key, int def) {
		return prefs().getInt(key, def);
	}

	public static void saveStringPrefs(String key, String value) {
		// commit() writes synchronously on the calling thread, so a call from the main thread
		// waits for the disk.
		prefs().edit().putString(key, value).commit();
	}

	public static void saveBooleanPrefs(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	public static void saveLongPrefs(String key, long value) {
		prefs().edit().putLong(key, value).commit();
	}

	public static void saveIntPrefs(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public static void delete(String key) {
		prefs().edit().remove(key).commit();
	}
}
