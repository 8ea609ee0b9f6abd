// Stand-in for the Tencent open SDK's com.tencent.tauth.Tencent (QQ / Qzone sign-in and share
// service, not available here). Only the members share/tencent calls; written from those callers.
// There is no QQ app here: a login or share answers onCancel, unless a test has put the answer
// in nextResponse.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

public class Tencent {

	/**
	 * The answer to the next login, share or Tencent Weibo post, used once: a UiError goes to
	 * onError, anything else (a JSONObject for a login) to onComplete; null answers onCancel.
	 */
	public static Object nextResponse;

	private final QQToken mToken;

	private Tencent(String appId) {
		mToken = new QQToken(appId);
	}

	/**
	 * The context is ignored in this stub.
	 */
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		answer(listener);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		answer(listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		answer(listener);
	}

	public void setOpenId(String openId) {
		mToken.openId = openId;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		mToken.accessToken = accessToken;
		mToken.expiresIn = expiresIn;
	}

	public QQToken getQQToken() {
		return mToken;
	}

	/** Hands nextResponse (once) to the listener. */
	public static void answer(IUiListener listener) {
		Object response = nextResponse;
		nextResponse = null;
		if (response == null) {
			listener.onCancel();
		} else if (response instanceof UiError) {
			listener.onError((UiError) response);
		} else {
			listener.onComplete(response);
		}
	}
}
