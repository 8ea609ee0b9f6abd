/*
 * Translates three WifiManager broadcast actions into calls on one EventHandler: network state
 * change, scan results ready and Wi-Fi state change; other actions, and broadcasts arriving while
 * no handler is set, are ignored.
 */
package com.belvilor.android.framework.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Passes the Wi-Fi broadcasts it is registered for to its EventHandler (on the main thread, where
 * receivers run).
 */
public class WFBroadcastReceiver extends BroadcastReceiver {

	public interface EventHandler {
		void handleConnectChange();

		void scanResultsAvailable();

		void wifiStatusNotification();
	}

	/**
	 * Can be replaced at any time; setting null stops all callbacks.
	 */
	private EventHandler mEventHandler;

	public void setEventHandler(EventHandler handler) {
		mEventHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mEventHandler == null) {
			return;
		}
		String action = intent.getAction();
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			mEventHandler.handleConnectChange();
		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
			mEventHandler.scanResultsAvailable();
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			mEventHandler.wifiStatusNotification();
		}
	}
}
