package com.belvilor.android.framework.download;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetches a video's preview clip to getPreviewDir() + wid; a temporary file is renamed only when
 * the whole clip has arrived.
 */
public class PreviewDownloader {

	public interface OnRreviewDownloadProgress {
		void onProgress(int progress);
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
		boolean result = false;
		File tmpFile = null;
		HttpClient client = ServiceManager.getNetworkService().getHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(video.preview));
			if (response.getStatusLine().getStatusCode() / 100 == 2) {
				HttpEntity entity = response.getEntity();
				long total = entity.getContentLength();
				tmpFile = File.createTempFile("pv_" + video.wid, ".tmp", new File(FileHelper.getPreviewDir()));
				InputStream input = entity.getContent();
				OutputStream output = new FileOutputStream(tmpFile);
				try {
					byte[] buffer = new byte[VideoDownloader.BUFFER_SIZE];
					long done = 0;
					int lastPercent = -1;
					int length;
					while ((length = input.read(buffer)) != -1) {
						if (Thread.currentThread().isInterrupted()) {
							return false;
						}
						output.write(buffer, 0, length);
						done += length;
						int percent = total > 0 ? (int) (done * 100 / total) : 0;
						if (progress != null && percent != lastPercent) {
							lastPercent = percent;
							progress.onProgress(percent);
						}
					}
				} finally {
					output.close();
					input.close();
				}
				result = tmpFile.renameTo(new File(FileHelper.getPreviewDir() + video.wid));
				if (result && progress != null) {
					progress.onProgress(100);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (tmpFile != null && tmpFile.exists()) {
				tmpFile.delete();
			}
			client.getConnectionManager().shutdown();
		}
		return result;
	}
}
