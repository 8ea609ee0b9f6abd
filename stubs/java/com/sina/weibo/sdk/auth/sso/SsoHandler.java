// Stand-in for the Sina Weibo SDK v2's com.sina.weibo.sdk.auth.sso.SsoHandler (Weibo sign-in
// service, not available here). Only the members share/sina calls; written from those callers.
// There is no Weibo app here: authorize answers onCancel, unless a test has put the answer in
// nextResponse.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

	/**
	 * The answer to the next authorize, used once: a Bundle goes to onComplete, a WeiboException
	 * to onWeiboException; null answers onCancel.
	 */
	public static Object nextResponse;

	/**
	 * This stub ignores both arguments.
	 */
	public SsoHandler(Activity activity, WeiboAuth auth) {
	}

	public void authorize(WeiboAuthListener listener) {
		Object response = nextResponse;
		nextResponse = null;
		if (response instanceof Bundle) {
			listener.onComplete((Bundle) response);
		} else if (response instanceof WeiboException) {
			listener.onWeiboException((WeiboException) response);
		} else {
			listener.onCancel();
		}
	}

	/** authorize answers at once, so no result is pending when the activity's result comes. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
