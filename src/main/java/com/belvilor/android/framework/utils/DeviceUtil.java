/*
 * Resolves a device id once per process and keeps it in a static field: the Wi-Fi MAC when it can
 * be read, else ANDROID_ID, else the NO_MAC string itself.
 */
package com.belvilor.android.framework.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.belvilor.android.framework.Application;

public class DeviceUtil {

	private static final String NO_MAC = "02:00:00:00:00:00";

	private static String macAddress;

	/**
	 * The Wi-Fi MAC as a stable device id, or ANDROID_ID where the MAC is hidden; never null.
	 */
	public static synchronized String getMacAddress() {
		// The method is synchronized, so concurrent first calls compute the id only once, and
		// every later call returns the cached value.
		if (macAddress == null) {
			Context ctx = Application.getInstance();
			String mac = null;
			try {
				WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wm == null ? null : wm.getConnectionInfo();
				mac = info == null ? null : info.getMacAddress();
			} catch (Exception e) {
				LogUtil.e(e);
			}
			if (StringUtil.isNull(mac) || NO_MAC.equals(mac)) {
				mac = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			// NO_MAC as the last fallback keeps the cached value non-null, so the lookup never
			// runs twice.
			macAddress = StringUtil.isNull(mac) ? NO_MAC : mac;
		}
		return macAddress;
	}
}
