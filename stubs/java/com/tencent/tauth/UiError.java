// Stand-in for the Tencent open SDK's com.tencent.tauth.UiError (QQ sign-in/share service, not
// available here). Written from the app's callers (share/tencent).
package com.tencent.tauth;

public class UiError {

	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
