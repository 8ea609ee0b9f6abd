// Stand-in for the Tencent open SDK's com.tencent.connect.auth.QQToken (QQ sign-in service, not
// available here): the credentials Tencent hands to Weibo. Written from the app's callers.
package com.tencent.connect.auth;

public class QQToken {

	public final String appId;
	public String openId;
	public String accessToken;
	/** Seconds, as given to Tencent.setAccessToken. */
	public String expiresIn;

	public QQToken(String appId) {
		this.appId = appId;
	}
}
