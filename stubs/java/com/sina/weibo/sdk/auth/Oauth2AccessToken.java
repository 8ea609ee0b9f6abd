// Stand-in for the Sina Weibo SDK v2's com.sina.weibo.sdk.auth.Oauth2AccessToken (Weibo sign-in
// service, not available here). Only the members share/sina calls; written from those callers.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

	private String mToken;
	private long mExpiresTime;

	/** From a sign-in answer: "access_token" and "expires_in" (seconds from now), as strings. */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		if (values != null) {
			token.mToken = values.getString("access_token");
			try {
				token.mExpiresTime = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000;
			} catch (NumberFormatException e) {
				token.mExpiresTime = 0;
			}
		}
		return token;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
	}
}
