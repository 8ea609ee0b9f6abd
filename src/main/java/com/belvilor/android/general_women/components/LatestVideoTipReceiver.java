/*
 * Decides on each broadcast whether to post a one-video notification for the current hour. Once a
 * day it also refreshes the list of hours it may post in. onReceive runs schedule and then
 * syncTime, and both share preferences: "latest_video_tip_time" holds the comma-separated hours, a
 * key named after each hour string marks that hour as already tipped, and "latest_tip_day" holds
 * the day of the last tip. schedule picks videos and passes them to showNotification through
 * NotificationHelp.show. syncTime replaces the hour list from the server and clears the per-hour
 * and per-day marks, so the new hours start fresh.
 */
package com.belvilor.android.general_women.components;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.image.ImageCache;
import com.belvilor.android.framework.lib.RequestListener;
import com.belvilor.android.framework.store.dao.ScanVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DateUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LatestVideoTipReceiver extends BroadcastReceiver {

	public static final String ACTION_LATEST_VIDEO = "waqu_action_latest_video_tip";

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Only this action gets the package check: a broadcast whose "package" extra is missing or
		// differs from this app's package is dropped, while any other action goes straight on.
		if(ACTION_LATEST_VIDEO.equals(intent.getAction())){
			//其它进程拉起时，不处理
			String packageName = intent.getStringExtra("package");
			if(!context.getPackageName().equals(packageName)){
				return;
			}
		}
		// schedule reads the hour list before syncTime's asynchronous reply can replace it, so a
		// list fetched now first takes effect on a later broadcast.
		schedule(context);
		syncTime(context);
	}

	/**
	 * 进行提醒
	 * @param context
	 */
	private void schedule(final Context context){
		String tipTime = PrefsUtil.getStringPrefs("latest_video_tip_time", "");
		// With no stored hours, for example before the first successful sync, no tip is posted.
		if(!StringUtil.isNull(tipTime)){
			// Hours are matched as strings against HOUR_OF_DAY, so a stored "8,20" matches 8 and
			// 20 o'clock, while "08" would never match.
			List<String> times = Arrays.asList(tipTime.split(","));

			// 24小时整点提醒
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);

			//当前小时在提醒时段内
			if(times.contains(String.valueOf(hour))){
				 //是否为当天

				Calendar innerCalendar = Calendar.getInstance();
				// If the stored launch time falls on the same day of the year as now, the tip is
				// skipped; with no stored time the default 0 is used.
				innerCalendar.setTimeInMillis(PrefsUtil.getLongPrefs("flag_latest_launch_date", 0));
				int day = calendar.get(Calendar.DAY_OF_YEAR);
				int launDay = innerCalendar.get(Calendar.DAY_OF_YEAR);

				if(day != launDay){
					//本小时是否已经提醒过
					String clickKey = String.valueOf(hour);
					// Example with "8,20": a tip at 8 sets key "8" to 1, and a second broadcast in
					// that hour finds 1 and returns because two hours are listed. At 20 key "20"
					// is still 0, so the loop below clears both marks and it posts again, which
					// also leaves "8" clear for the next day.
					int clickTimes = PrefsUtil.getIntPrefs(clickKey, 0);

					//已提醒过
					if(clickTimes > 0){
						//有多个提醒时段时，不再骚扰
						if(times.size() > 1){
							return;
						}

						//仅一个提醒时段，每天提醒一次
						String day_ymd = DateUtil.getYearConcatDay();
						// The default is today's date, so a missing "latest_tip_day" counts as
						// tipped today. With only "20" listed, yesterday's tip left "20" at 1 and
						// "latest_tip_day" at yesterday, so today differs and the tip goes ahead.
						if(day_ymd.equals(PrefsUtil.getStringPrefs("latest_tip_day", day_ymd))){
							return;
						}
					}

					//清除之前的标记
					for (String curStr : times) {
						// Clears every listed hour's mark, so only the hour marked below stays
						// set.
						PrefsUtil.delete(curStr);
					}

					final List<Video> tipVideos = new ArrayList<Video>();
					// Unscanned downloads come first; the scan list, capped at 10 entries from
					// offset 0, is used only when there are none and the network is stable.
					tipVideos.addAll(ZeromVideoDao.getInstance().getDownloadUnScanedList());

					if(CommonUtil.isEmpty(tipVideos)){
						//网络正常
						if(NetworkUtil.isStabled(context)){
							tipVideos.addAll(ScanVideoDao.getInstance().getForLimit(0, 10));
						}
					}

					if(!CommonUtil.isEmpty(tipVideos)){
						// From Jelly Bean on, the runnable runs on a worker thread because
						// showNotification may wait on the cover download. The marks below are
						// saved at once, before it finishes, whether or not a notification ends up
						// posted.
						NotificationHelp.show(this, new Runnable() {
							@Override
							public void run() {
								showNotification(tipVideos, context);
							}
						});

						//保存本小时已提醒标记
						PrefsUtil.saveIntPrefs(String.valueOf(hour), 1);

						PrefsUtil.saveStringPrefs("latest_tip_day", DateUtil.getYearConcatDay());
					}

				}
			}
		}
	}

	private void showNotification(List<Video> videos, Context context){
		if(!CommonUtil.isEmpty(videos)){
			//取第一个封面图已缓存的视频
			Video video = null;
			// The cover path is the disk-cache key of the video's image URL plus ".0". The first
			// video whose file exists is used, and if none exists nothing is posted.
			for (int i = 0, size = videos.size(); i < size; i++) {
				File img = new File(FileHelper.getImagesDir(), ImageCache.hashKeyForDisk(ImageUtil.getImgUrl(videos.get(i))) + ".0");
				if(img.exists()){
					video = videos.get(i);
					break;
				}
			}

			if(video != null){
				Notification notification = null;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					notification = NotificationHelp.getBigViewNotification(context, video);
				}else{
					notification = NotificationHelp.getCustomNotification(context, video);
				}
				NotificationManager notificationManager = (NotificationManager) Application.getInstance().getSystemService(
						Context.NOTIFICATION_SERVICE);
				// The id is fixed, so each new tip replaces the last one, and
				// OfflineVideoDownloadReceiver posts under the same id.
				notificationManager.notify(R.drawable.app_icon, notification);
				Analytics.getInstance().event("slv", "wid:" + video.wid);
			}
		}
	}

	/**
	 * 每天同步一次提醒时段
	 * @param context
	 */
	private void syncTime(Context context){
		// Returns when there is no connection; once today's date is stored under
		// "latest_video_sync", no further request goes out that day.
		if(!NetworkUtil.isConnected(context)){
			return;
		}
		
		final String day = DateUtil.getYearConcatDay();
		if(PrefsUtil.getStringPrefs("latest_video_sync", "").equals(day)){
			return;
		}

		ParamBuilder pb = new ParamBuilder();
		pb.append("app", Config.CLIENT_TAG);
		pb.append("sid", DeviceUtil.getMacAddress());

		// The request carries the client tag as app and the device MAC address as sid.
		ServiceManager.getNetworkService().get(WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.NOTICE_TIME), new RequestListener(){
			public void onComplete(int statusCode, String response) {
				if(statusCode == 200 && !StringUtil.isNull(response)){
					// The day is stored before parsing, so a response that fails to parse still
					// blocks further fetches until the next day.
					PrefsUtil.saveStringPrefs("latest_video_sync", day);
					try {
						JSONObject object = new JSONObject(response);
						JSONArray array = object.getJSONArray("datas");
						// An empty "datas" array throws here, before any preference changes, and
						// the exception is only logged, so the old hours stay. Example: ["9","21"]
						// becomes "9,21".
						StringBuilder tipTimes = new StringBuilder(array.getString(0));
						for (int i = 1; i < array.length(); i++) {
							tipTimes.append(",").append(array.getString(i));
						}

						// Clearing the last tip day and the old hours' marks lets every new hour
						// post from scratch. The old list is read before it is overwritten, so its
						// mark keys can still be found.
						PrefsUtil.delete("latest_tip_day");

						String tipTime = PrefsUtil.getStringPrefs("latest_video_tip_time", "");
						if(!StringUtil.isNull(tipTime)){
							List<String> times = Arrays.asList(tipTime.split(","));
							//清除之前的标记
							for (String curStr : times) {
								PrefsUtil.delete(curStr);
							}
						}

						PrefsUtil.saveStringPrefs("latest_video_tip_time", tipTimes.toString());

					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}});
	}
}
