/*
 * Reports the active connection from the ConnectivityManager: whether one is up, whether it is
 * Wi-Fi, and a coarse type code that getNetMode turns into a name. The boolean checks use the
 * caller's context, while getNetType reads the application instance. setMobileDataEnabled reaches
 * a hidden platform method by reflection.
 */
package com.belvilor.android.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.belvilor.android.framework.Application;

import java.lang.reflect.Method;

public class NetworkUtil {

	public static final int TYPE_NONE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_2G = 2;
	public static final int TYPE_3G = 3;
	public static final int TYPE_4G = 4;

	/**
	 * A null context or a missing service both give null, and each caller here treats null as no
	 * connection.
	 */
	private static NetworkInfo activeInfo(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = activeInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * A Wi-Fi connection: the one kind that automatic downloads may use.
	 */
	public static boolean isStabled(Context context) {
		NetworkInfo info = activeInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 0 none, 1 Wi-Fi, 2/3/4 mobile 2G/3G/4G.
	 */
	public static int getNetType() {
		NetworkInfo info = activeInfo(Application.getInstance());
		// An active network that is not yet connected, for example one still connecting, also
		// counts as none.
		if (info == null || !info.isConnected()) {
			return TYPE_NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return TYPE_WIFI;
		}
		// Only the five listed mobile subtypes map to 2G and only LTE to 4G; any other value,
		// unknown or newer ones included, falls to the default. For example, NETWORK_TYPE_UMTS
		// gives 3.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return TYPE_2G;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return TYPE_4G;
		default:
			return TYPE_3G;
		}
	}

	/**
	 * The network's name (none, wifi, 2g, 3g, 4g); never null and free of ", ; | :".
	 */
	public static String getNetMode() {
		switch (getNetType()) {
		case TYPE_WIFI:
			return "wifi";
		case TYPE_2G:
			return "2g";
		case TYPE_3G:
			return "3g";
		case TYPE_4G:
			return "4g";
		default:
			return "none";
		}
	}

	/**
	 * Through the hidden ConnectivityManager.setMobileDataEnabled; does nothing where that is
	 * missing or refused.
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Both the lookup and the invoke sit inside the catch of Exception, as does a null
			// manager, so no failure reaches the caller.
			Method m = cm.getClass().getMethod("setMobileDataEnabled", boolean.class);
			m.invoke(cm, enabled);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
