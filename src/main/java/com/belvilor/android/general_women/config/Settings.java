/*
 * Runs the app's startup sequence from sysInit: first-run cleanup, display and download defaults,
 * cache refreshes, repeating alarms and a remote settings fetch. Most steps read or seed
 * preferences through PrefsUtil under keys from Constants. The topic refresh starts background
 * threads, so sysInit returns before those fetches finish. Each alarm helper passes AlarmSigner a
 * first trigger time, counted from now, and a repeat period.
 */
package com.belvilor.android.general_women.config;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.DisplayMetrics;

import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.services.ZeromLoadQueueService;
import com.belvilor.android.framework.parser.DownloadUrlParser;
import com.belvilor.android.framework.polling.AlarmSigner;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.LdwEventDao;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.general_women.components.EventFlushService;
import com.belvilor.android.general_women.components.EventRecordNetStatusReceiver;
import com.belvilor.android.general_women.components.Favoriter;
import com.belvilor.android.general_women.components.LocalVideoUtils;
import com.belvilor.android.general_women.components.SettingsSync;
import com.belvilor.android.general_women.components.TopicLike;

import java.util.List;

public class Settings {

	public static void sysInit(Context context) {
		//初始化数据
		initData();
		//初始化显示配置
		ScreenUtil.setDisplay(context);
		//初始化缺省下载清晰度
		initDownloadResolu();
		//获取收藏数据
		checkFavorite();

		// Starts both topic-cache threads and returns at once, so the cached lists can be stale
		// until they finish.
		refreshCachedTopics();

		setDefaultOfflineExpireTime();

		clearOfflineData();

		clearBeforeScandWids();
		
		registLatestVideo(context);

		registFlushEvents(context);

		registMessagePolling(context);

		registRecordNet(context);

		registZeromDownload(context);

		//获取远程的设置
		fetchRemoteSettings();

	}

	/**
	 * APP_INITED is set before the deletes, so the wipe never repeats, even if the process dies
	 * partway through it. FLAG_APP_EXIT is reset on every call.
	 */
	private static void initData(){
		if (!PrefsUtil.getBooleanPrefs(Constants.APP_INITED, false)) {
			PrefsUtil.saveBooleanPrefs(Constants.APP_INITED, true);
			//删除图片缓存
			FileHelper.deleteDir(FileHelper.getImagesDir());
			//删除离线文件
			FileHelper.deleteDir(FileHelper.getOfflineDir());
			FileHelper.deleteDir(FileHelper.getKuaiChuanDir());
		}

		PrefsUtil.saveBooleanPrefs(Constants.FLAG_APP_EXIT, false);
	}

	/**
	 * Sets a default only when flag_download_resolu is empty, so a stored choice is kept. It reads
	 * ScreenUtil.DENSITY_DPI, so sysInit calls it after ScreenUtil.setDisplay. Example: 480 dpi is
	 * at least DENSITY_XHIGH (320) and gets SUPER, while 240 dpi gets NORMAL.
	 */
	private static void initDownloadResolu(){
		String resolu = PrefsUtil.getStringPrefs("flag_download_resolu", "");
		if(StringUtil.isNull(resolu)){
			if(ScreenUtil.DENSITY_DPI >= DisplayMetrics.DENSITY_XHIGH){
				PrefsUtil.saveStringPrefs("flag_download_resolu", DownloadUrlParser.Resolu.SUPER.toString());
			}else{
				PrefsUtil.saveStringPrefs("flag_download_resolu", DownloadUrlParser.Resolu.NORMAL.toString());
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void initStrictMode(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects()
					.detectLeakedClosableObjects()
					.penaltyLog()
					.penaltyDeath()
					.build());
		}
	}

	public static void registFlushEvents(Context context){
		// First trigger three minutes from now, then every three minutes (180,000 ms).
		AlarmSigner.getInstance(context).setAlarmTimeForService(EventFlushService.class, System.currentTimeMillis() + (3 * 60 * 1000), 3 * 60 * 1000);
	}
	
	/**
	 * 下载队列启动
	 */
	public static void registZeromDownload(Context context){
		// Starts the download queue now. The alarm below rescans it after one minute and then
		// every 30 minutes.
		DownloadHelper.getInstance().start();
		// 一段时间去扫描一次"秒"下载队列
		AlarmSigner.getInstance(context).setAlarmTimeForService(ZeromLoadQueueService.class, System.currentTimeMillis() + (1 * 60 * 1000), 30 * 60 * 1000);
	}

	public static void registLatestVideo(Context context){
		// Broadcasts waqu_action_latest_video_tip after 15 minutes, then every 15 minutes.
		AlarmSigner.getInstance(context).setAlarmTimeForBroadcast("waqu_action_latest_video_tip", System.currentTimeMillis() + (15 * 60 * 1000), 15 * 60 * 1000);
	}

	public static void registMessagePolling(Context context) {
		// Config.POLLING_INTERVAL serves as both the first delay and the repeat period.
		AlarmSigner.getInstance(context).setAlarmTimeForBroadcast("waqu_ra_action", System.currentTimeMillis() + Config.POLLING_INTERVAL, Config.POLLING_INTERVAL);
	}

	/**
	 * One hour is 3,600,000 ms, used for both the first delay and the period.
	 */
	public static void registRecordNet(Context context) {
		// 每小时记录一次网络状态（EventRecordNetStatusReceiver）
		AlarmSigner.getInstance(context).setAlarmTimeForBroadcast(EventRecordNetStatusReceiver.ACTION_RECORD_NET, System.currentTimeMillis() + 60 * 60 * 1000, 60 * 60 * 1000);
	}

	/**
	 * Imports favorites only when the local table is empty, so existing rows are never imported
	 * again.
	 */
	public static void checkFavorite() {
		List<FavVideo> list = FavVideoDao.getInstance().getAll(FavVideo.class);
		if(CommonUtil.isEmpty(list)){
			Favoriter.favoriteVideosToDb();
		}
	}

	public static void refreshCachedTopics(){
		TopicLike.refreshTopicLikeCache();
		TopicLike.refreshTopicRecomCache();
	}

	public static void setDefaultOfflineExpireTime(){
		// A stored 0 counts as unset, so a 0 is replaced with the default on every start.
		if(PrefsUtil.getLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, 0) == 0){
			//默认的离线缓存有效期
			PrefsUtil.saveLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, 259200000L);
		}
	}

	public static void clearOfflineData(){
		LocalVideoUtils.clearOfflineData();
	}

	public static void clearBeforeScandWids(){
		LdwEventDao.getInstance().cleanBySend();
	}

	public static void fetchRemoteSettings(){
		SettingsSync.fetchSettingsFromRemote();
	}
}
