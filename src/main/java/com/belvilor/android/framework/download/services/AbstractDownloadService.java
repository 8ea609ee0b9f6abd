/*
 * Runs download rounds in a background service, starting each round from an intent extra and
 * listening for a local broadcast as each video finishes. onStartCommand passes a command carrying
 * the extra to startDownload once per running instance, and subclasses set lastWid to the video
 * whose completion ends the round. When that video's broadcast arrives, the receiver picks the
 * next work from the video's concrete type, either re-downloading pending items or handing off and
 * stopping. For ZeromVideo it also keeps a per-day byte total in preferences and stops the service
 * once the total reaches the configured limit.
 */
package com.belvilor.android.framework.download.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.download.VideoExpireder;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DateUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.io.Serializable;
import java.util.List;

public abstract class AbstractDownloadService extends Service {
	
	/**
	 * Intent extra key that carries the work; a start command without it stops the service.
	 */
	public static final String FLAG_DOWNLOAD_EXTRA = "extra_download";
	
	public static final String CURRENT_DAY_DOWNLOAD_SPACE = "curday_download_space";
	public static final String ONE_AUTO_OFFLINE_DOWNLOAD_SIZE = "oneday_download_size";

	/**
	 * Set before startDownload and cleared in stopService, so later start commands are ignored
	 * while a round is running.
	 */
	private volatile boolean isStarted;
	/**
	 * wid of the video whose downloaded broadcast ends the current round; the receiver continues
	 * only for a matching wid.
	 */
	protected String lastWid;
	private DownloadedReceiver mDownloadedReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registReceivers();
		LogUtil.d("--------AbstractDownloadService.onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one lacking the extra, stops the service and still returns the default
		// start mode.
		if (! checkExtra(intent)) {
			stopService();
			return super.onStartCommand(intent, flags, startId);
		}
		//避免service未销毁的情况下接收到多个指令。
		if (! isStarted) {
			isStarted = true;
			//处理下载
			startDownload(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * isStarted is reset here so that a command arriving before the service is destroyed starts a
	 * new round.
	 */
	protected void stopService() {
		stopSelf();
		isStarted = false;
	}

	protected boolean checkExtra(Intent intent) {
		return intent != null && intent.hasExtra(FLAG_DOWNLOAD_EXTRA);
	}
	
	/**
	 * 处理要下载的视频信息
	 * @param intent
	 */
	protected abstract void startDownload(Intent intent);
	
	/**
	 * 完成一轮下载重新检测及下载添加的新的视频
	 */
	protected abstract void redownload(List<? extends Video> vList);

	@Override
	public void onDestroy() {
		LogUtil.d("----------AbstractDownloadService.onDestroy");
		// Stops the shared downloader singleton so queued downloads do not outlive the service.
		VideoDownloader.getInstance().stop();
		unRegistReceivers();
		super.onDestroy();
	}
	
	private void registReceivers() {
		mDownloadedReceiver = new DownloadedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(VideoDownloader.ACTION_DOWNLOADED);
		// Registered within the app only, so no other app can send it the downloaded action.
		LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadedReceiver, filter);
	}

	private void unRegistReceivers() {
		// The null check keeps onDestroy from failing if the receiver was never created.
		if (mDownloadedReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadedReceiver);
		}
	}
	
	private class DownloadedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	LogUtil.d("-------onReceive------ " + intent.getStringExtra("package"));
        	
        	// Downloaded broadcasts are dropped unless their package extra equals this app's
        	// package name.
        	if (VideoDownloader.ACTION_DOWNLOADED.equals(intent.getAction())) {
        		String packageName = intent.getStringExtra("package");
        		if (! context.getPackageName().equals(packageName)) {
        			return;
        		}
        	}
        	
        	Serializable obj = intent.getSerializableExtra(VideoDownloader.EXTRA_VIDEO);
        	// Only Video extras are handled; a null extra or any other object is ignored.
        	if (obj != null && obj instanceof Video) {
        		Video video = (Video)obj; 
        		//防止自动下载多次下载无驱视频
        		if (video instanceof ZeromVideo) {
        			// The day key is compared as an integer, and a stored key smaller than today's
        			// resets the running total to zero before today's key is saved.
        			String yearConcatDay = DateUtil.getYearConcatDay();
        			String curSpaceDay = PrefsUtil.getStringPrefs(CURRENT_DAY_DOWNLOAD_SPACE, "");
    				if (! StringUtil.isNull(curSpaceDay)) {
    					if (Integer.parseInt(curSpaceDay) < Integer.parseInt(yearConcatDay)) {
    						PrefsUtil.saveLongPrefs(ONE_AUTO_OFFLINE_DOWNLOAD_SIZE, 0L);
    					}
    				}
    				PrefsUtil.saveStringPrefs(CURRENT_DAY_DOWNLOAD_SPACE, yearConcatDay);
        			// The video's file length is added to the day's total and saved before the
        			// limit check, so the video that crosses the limit still counts. For example,
        			// a total of 900 plus a 200-byte video against a limit of 1000 gives 1100,
        			// which stops the service without notifying.
        			long videoLength = FileHelper.getVideoLength(video.wid, FileHelper.getOfflineDir());
        			long hasDownload = PrefsUtil.getLongPrefs(ONE_AUTO_OFFLINE_DOWNLOAD_SIZE, 0L);
        			long serverManage = PrefsUtil.getLongPrefs(VideoExpireder.ZEROM_DISK_COUNT, Config.DEFLAUT_ZEROM_SPACE);
        			PrefsUtil.saveLongPrefs(ONE_AUTO_OFFLINE_DOWNLOAD_SIZE, (hasDownload+videoLength));
        			if (hasDownload+videoLength >= serverManage) {
    					stopService();
    					return ;
    				}
        		}
        		// Only the round's last video moves work forward; earlier completions only update
        		// the counters.
        		if (video.wid.equals(lastWid)) {
        			notify(video);
        		}
        	}
        }
        
        /**
         * ZeromVideo hands over to ZeromLoadQueueService. OfflineVideo re-downloads any pending
         * offline videos, or else stops and passes the downloadable Zerom videos on. DownloadVideo
         * does the same with pending DownloadVideos and falls back to the first pending offline
         * video.
         */
        private void notify(Video video) {
        	if (video instanceof ZeromVideo) {
        		startService(new Intent(AbstractDownloadService.this, ZeromLoadQueueService.class));
        		stopService();
        	} else if (video instanceof OfflineVideo) {
        		List<? extends Video> unDownloadVideos = OfflineVideoDao.getInstance().getUnDownloadVideos();
        		if (CommonUtil.isEmpty(unDownloadVideos)) {
        			List<ZeromVideo> zeromList = ZeromVideoDao.getInstance().getDownloadableList();
        			// isStarted is cleared before the hand-off to DownloadHelper.
        			stopService();
        			if (! CommonUtil.isEmpty(zeromList)) {
        				DownloadHelper.getInstance().download(zeromList);
        			}
        		} else {
        			redownload(unDownloadVideos);
        		}
        	} else if (video instanceof DownloadVideo) {
        		List<? extends Video> vList = DownloadVideoDao.getInstance().getDownloadableList();
        		if (CommonUtil.isEmpty(vList)) {
        			List<? extends Video> offlineList = OfflineVideoDao.getInstance().getUnDownloadVideos();
        			stopService();
        			if (! CommonUtil.isEmpty(offlineList)) {
        				// Only the first pending offline video is passed on.
        				DownloadHelper.getInstance().download((OfflineVideo) offlineList.get(0));
        			}
        		} else {
        			redownload(vList);
        		}
        	}
        }
    }
}
