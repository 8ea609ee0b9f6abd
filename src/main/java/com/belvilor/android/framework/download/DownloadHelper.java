/*
 * Routes video downloads to three Android services, ranked real first, then offline, then zerom,
 * and shares one instance through a lazy holder. The single-video entry points first look for a
 * finished or reusable local file and start a service only when none is found, stopping
 * lower-ranked services so one runs at a time. start() picks the next queued item from the three
 * DAOs in that same order, while pause() and delete() stop every service first. A paused video's
 * wid is kept in preferences under one key until start() clears it.
 */
package com.belvilor.android.framework.download;

import android.content.Intent;
import android.text.TextUtils;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.download.services.AbstractDownloadService;
import com.belvilor.android.framework.download.services.OfflineDownloadService;
import com.belvilor.android.framework.download.services.RealDownloadService;
import com.belvilor.android.framework.download.services.ZeromDownloadService;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadHelper {
	
	/**
	 * Preference key for the wid of the paused video; pause() writes it and start() removes it.
	 */
	public static final String FLAG_PAUSE_DOWNLOAD_WID = "pause_download_wid";
	
	private DownloadHelper () {}
	
	/**
	 * The JVM initialises this holder on the first getInstance() call, so the instance is created
	 * lazily and only once, without locking.
	 */
	private static class DownloadHelperHolder {
		private static DownloadHelper instance = new DownloadHelper();
	}

	public static DownloadHelper getInstance () {
		return DownloadHelperHolder.instance;
	}
	
	/**
	 * When FileHelper.downloadRealDownVideo returns true for the wid, the record is saved with
	 * downloadStatus 3 and no service starts. Unlike the other entry points, this path does not
	 * check the network.
	 */
	public void download(DownloadVideo video) {
		if(FileHelper.downloadRealDownVideo(video.wid)) {
			video.downloadStatus = 3;
			DownloadVideoDao.getInstance().update(video);
		} else if(!check(video, FileHelper.getRealDownloadsDir())) {
			// If the real service is already running, nothing is started and the video is not
			// handed over. Otherwise the offline and zerom services are stopped so the real
			// download runs alone.
			if(!Application.isRuningService(Application.getInstance(), RealDownloadService.class.getName())) {			
				if(Application.isRuningService(Application.getInstance(), OfflineDownloadService.class.getName())) {
					Intent intent = new Intent(Application.getInstance(), OfflineDownloadService.class);					
					Application.getInstance().stopService(intent);
				}
				if(Application.isRuningService(Application.getInstance(), ZeromDownloadService.class.getName())) {
					Intent intent = new Intent(Application.getInstance(), ZeromDownloadService.class);					
					Application.getInstance().stopService(intent);
				}
				Intent intent = new Intent(Application.getInstance(), RealDownloadService.class);
				intent.putExtra(AbstractDownloadService.FLAG_DOWNLOAD_EXTRA, video);
				Application.getInstance().startService(intent);
			}
		}
	}
	
	/**
	 * Same as the real path, except a service starts only on a stable network and only when
	 * neither the real nor the offline service is running.
	 */
	public void download(OfflineVideo video) {
		if(FileHelper.downloadOfflineVideo(video.wid)) {
			video.downloadStatus = 3;
			OfflineVideoDao.getInstance().update(video);
		} else if(!check(video, FileHelper.getOfflineDir())) {
			if(NetworkUtil.isStabled(Application.getInstance())) {
				if(!Application.isRuningService(Application.getInstance(), RealDownloadService.class.getName()) && 
					!Application.isRuningService(Application.getInstance(), OfflineDownloadService.class.getName())) {				
					if(Application.isRuningService(Application.getInstance(), ZeromDownloadService.class.getName())) {
						Intent intent = new Intent(Application.getInstance(), ZeromDownloadService.class);					
						Application.getInstance().stopService(intent);
					}
					Intent intent = new Intent(Application.getInstance(), OfflineDownloadService.class);
					intent.putExtra(AbstractDownloadService.FLAG_DOWNLOAD_EXTRA, video);
					Application.getInstance().startService(intent);
				}
			}
		}
	}
	
	/**
	 * Zerom downloads rank lowest: they never stop another service and are skipped while the real
	 * or offline service runs.
	 */
	public void download(List<ZeromVideo> videoList) {
		if(NetworkUtil.isStabled(Application.getInstance())) {
			if(!Application.isRuningService(Application.getInstance(), RealDownloadService.class.getName()) && 
					!Application.isRuningService(Application.getInstance(), OfflineDownloadService.class.getName())) {				
				Intent intent = new Intent(Application.getInstance(), ZeromDownloadService.class);
				// The cast requires the caller to pass an ArrayList; any other List type throws
				// ClassCastException here.
				intent.putExtra(AbstractDownloadService.FLAG_DOWNLOAD_EXTRA, (ArrayList<ZeromVideo>) videoList);
				Application.getInstance().startService(intent);
			}
		}
	}
	
	/**
	 * Returns true when a copy of the video exists elsewhere and is copied into dir, which lets
	 * the callers skip starting a service. A null or empty path leaves copy false.
	 */
	private boolean check(Video video, String dir) {
		boolean copy = false;
		//已存在的视频文件拷贝到目标目录
		String videoPath = FileHelper.getVideoExistsDir(video.wid);
		if(!TextUtils.isEmpty(videoPath)) {
			FileHelper.copyVideoFile(videoPath, dir, video.wid, false);
			copy = true;
		}
		return copy;
	}
	
	public void pause(Video video) {
		stop();
		PrefsUtil.saveStringPrefs(FLAG_PAUSE_DOWNLOAD_WID, video.wid);
	}
	
	/**
	 * Stops all services and then reschedules from the queues.
	 */
	public void delete(Video video) {
		stop();
		start();
	}

	/**
	 * Clearing the pause key first means any call to start() resumes scheduling, even when there
	 * is no network.
	 */
	public void start() {
		PrefsUtil.delete(FLAG_PAUSE_DOWNLOAD_WID);
		if(NetworkUtil.isStabled(Application.getInstance())) {
			List<? extends Video> list = DownloadVideoDao.getInstance().getDownloadableList();
			if(!CommonUtil.isEmpty(list)) {
				Intent intent = new Intent(Application.getInstance(), RealDownloadService.class);
				// Only the first queued item is sent; the service receives a single video.
				intent.putExtra(AbstractDownloadService.FLAG_DOWNLOAD_EXTRA, list.get(0));
				Application.getInstance().startService(intent);
			} else {
				list = OfflineVideoDao.getInstance().getUnDownloadVideos();
				if(!CommonUtil.isEmpty(list)) {
					Intent intent = new Intent(Application.getInstance(), OfflineDownloadService.class);
					intent.putExtra(AbstractDownloadService.FLAG_DOWNLOAD_EXTRA, list.get(0));
					Application.getInstance().startService(intent);
				} else {
					// Zerom videos are queued only when VideoExpireder allows it, and they go out
					// as one whole list.
					if(VideoExpireder.getInstance().downloadable()) {
						list = ZeromVideoDao.getInstance().getDownloadableList();
						if(!CommonUtil.isEmpty(list)) {
							Intent intent = new Intent(Application.getInstance(), ZeromDownloadService.class);
							intent.putExtra(AbstractDownloadService.FLAG_DOWNLOAD_EXTRA, (ArrayList<ZeromVideo>)list);
							Application.getInstance().startService(intent);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each stopService call is made without checking whether that service is running.
	 */
	public void stop() {
		//停止ZeromService
		Application.getInstance().stopService(new Intent(Application.getInstance(), ZeromDownloadService.class));
		//停止OfflineService
		Application.getInstance().stopService(new Intent(Application.getInstance(), OfflineDownloadService.class));
		//停止RealService
		Application.getInstance().stopService(new Intent(Application.getInstance(), RealDownloadService.class));
	}
}
