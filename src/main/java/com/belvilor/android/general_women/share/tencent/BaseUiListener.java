/*
 * Handles a Tencent SDK login reply by saving the `openid`, the access token and an absolute
 * expiry time to preferences, and then calling the `doComplete` hook. Subclasses override
 * `doComplete` to continue after login. Subclasses that override `onComplete` itself skip that
 * saving. Errors and cancellation are only logged.
 */
package com.belvilor.android.general_women.share.tencent;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.PrefsUtil;

import org.json.JSONObject;

public class BaseUiListener implements IUiListener {

	@Override
	public void onComplete(Object response) {
		// The response must be a `JSONObject`; any other type makes this cast throw.
		JSONObject json = (JSONObject) response;
		LogUtil.d("------------ onComplete");
		PrefsUtil.saveStringPrefs("tencent_openid", json.optString("openid"));
		PrefsUtil.saveStringPrefs("tencent_access_token", json.optString("access_token"));
		// For example, `expires_in` "7776000" at time T stores T + 7,776,000,000 ms. `optString`
		// gives "" for a missing key, so `parseLong` throws and `doComplete` is never reached.
		PrefsUtil.saveLongPrefs("tencent_expires_in", System.currentTimeMillis() + 1000 * Long.parseLong(json.optString("expires_in")));
		doComplete(json);
	}

	protected void doComplete(JSONObject values) {
	}

	@Override
	public void onError(UiError e) {
		LogUtil.d("----onError----" + e.errorCode + ", msg:"
				+ e.errorMessage + ", detail:" + e.errorDetail);
	}

	@Override
	public void onCancel() {
		LogUtil.d("-----onCancel-----");
	}

}
