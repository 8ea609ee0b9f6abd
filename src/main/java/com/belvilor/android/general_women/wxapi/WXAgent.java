/*
 * Shares a web page to WeChat through the Open SDK. It builds an IWXAPI for the app id held in
 * resources and registers it, and stops with a toast when WeChat is not installed. Otherwise it
 * wraps the url, title and description in a WXMediaMessage and shrinks any thumbnail so its longer
 * side is at most THUMB_SIZE. It then sends the request to the friend chat or to the timeline
 * scene.
 */
package com.belvilor.android.general_women.wxapi;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.general_women.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 分享网页到微信好友或朋友圈.
 */
public class WXAgent {

	/** The longer side of the thumbnail in pixels; keeps its JPEG well under WeChat's 32 KB. */
	private static final int THUMB_SIZE = 150;

	/**
	 * @param thumb = 缩略图, 可为 null
	 * @param toTimeline = true 分享到朋友圈, false 分享给好友
	 */
	public static void sendMsgToWx(String title, Bitmap thumb, String description, String url, boolean toTimeline) {
		Application app = Application.getInstance();
		String appId = app.getString(R.string.weixin_appid);
		IWXAPI api = WXAPIFactory.createWXAPI(app, appId, true);
		api.registerApp(appId);
		if (!api.isWXAppInstalled()) {
			CommonUtil.showToast(app, "您还没有安装微信", Toast.LENGTH_SHORT);
			return;
		}
		WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
		msg.title = title;
		msg.description = description;
		if (thumb != null) {
			// The scale comes from the longer side. A 600x300 bitmap gives 150/600 = 0.25 and
			// becomes 150x75, while a bitmap of 150 px or less gives a scale of at least 1 and is
			// used as it is.
			float scale = (float) THUMB_SIZE / Math.max(thumb.getWidth(), thumb.getHeight());
			if (scale < 1) {
				// Math.max(1, ...) keeps a very thin bitmap from getting a zero side. For 3000x10
				// the scale is 0.05, so the height is 0.5, which truncates to 0 and is raised to
				// 1.
				thumb = Bitmap.createScaledBitmap(thumb, Math.max(1, (int) (thumb.getWidth() * scale)),
						Math.max(1, (int) (thumb.getHeight() * scale)), true);
			}
			msg.setThumbImage(thumb);
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction tag carries the send time in milliseconds, so requests sent in different
		// milliseconds get different tags.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
