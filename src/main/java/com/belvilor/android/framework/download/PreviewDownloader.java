package com.belvilor.android.framework.download;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.net.NetworkService;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.StringUtil;

import java.io.File;

/**
 * Fetches a video's preview clip to getPreviewDir() + wid; a temporary file is renamed only when
 * the whole clip has arrived.
 */
public class PreviewDownloader {

	public interface OnRreviewDownloadProgress extends NetworkService.DownloadProgress {
	}

	private static class PreviewDownloaderHolder {
		private static PreviewDownloader instance = new PreviewDownloader();
	}

	public static PreviewDownloader getInstance() {
		return PreviewDownloaderHolder.instance;
	}

	private PreviewDownloader() {
	}

	public void downloadPreview(Video video) {
		downloadPreview(video, null);
	}

	/**
	 * Blocking; progress (0-100) is reported on the calling thread. Stops when the thread is
	 * interrupted.
	 */
	public boolean downloadPreview(Video video, OnRreviewDownloadProgress progress) {
		if (video == null || StringUtil.isNull(video.preview)) {
			return false;
		}
		if (FileHelper.downloadPreviewVideo(video.wid)) {
			return true;
		}
		boolean result = ServiceManager.getNetworkService().download(video.preview,
				new File(FileHelper.getPreviewDir() + video.wid), progress);
		if (result && progress != null) {
			progress.onProgress(100);
		}
		return result;
	}
}
