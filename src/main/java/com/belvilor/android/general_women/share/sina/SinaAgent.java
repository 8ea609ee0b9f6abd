/*
 * Shares a video to Sina Weibo as a text status, running Weibo single sign-on first when no
 * unexpired access token is stored. The access token and its absolute expiry time are kept in
 * preferences, and `getExpiresIn` reads that expiry back to decide whether authorization is
 * needed. The current `SsoHandler` is held in a static field so that the hosting activity's result
 * can be passed to it through `shareSsoHandler`. Sharing posts the title and link to the
 * `statuses/update` endpoint through the framework network service. A toast is shown only when the
 * reply carries a positive id.
 */
package com.belvilor.android.general_women.share.sina;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.image.ImageCache;
import com.belvilor.android.framework.lib.RequestListener;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.share.Sharer;

import java.io.File;
import java.util.AbstractMap;
import java.util.HashMap;

import org.json.JSONObject;

public class SinaAgent {

	/**
	 * 应用的回调页
	 */
	private final static String redirectURI = "http://www.vidshare.example";
	/**
	 * 应用申请的权限
	 */
	public static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "invitation_write,follow_app_official_microblog";
	/**
	 * The one shared instance, created lazily inside the synchronized `getInstance`.
	 */
	private static SinaAgent instance;
	/**
	 * Replaced on each new authorization attempt and kept static so the activity result can reach
	 * the handler of the attempt in progress.
	 */
	private static SsoHandler mSsoHandler;

	private SinaAgent() {
	}

	public synchronized static SinaAgent getInstance() {
		if (instance == null) {
			instance = new SinaAgent();
		}
		return instance;
	}

	/**
	 * Passes an activity result to the pending SSO handler so its listener can fire. Before any
	 * authorization has started, this does nothing.
	 */
	public void shareSsoHandler(int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Without a valid token, the share runs from the authorization listener after the token is
	 * saved; otherwise it runs at once with the stored token.
	 */
	public void sendMsgToSinaWeibo(final Activity activity, final Video video) {
		if (!isTokenValid()) {
			// 创建微博授权实例
			WeiboAuth weiboAuth = new WeiboAuth(activity,
					activity.getString(R.string.sina_wb_appkey), redirectURI,
					SCOPE);
			mSsoHandler = new SsoHandler(activity, weiboAuth);
			// 授权完成后再分享
			mSsoHandler.authorize(new WeiboAuthListener() {

				@Override
				public void onWeiboException(WeiboException e) {
					LogUtil.e(e);
				}

				@Override
				public void onComplete(Bundle values) {
					// 从 Bundle 中解析 Token
					Oauth2AccessToken accessToken = Oauth2AccessToken
							.parseAccessToken(values);
					if (accessToken.isSessionValid()) {
						// 保存 Token 到 SharedPreferences
						PrefsUtil.saveStringPrefs("sinawb_access_token",
								values.getString("access_token"));
						// Stores expiry as absolute milliseconds: for example, `expires_in`
						// "86400" at time T saves T + 86,400,000. A missing or non-numeric value
						// makes `Long.parseLong` throw before anything is shared.
						PrefsUtil.saveLongPrefs(
								"sinawb_expires_in",
								System.currentTimeMillis()
										+ Long.parseLong(values
												.getString("expires_in"))
										* 1000);
						// Locates the image in the images directory by the disk-cache hash of the
						// video's image URL plus ".0".
						File img = new File(FileHelper.getImagesDir(),
								ImageCache.hashKeyForDisk(ImageUtil
										.getImgUrl(video))
										+ ".0");
						sendMsgToSinaWeibo(activity, video.title,
								Sharer.shareUrl + video.wid, img);
					} else {
						// A session that is not valid stores nothing and shares nothing.
						CommonUtil.showToast(activity, "授权失败",
								Toast.LENGTH_SHORT);
					}
				}

				// Cancelling leaves preferences untouched and shares nothing.
				@Override
				public void onCancel() {
				}
			});
		} else {
			File img = new File(FileHelper.getImagesDir(),
					ImageCache.hashKeyForDisk(ImageUtil.getImgUrl(video)) + ".0");
			sendMsgToSinaWeibo(activity, video.title, Sharer.shareUrl
					+ video.wid, img);
		}
	}

	public void sendMsgToSinaWeibo(final Activity activity, String text,
			String url, File bitmap) {
		HashMap<String, String> params = new HashMap<String, String>(3);
		// For example, title "Clip" and url "U" give "Clip \n U".
		String status = text + " \n "+url;
		params.put("status", status);
		params.put("rip", CommonUtil.getIpAddress());
		// Falls back to an empty token when none has been saved.
		params.put("access_token",
				PrefsUtil.getStringPrefs("sinawb_access_token", ""));
		HttpRequester httpRequester = new HttpRequester();
		httpRequester.setParams(params);
		ServiceManager.getNetworkService().post(
				"https://api.weibo.com/2/statuses/update.json",
				new RequestListener() {

					@Override
					public void onComplete(int responseCode, String response) {
						try {
							JSONObject result = new JSONObject(response);
							// Success needs a positive `id` in the JSON reply. A non-JSON body or
							// a missing `id` throws and is only logged, with no toast.
							if (result.getLong("id") > 0) {
								CommonUtil.showToast(activity, "分享成功",
										Toast.LENGTH_SHORT);
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}

				}, httpRequester);
	}

	/**
	 * Seconds left before the stored expiry, truncated toward zero. For example, an expiry 90,500
	 * ms ahead gives 90. With nothing stored the default 0 makes it hugely negative.
	 */
	public long getExpiresIn() {
		return (PrefsUtil.getLongPrefs("sinawb_expires_in", 0) - System
				.currentTimeMillis()) / 1000;
	}

	/**
	 * Because of the truncation, at least a full 1000 ms must remain: 999 ms left gives 0, which
	 * counts as expired.
	 */
	private boolean isTokenValid() {
		return getExpiresIn() > 0;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void appendFileBody(HttpRequester request, File bitmap) {
		// Wraps the file under the part name "pic" as the request's file body.
		AbstractMap.SimpleEntry<String, File> fileBody = new AbstractMap.SimpleEntry<String, File>(
				"pic", bitmap);
		request.setFileBody(fileBody);
	}

}
