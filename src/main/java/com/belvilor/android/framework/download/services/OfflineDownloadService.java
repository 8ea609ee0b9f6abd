package com.belvilor.android.framework.download.services;

import android.content.Intent;

import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.LogUtil;

import java.util.List;

public class OfflineDownloadService extends AbstractDownloadService {
	
	@Override
	protected void startDownload(Intent intent) {
		LogUtil.d("----------------OfflineDownloadService.startDownload");
		OfflineVideo video = (OfflineVideo) intent.getSerializableExtra(AbstractDownloadService.FLAG_DOWNLOAD_EXTRA);
		doDownload(video);
	}
	
	@Override
	protected void redownload(List<? extends Video> vList) {
		LogUtil.d("----------------OfflineDownloadService.redownload");
		if (! CommonUtil.isEmpty(vList)) {
			lastWid = vList.get(vList.size() - 1).wid;
			for (Video v : vList) {
				VideoDownloader.getInstance().downloadVideo((DownloadableVideo) v);
			}
		}
	}
	
	private void doDownload(OfflineVideo downloadable) {
		if (downloadable == null) {
			stopService();
		} else {
			lastWid = downloadable.wid;
			VideoDownloader.getInstance().downloadVideo(downloadable);
		}
	}
}
