// Stand-in for the Sina Weibo SDK v2's com.sina.weibo.sdk.auth.WeiboAuthListener (Weibo sign-in
// service, not available here). Written from the app's callers (share/sina).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

	/** values holds "access_token" and "expires_in" (seconds), both as strings. */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
