// Stand-in for the Tencent open SDK's com.tencent.t.Weibo (Tencent Weibo posting, not available
// here). Only the members share/tencent calls; written from those callers. A post answers like
// Tencent's login and shares: onCancel unless a test has put the answer in Tencent.nextResponse.
package com.tencent.t;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class Weibo {

	/**
	 * Nothing is posted from these.
	 */
	public Weibo(Context context, QQToken token) {
	}

	public void sendPicText(String content, String picPath, IUiListener listener) {
		Tencent.answer(listener);
	}
}
