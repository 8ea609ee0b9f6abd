package com.belvilor.android.framework.analytics;

import android.content.Context;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client fields sent with each analytics upload: mac, appName, appVersion, model and os.
 */
public abstract class AbstractClientInfo {

	public AbstractClientInfo(Context context) {
	}

	protected abstract String getMacAddress();

	protected abstract String getAppName();

	protected abstract String getAppVersion();

	Map<String, String> toParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("mac", getMacAddress());
		params.put("appName", getAppName());
		params.put("appVersion", getAppVersion());
		params.put("model", Build.MODEL);
		params.put("os", "android " + Build.VERSION.RELEASE);
		return params;
	}
}
