package com.belvilor.android.framework.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;

public class CommonUtil {

	/**
	 * A null collection counts as empty, so callers need no separate null check.
	 */
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/**
	 * Shows the toast on the main thread, whichever thread calls.
	 */
	public static void showToast(final Context context, final String text, final int duration) {
		// The toast is posted even from the main thread, so it shows only after the current
		// main-thread message has finished.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}

	public static void showToast(Context context, int resId, int duration) {
		// The string is resolved on the calling thread, before the post.
		showToast(context, context.getString(resId), duration);
	}

	/**
	 * The URL's host, or null for null or unparsable input.
	 */
	public static String getUrlHost(String url) {
		// Blank input also gives null. Uri.parse does not throw, and a relative or malformed
		// string just has no host.
		if (StringUtil.isNull(url)) {
			return null;
		}
		return Uri.parse(url).getHost();
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** A mainland mobile number: 11 digits starting with 1[3-9]. */
	public static boolean isMobilePhone(String s) {
		// matches() needs the whole string to fit, so a leading +86, spaces or dashes make it
		// fail.
		return s != null && s.matches("1[3-9]\\d{9}");
	}

	/** A landline number, optionally with a 0-led area code. */
	public static boolean isTel(String s) {
		// Accepts, e.g., "010-12345678", "01012345678" and "1234567".
		return s != null && s.matches("(0\\d{2,3}-?)?[1-9]\\d{6,7}");
	}

	/** A QQ number: 5 to 11 digits, not starting with 0. */
	public static boolean isQQ(String s) {
		return s != null && s.matches("[1-9]\\d{4,10}");
	}

	/**
	 * The first non-loopback IPv4 address of the device, or null.
	 */
	public static String getIpAddress() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress a = addrs.nextElement();
					// IPv6 addresses are skipped. "First" follows the order the platform
					// enumerates interfaces in.
					if (!a.isLoopbackAddress() && a instanceof Inet4Address) {
						return a.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// Any failure here gives null, as if there were no address.
			LogUtil.e(e);
		}
		return null;
	}

	/** The score with one decimal, e.g. "8.5". */
	public static String getScore(float score) {
		// Locale.US keeps "." as the separator whatever the device locale is.
		return String.format(Locale.US, "%.1f", score);
	}

	/**
	 * Starts speech recognition with request code 1.
	 */
	public static void startVoiceRecognition(Activity activity) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		try {
			// The result comes back to onActivityResult with requestCode 1. Without a recognizer,
			// nothing happens beyond a log.
			activity.startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			LogUtil.e(e);
		}
	}
}
