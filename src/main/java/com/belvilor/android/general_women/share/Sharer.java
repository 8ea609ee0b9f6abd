/*
 * Shares a video to a chosen social platform and records the share as an analytics event. share
 * builds a chooser dialog from getApps, whose entries depend on which platform app ids or keys are
 * configured, then maps the tapped label back to a SHARE_TYPE constant and calls shareBy. shareBy
 * checks connectivity, sends the video title, an image and a link built from shareUrl plus the
 * video's wid through the matching platform agent, then logs the share. The labels in getApps and
 * the comparisons in share must match exactly for a choice to reach its platform.
 */
package com.belvilor.android.general_women.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.image.ImageCache;
import com.belvilor.android.framework.store.model.AppInfo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.share.sina.SinaAgent;
import com.belvilor.android.general_women.share.tencent.TencentAgent;
import com.belvilor.android.general_women.ui.adapters.AppsAdapter;
import com.belvilor.android.general_women.wxapi.WXAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Sharer {

	public static final int SHARE_TYPE_WX = 0;
	public static final int SHARE_TYPE_WX_FRIEND = 1;
	public static final int SHARE_TYPE_QQ = 2;
	public static final int SHARE_TYPE_SINA_WEIBO = 3;
	public static final int SHARE_TYPE_QZONE = 4;
	public static final int SHARE_TYPE_RENREN = 5;
	public static final int SHARE_TYPE_TENCENT_WEIBO = 6;
	
	/**
	 * Link base for shared videos; the video's wid is appended, so wid 123 yields the URL ending
	 * "&wid=123".
	 */
	public static String shareUrl = "http://www.videoshare.example/vshare/index.php?appname="+Config.CLIENT_TAG+"&wid=";
	
	public static void shareBy(int type, Activity context, Video video, String cid, String referPos) {
		
		// With no connection, only a toast is shown; nothing is sent and no analytics event is
		// logged.
		if (NetworkUtil.isConnected(context) == false) {
			CommonUtil.showToast(context, R.string.net_error, Toast.LENGTH_SHORT);
			return;
		}

		switch (type) {
		case Sharer.SHARE_TYPE_WX:
		case Sharer.SHARE_TYPE_WX_FRIEND: {
			// Reads the cover image from the disk cache file named by the hashed image URL plus
			// ".0"; BitmapFactory.decodeFile returns null if that file is missing or unreadable.
			File file = new File(FileHelper.getImagesDir(), ImageCache.hashKeyForDisk(ImageUtil.getImgUrl(video))+".0");
			Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
			// Both WeChat types share this branch, and the final flag is true only for
			// SHARE_TYPE_WX_FRIEND.
			WXAgent.sendMsgToWx(video.title, bmp, context.getString(R.string.weixi_app_about), shareUrl+video.wid, type == Sharer.SHARE_TYPE_WX_FRIEND);
			break;
		}
		case Sharer.SHARE_TYPE_QQ:
			TencentAgent.getInstance().sendMsgToQQ(context, video.title, context.getString(R.string.weixi_app_about), ImageUtil.getImgUrl(video), Sharer.shareUrl+video.wid);
			break;
		case Sharer.SHARE_TYPE_SINA_WEIBO:
			SinaAgent.getInstance().sendMsgToSinaWeibo(context, video);
			break;
		case Sharer.SHARE_TYPE_QZONE:
			TencentAgent.getInstance().sendMsgToQZone(context, video.title, context.getString(R.string.weixi_app_about), ImageUtil.getImgUrl(video), Sharer.shareUrl+video.wid);
			break;
		case Sharer.SHARE_TYPE_TENCENT_WEIBO: {
			// Tencent Weibo takes the cached image file's path instead of a decoded bitmap or the
			// image URL.
			File imgFile = new File(FileHelper.getImagesDir(), ImageCache.hashKeyForDisk(ImageUtil.getImgUrl(video))+".0");
			TencentAgent.getInstance().sendMsgToTencentWeibo(context, video.title, imgFile.getPath(), Sharer.shareUrl+video.wid);
			break;
		}
		// Renren sends nothing, yet still falls through to the analytics event below.
		case Sharer.SHARE_TYPE_RENREN:
			break;
		}
		// Logged after any type that passed the network check, including one no case handles, so
		// an unmatched type is recorded as target:-1.
		Analytics.getInstance().event("sv", "wid:" + video.wid, "cid:" + cid, "refer:" + referPos, "target:" + type);
	}
	
	public static void share(final Activity activity,final Video video, final String refer, final String channelWid) {
		final List<AppInfo> list = getApps(activity);
		final AppsAdapter adapter = new AppsAdapter(activity);
		adapter.setList(list);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("请选择");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stays -1 when the label matches none of the six strings, so shareBy sends
				// nothing for that choice.
				int type = -1;
				// The adapter's list is the one from getApps, so the tapped row index selects the
				// AppInfo whose label was shown.
				final String lab = adapter.getList().get(which).label;
				if(lab.equals("分享给微信好友")){
					type = Sharer.SHARE_TYPE_WX;
				}else if(lab.equals("分享到微信朋友圈")){
					type = Sharer.SHARE_TYPE_WX_FRIEND;
				}else if(lab.equals("分享到QQ")){
					type = Sharer.SHARE_TYPE_QQ;
				}else if(lab.equals("分享到微博")){
					type = Sharer.SHARE_TYPE_SINA_WEIBO;
				}else if(lab.equals("分享到QQ空间")){
					type = Sharer.SHARE_TYPE_QZONE;
				}else if(lab.equals("分享到腾讯微博")){
					type = Sharer.SHARE_TYPE_TENCENT_WEIBO;
				}
				// channelWid is the cid argument and refer the referPos.
				Sharer.shareBy(type, activity, video, channelWid, refer);
			}
		});
		builder.show();
	}
	
	public static List<AppInfo> getApps(Context activity) {
		// Six is the most entries the checks below can add; the insertion order is the order shown
		// in the dialog.
		List<AppInfo> list = new ArrayList<AppInfo>(6);
		
		// Each platform appears only when its app id or key string resource is non-empty; the two
		// WeChat entries share one id.
		if (!StringUtil.isNull(Application.getInstance().getString(R.string.weixin_appid))) {
			list.add(new AppInfo(activity.getResources().getDrawable(R.drawable.app_share_weixin), "分享给微信好友"));
			list.add(new AppInfo(activity.getResources().getDrawable(R.drawable.app_share_weixin_friend), "分享到微信朋友圈"));
		}
		// QQ, QQ Zone and Tencent Weibo are each gated on this same id, so they appear or
		// disappear together.
		if (!StringUtil.isNull(Application.getInstance().getString(R.string.tencent_hl_appid))) {
			list.add(new AppInfo(activity.getResources().getDrawable(R.drawable.app_share_qq), "分享到QQ"));
		}
		if (!StringUtil.isNull(Application.getInstance().getString(R.string.sina_wb_appkey))) {
			list.add(new AppInfo(activity.getResources().getDrawable(R.drawable.app_share_sina), "分享到微博"));
		}
		if (!StringUtil.isNull(Application.getInstance().getString(R.string.tencent_hl_appid))) {
			list.add(new AppInfo(activity.getResources().getDrawable(R.drawable.app_share_qzone), "分享到QQ空间"));
		}
		if (!StringUtil.isNull(Application.getInstance().getString(R.string.tencent_hl_appid))) {
			list.add(new AppInfo(activity.getResources().getDrawable(R.drawable.app_share_tencent), "分享到腾讯微博"));
		}
		return list;
	}
}
