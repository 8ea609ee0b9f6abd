// Stand-in for the Sina Weibo SDK v2's com.sina.weibo.sdk.exception.WeiboException (Weibo sign-in
// service, not available here). Written from the app's callers (share/sina).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	public WeiboException(String message) {
		super(message);
	}
}
