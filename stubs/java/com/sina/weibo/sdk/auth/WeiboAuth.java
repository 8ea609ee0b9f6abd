// Stand-in for the Sina Weibo SDK v2's com.sina.weibo.sdk.auth.WeiboAuth (the app's registration
// with the Weibo sign-in service, not available here). Written from the app's callers (share/sina).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	public final String appKey;
	public final String redirectUrl;
	public final String scope;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}
