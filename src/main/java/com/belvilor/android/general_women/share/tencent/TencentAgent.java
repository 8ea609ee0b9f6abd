/*
 * Shares titles, summaries, images and links to QQ, QZone and Tencent Weibo through one `Tencent`
 * SDK instance held by a singleton. Each send method first checks the stored expiry. If it has
 * passed, the method logs in with a `BaseUiListener` whose `doComplete` calls the same method
 * again, by which time the new token has been saved. With a valid token, the method builds the SDK
 * parameters and shares. On share completion, `addIdol` posts a follow request, which is skipped
 * once a preference flag records that a follow succeeded.
 */
package com.belvilor.android.general_women.share.tencent;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.t.Weibo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.lib.RequestListener;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class TencentAgent {
	
	/**
	 * Created once in the private constructor from the app id string and the application context.
	 */
	private Tencent mTencent;
	private static final String scope = "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,"
			+ "add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,"
			+ "get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo";
	private static TencentAgent instance;
	
	private TencentAgent() { 
		if(mTencent == null){
			mTencent= Tencent.createInstance(Application.getInstance().getString(R.string.tencent_hl_appid), Application.getInstance());
		}
	}
	
	public synchronized static TencentAgent getInstance() {
		if(instance == null) {
			instance = new TencentAgent();
		}
		return instance;
	}
	
	/**
	 * Seconds remaining until the saved expiry, truncated toward zero. The result is negative when
	 * nothing was saved (default 0) or the time has passed.
	 */
	public long getExpiresIn() {
		return (PrefsUtil.getLongPrefs("tencent_expires_in", 0)
				- System.currentTimeMillis()) / 1000;
	}
	
	private boolean isTokenValid() {
		return getExpiresIn() > 0;
	}

	/**
	 * Asks for every permission in `scope`; the listener decides what happens after a successful
	 * login.
	 */
	private void login(final Activity activity, final IUiListener listener) {
		mTencent.login(activity, scope, listener);
	}

	public void sendMsgToQQ(final Activity activity, final String title, final String summary,
			final String imgUrl, final String targetUrl) {
		// The retry in `doComplete` sees a valid token because `BaseUiListener.onComplete` saves
		// the new expiry before calling it.
		if (!isTokenValid()) {
			login(activity, new BaseUiListener(){
				@Override
				public void doComplete(JSONObject values) {
					sendMsgToQQ(activity, title, summary, imgUrl, targetUrl);
				}
			});
		} else {
			Bundle params = new Bundle();
			params.putString("title", title);
			params.putString("imageUrl", imgUrl);
			params.putString("targetUrl", targetUrl);
			params.putString("summary", summary);
			params.putString("appName",
					activity.getString(R.string.app_name));
			// Overriding `onComplete` bypasses the base class's token saving, so a completed share
			// only triggers `addIdol`.
			mTencent.shareToQQ(activity, params, new BaseUiListener() {
				
				@Override
				public void onComplete(Object response) {
					addIdol(activity);
				}
			});
		}
	}
	
	public void sendMsgToQZone(final Activity activity, final String title, final String summary,
			final String imgUrl, final String targetUrl) {
		if (!isTokenValid()) {
			login(activity, new BaseUiListener(){
				@Override
				public void doComplete(JSONObject values) {
					sendMsgToQZone(activity, title, summary, imgUrl, targetUrl);
				}
			});
		} else {
			Bundle params = new Bundle();
			params.putInt("req_type", 1);
			params.putString("title", title);
			params.putString("targetUrl", targetUrl);
			ArrayList<String> imgs = new ArrayList<String>(1);
			imgs.add(imgUrl);
			// QZone takes the image as a one-element string list, whereas `shareToQQ` takes a
			// single `imageUrl` string.
			params.putStringArrayList("imageUrl", imgs);
			params.putString("summary", summary);
			mTencent.shareToQzone(activity, params, new BaseUiListener() {

				@Override
				public void onComplete(Object response) {
					addIdol(activity);
				}

			});
		}
	}
	
	public void sendMsgToTencentWeibo(final Activity activity, final String title,
			final String imgUrl, final String url) {
		if (!isTokenValid()) {
			login(activity, new BaseUiListener(){
				@Override
				public void doComplete(JSONObject values) {
					sendMsgToTencentWeibo(activity, title, imgUrl, url);
				}
			});
		} else {
			// Loads the saved `openid` and token into the SDK, with the remaining seconds as the
			// expiry, before `Weibo` reads them via `getQQToken`.
			mTencent.setOpenId(PrefsUtil.getStringPrefs(
					"tencent_openid", ""));
			mTencent.setAccessToken(PrefsUtil
					.getStringPrefs("tencent_access_token",""), String
					.valueOf(getExpiresIn()));
			// Shown before sending; a success toast follows only when the listener completes.
			CommonUtil.showToast(activity, "分享中...", Toast.LENGTH_SHORT);
			Weibo weibo = new Weibo(activity, mTencent.getQQToken());
			// For example, "Title" and "U" give "Title U".
			String content = title + " " + url;
			weibo.sendPicText(content, imgUrl, new BaseUiListener() {

				@Override
				public void onComplete(Object response) {
					addIdol(activity);
					CommonUtil.showToast(activity, "分享成功", Toast.LENGTH_SHORT);
				}
			});
		}
	}
	
	/**
	 * Follows the account named by `tencent_hl_username` using the saved `openid` and token.
	 * Nothing is sent once the flag is set.
	 */
	private void addIdol(Activity activity) {
		if(!PrefsUtil.getBooleanPrefs("has_follow_t_weibo", false)) {
			HashMap<String, String> params = new HashMap<String, String>(5);
			params.put("format", "json"); 
			params.put("name", activity.getString(R.string.tencent_hl_username));
			params.put("oauth_consumer_key", Application.getInstance().getString(R.string.tencent_hl_appid));
			params.put("openid", PrefsUtil.getStringPrefs("tencent_openid",""));
			params.put("access_token", PrefsUtil.getStringPrefs("tencent_access_token",""));
			HttpRequester httpRequester = new HttpRequester();
			httpRequester.setParams(params);
			ServiceManager.getNetworkService().post("https://graph.qq.com/relation/add_idol", new RequestListener() {

				@Override
				public void onComplete(int responseCode, String response) {
					try {
						JSONObject result = new JSONObject(response);
						// Only errcode 0 sets the flag, so a failed follow is tried again after
						// the next share. Unparseable replies are logged and leave the flag unset.
						if (result.getInt("errcode") == 0) {
							PrefsUtil.saveBooleanPrefs("has_follow_t_weibo", true);
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}},httpRequester);
		}
	}
	
}
