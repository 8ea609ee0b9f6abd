/*
 * Lets a sender find receivers' hotspots, join one as an open network and work out the receiver's
 * address: start a scan, filter the results by the SSID prefix, connect, then derive the gateway
 * from the device's own IP in WifiInfo.
 */
package com.belvilor.android.framework.transport;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper of WifiManager for finding and joining a receiver's hotspot.
 */
public class WFManager {

	/**
	 * Must match the prefix that receivers put in TransportConstants.SSID, or no hotspot passes
	 * the filter.
	 */
	private static final String SSID_PREFIX = "waqu-hot-ap-";

	private WifiManager mWifiManager;

	public WFManager(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void setWifiEnabled(boolean enabled) {
		mWifiManager.setWifiEnabled(enabled);
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	/**
	 * Scan results of receivers' hotspots only.
	 */
	public List<ScanResult> scanEffectiveWifi() {
		List<ScanResult> results = mWifiManager.getScanResults();
		List<ScanResult> effective = new ArrayList<ScanResult>();
		if (results != null) {
			for (ScanResult result : results) {
				if (result.SSID != null && result.SSID.startsWith(SSID_PREFIX)) {
					effective.add(result);
				}
			}
		}
		return effective;
	}

	public WifiInfo getConnectionInfo() {
		return mWifiManager.getConnectionInfo();
	}

	/**
	 * The little-endian address with its last octet set to 1, e.g. 192.168.43.1: the hotspot owner.
	 */
	public String intIpToGateway(int ip) {
		// The first octet sits in the low byte; e.g. 0x642BA8C0 gives 0xC0=192, 0xA8=168, 0x2B=43
		// and then ".1", so 192.168.43.1.
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + ".1";
	}

	/**
	 * Joins the open network with this SSID, replacing any saved configuration of it.
	 */
	public void connectWifi(String ssid) {
		removeNetwork(ssid);
		WifiConfiguration config = new WifiConfiguration();
		// Saved configurations hold SSIDs in double quotes, so the plain name is wrapped;
		// removeNetwork compares in the same quoted form.
		config.SSID = "\"" + ssid + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		int networkId = mWifiManager.addNetwork(config);
		// addNetwork returns -1 when the configuration is rejected, and then nothing is enabled;
		// passing true to enableNetwork disables the other networks so the device switches to this
		// one.
		if (networkId != -1) {
			mWifiManager.enableNetwork(networkId, true);
		}
	}

	public void removeNetwork(String ssid) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null) {
			String quoted = "\"" + ssid + "\"";
			for (WifiConfiguration config : configs) {
				if (quoted.equals(config.SSID)) {
					mWifiManager.removeNetwork(config.networkId);
				}
			}
			// Persists the removals; called even when no saved entry matched.
			mWifiManager.saveConfiguration();
		}
	}
}
