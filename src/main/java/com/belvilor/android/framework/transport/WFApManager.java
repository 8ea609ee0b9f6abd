/*
 * Turns on a password-less hotspot with the given SSID after switching client Wi-Fi off, and turns
 * it off again; both go through reflection on the same hidden WifiManager method.
 */
package com.belvilor.android.framework.transport;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.belvilor.android.framework.utils.LogUtil;

import java.lang.reflect.Method;

/**
 * Opens and closes an open Wi-Fi hotspot through the hidden WifiManager.setWifiApEnabled; where
 * that method is missing or refused, nothing happens.
 */
public class WFApManager {

	private WifiManager mWifiManager;

	public WFApManager(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void openWifiAp(String ssid) {
		mWifiManager.setWifiEnabled(false);
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		// KeyMgmt.NONE makes the hotspot open; the SSID is used as given, without the quotes that
		// a client configuration takes.
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		setWifiApEnabled(config, true);
	}

	public void closeWifiAp() {
		setWifiApEnabled(null, false);
	}

	private void setWifiApEnabled(WifiConfiguration config, boolean enabled) {
		try {
			// Looked up on every call; a missing method or a refused invocation throws and is only
			// logged.
			Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method.invoke(mWifiManager, config, enabled);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
