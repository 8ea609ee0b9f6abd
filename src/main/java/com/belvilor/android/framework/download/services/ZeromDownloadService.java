/*
 * Handles lists of ZeromVideo. For each video it either records the video as finished from an
 * existing offline copy or queues it with the downloader. It stops at once when no video set
 * lastWid, since then no completion is awaited.
 */
package com.belvilor.android.framework.download.services;

import android.content.Intent;

import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ZeromDownloadService extends AbstractDownloadService {
	
	@Override
	@SuppressWarnings("unchecked")
	protected void startDownload(Intent intent) {
		LogUtil.d("----------------ZeromDownloadService.startDownload");
		// The cast is unchecked, so elements of the wrong type only fail later, when the list is
		// iterated.
		ArrayList<ZeromVideo> zeromVideos = (ArrayList<ZeromVideo>) intent.getSerializableExtra(AbstractDownloadService.FLAG_DOWNLOAD_EXTRA);
		doDownload(zeromVideos);
	}
	
	@Override
	protected void redownload(List<? extends Video> vList) {
		LogUtil.d("----------------ZeromDownloadService.redownload");
		doDownload(vList);
	}
	
	/**
	 * lastWid is the last video handed on to be downloaded: one already on the device is copied or
	 * skipped and sends no downloaded broadcast. With none handed on, the service stops.
	 */
	private void doDownload(List<? extends Video> vList) {
		// Cleared first so that a wid from an earlier round cannot keep the service running.
		lastWid = null;
		if (! CommonUtil.isEmpty(vList)) {
			for (Video v : vList) {
				// lastWid takes each wid for which FileHelper.downloadVideo returns false, so the
				// last such video in list order wins.
				if (! FileHelper.downloadVideo(v.wid)) {
					lastWid = v.wid;
				}
				// When the offline copy can be used, the record gets fixed scaned, tryCount and
				// downloadStatus values and is saved instead of being queued.
				if (v instanceof ZeromVideo && FileHelper.downloadOfflineVideo(v.wid)) {
					ZeromVideo zeromVideo = (ZeromVideo) v;
					zeromVideo.scaned = -1;
					zeromVideo.tryCount = 4;
					zeromVideo.downloadStatus = 4;
					ZeromVideoDao.getInstance().update(zeromVideo);
				} else {
					VideoDownloader.getInstance().downloadVideo((DownloadableVideo) v);
				}
			}
		}
		if (lastWid == null) {
			stopService();
		}
	}
}
