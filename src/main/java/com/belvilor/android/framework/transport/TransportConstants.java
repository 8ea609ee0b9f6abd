package com.belvilor.android.framework.transport;

import android.os.Build;

/**
 * The prefix must match WFManager's SSID_PREFIX, or senders will not list this hotspot.
 */
public class TransportConstants {

	/**
	 * The receiver's hotspot name; senders look for the "waqu-hot-ap-" prefix.
	 */
	public static final String SSID = "waqu-hot-ap-" + Build.MODEL;
}
