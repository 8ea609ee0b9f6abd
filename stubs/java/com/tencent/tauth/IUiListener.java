// Stand-in for the Tencent open SDK's com.tencent.tauth.IUiListener (QQ sign-in/share service,
// not available here). Written from the app's callers (share/tencent).
package com.tencent.tauth;

public interface IUiListener {

	/** The answer; for a login, an org.json.JSONObject with openid, access_token and expires_in. */
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
