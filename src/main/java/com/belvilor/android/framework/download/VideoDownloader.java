/*
 * Downloads a video's segments one after another on a single worker thread, then moves the
 * finished files to the folder for the video's kind and records the result. Partial segments
 * resume from offsets kept in the splitter table. downloadVideo first tries to copy a file the
 * user already has; otherwise startDownload queues a task that parses segment URLs, runs every
 * segment, re-parses once on failure and hands the outcome to endDownload. Progress and status
 * reach an optional Handler through notifyObservers. The volatile mIsStop flag and the pool
 * interrupt, both set by stop(), are read by the worker loop, the transfer loop and the progress
 * timer, so an interrupted transfer ends without a recorded failure.
 */
package com.belvilor.android.framework.download;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.parser.DownloadUrlParser;
import com.belvilor.android.framework.parser.VideoResolu;
import com.belvilor.android.framework.store.dao.DownloadSplitterDao;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadSplitter;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.PrefsUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class VideoDownloader {

	public static final String ACTION_DOWNLOADED = Config.CLIENT_TAG + "action_video_downloaded";
	public static final String ACTION_LOCAL_TO_ADD = Config.CLIENT_TAG + "action_change_local_add";
	public static final String ACTION_LOCAL_TO_REDUCE = Config.CLIENT_TAG + "action_change_local_reduce";
	public static final String EXTRA_VIDEO = "waqu_extra_video";
	public static final String FLAG_DOWNLOAD_RESOLU = "flag_download_resolu";
	/**
	 * A finished segment file must be larger than this to be kept, and a transfer that leaves a
	 * file smaller than this counts as failed and is deleted.
	 */
	public static final int VIDEO_FILE_10KB = 10240;
	public static final int BUFFER_SIZE = 4096;

	private static VideoDownloader singleton;
	/**
	 * With a single thread, queued videos download strictly one after another; stop() shuts the
	 * pool down and downloadVideo builds a new one when it finds it shut down.
	 */
	private ExecutorService executorService; //线程池
	private DownloadUrlParser urlParser;
	/**
	 * Written on the caller's thread and read by the worker and timer threads; volatile makes the
	 * write visible to them without locking.
	 */
	private volatile boolean mIsStop;
	/**
	 * Stays null until setHandler is called, and while it is null notifyObservers sends nothing.
	 */
	private Handler mHandler;

	private VideoDownloader() {
		urlParser = new DownloadUrlParser();
		executorService = Executors.newFixedThreadPool(1);
	}

	/**
	 * Synchronized, so concurrent first calls still share one instance and one pool.
	 */
	public static synchronized VideoDownloader getInstance() {
		if (singleton == null) {
			singleton = new VideoDownloader();
		}
		return singleton;
	}

	/**
	 * The flag is set first so loops that test it between reads exit; shutdownNow interrupts the
	 * running worker, ending its 5-second wait or transfer, and queued tasks never run.
	 */
	public void stop() {
		mIsStop = true;
		executorService.shutdown();
		executorService.shutdownNow();
	}

	/**
	 * When the user already holds the file, it is copied into the target folder and the record is
	 * saved with status 3 without any network work. Only ZeromVideo, OfflineVideo and
	 * DownloadVideo have a target folder; any other type, or an empty existing path, falls through
	 * to a normal download.
	 */
	public void downloadVideo(final DownloadableVideo video) {
		//检查用户已有  
		if (FileHelper.downloadVideo(video.wid)) {
			//已有文件则直接复制
			String targetPath = "";
			String existsPath = FileHelper.getVideoExistsDir(video.wid);
			if (video instanceof ZeromVideo
					|| video instanceof OfflineVideo) {
				targetPath = FileHelper.getOfflineDir();
			} else if (video instanceof DownloadVideo) {
				targetPath = FileHelper.getRealDownloadsDir();
			}

			if (!TextUtils.isEmpty(targetPath) && !TextUtils.isEmpty(existsPath)) {
				// With del false, the existing copy stays where it is.
				copyExistsVideo(existsPath, targetPath, video.wid, false);
				//更新状态
				video.downloadStatus = 3;
				if (video instanceof ZeromVideo) {
					ZeromVideoDao.getInstance().update((ZeromVideo)video);
				} else if (video instanceof DownloadVideo) {
					DownloadVideoDao.getInstance().update((DownloadVideo) video);
				} else if (video instanceof OfflineVideo) {
					OfflineVideoDao.getInstance().update((OfflineVideo) video);
				}
				return ;
			}

		}
		//download
		if (executorService.isShutdown()) {
			// A pool shut down by stop() rejects new tasks, so a fresh one is made before
			// queueing.
			executorService = Executors.newFixedThreadPool(1);
		}
		// The flag is cleared on the caller's thread before the task is queued, so the worker
		// starts with it cleared.
		mIsStop = false;	
		startDownload(video);
	}

	private void notifyDownloaded(Video video) {
		Intent intent = new Intent(ACTION_DOWNLOADED);
		intent.putExtra(EXTRA_VIDEO, video);
		intent.putExtra("package", Application.getInstance().getPackageName());
		// Sent within the app only: the download services act on it.
		LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
	}

	// 移动文件
	private void copyExistsVideo(String existsPath, String targetPath, String wid, boolean del) {
		FileHelper.copyVideoFile(existsPath, targetPath, wid, del);
	}

	/**
	 * Builds a short type tag for the analytics events. Checks run in order, so the first matching
	 * type decides the tag, and any other type gives an empty tag.
	 */
	private String generalType(Video video) {
		return video instanceof ZeromVideo ? "z":
			video instanceof OfflineVideo ? "o" :
				video instanceof DownloadVideo ? "d" :
					"";
	}

	/**
	 * Logs analytics, then branches. On success it saves status 3 and updateTime, moves the
	 * segments out of the downloading folder, checks space, loads the image and preview, notifies
	 * flag 2 and broadcasts ACTION_LOCAL_TO_ADD. On failure it notifies flag 3, then saves status
	 * 4 and raises tryCount. Both paths end with notifyDownloaded unless there is no target
	 * folder.
	 */
	private void endDownload(boolean isSuccess, final DownloadableVideo video) {
		//下载完成分析
		Analytics.getInstance().event("dve", "wid:" + video.wid, "ctag:" + video.ctag,
				"seq:" + video.sequenceId, "h:" + CommonUtil.getUrlHost(video.url),
				"r:" + (isSuccess ? "1" : "0"), "d:" + video.duration * 1000L,
				"dt:" + generalType(video));

		if (isSuccess) {
			LogUtil.d("---------download.successAll " + video.wid);
			String targetPath = "";

			video.updateTime = System.currentTimeMillis();
			if (video instanceof ZeromVideo) {
				targetPath = FileHelper.getOfflineDir();
				video.downloadStatus = 3;
				ZeromVideoDao.getInstance().update((ZeromVideo)video);
			} else if (video instanceof DownloadVideo) {
				targetPath = FileHelper.getRealDownloadsDir();
				video.downloadStatus = 3;
				DownloadVideoDao.getInstance().update((DownloadVideo) video);

				// A pending offline record for the same wid is completed too. Its segments are
				// copied (del false) into the offline folder here, which must happen before the
				// move below deletes them from the downloading folder.
				OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);
				if (ov != null && ov.downloadStatus != 3) {
					ov.downloadStatus = 3;
					OfflineVideoDao.getInstance().update(ov);
					copyExistsVideo(FileHelper.getDownloadingDir(), FileHelper.getOfflineDir(), video.wid, false);
				}
			} else if (video instanceof OfflineVideo) {
				targetPath = FileHelper.getOfflineDir();
				video.downloadStatus = 3;
				OfflineVideoDao.getInstance().update((OfflineVideo) video);
			}

			// For a video of none of the three types, nothing is moved, observers get flag 3 and
			// the return skips notifyDownloaded.
			if (TextUtils.isEmpty(targetPath)) {
				notifyObservers(video, 3, -1, -1);
				return ;
			}
			// Runs before the move, so the new files are not yet counted in the offline folder's
			// size; video.fileSize, summed over all segments, is the amount freed when space is
			// short.
			VideoExpireder.getInstance().checkZeromVideo(video);
			copyExistsVideo(FileHelper.getDownloadingDir(), targetPath, video.wid, true);
			ImageUtil.syncLoadVideoImg(video);
			PreviewDownloader.getInstance().downloadPreview(video);
			notifyObservers(video, 2, -1, -1);

			Intent intent = new Intent();
			intent.setAction(VideoDownloader.ACTION_LOCAL_TO_ADD);
			intent.putExtra(VideoDownloader.EXTRA_VIDEO, video);
			// Goes through the Context rather than LocalBroadcastManager, unlike notifyDownloaded.
			Application.getInstance().sendBroadcast(intent);

		} else {//下载时失败
			notifyObservers(video, 3, -1, -1);

			if (video instanceof ZeromVideo) {//不再被扫描
				video.scaned = -1;
				video.tryCount++;
				video.downloadStatus = 4;
				ZeromVideoDao.getInstance().update((ZeromVideo) video);
			} else if (video instanceof OfflineVideo) {
				video.downloadStatus = 4;
				video.tryCount++;
				OfflineVideoDao.getInstance().update((OfflineVideo) video);
			} else if (video instanceof DownloadVideo) {
				video.downloadStatus = 4;
				video.tryCount++;
				DownloadVideoDao.getInstance().update((DownloadVideo) video);
			}
		}
		notifyDownloaded(video);
	}

	/**
	 * Upper-casing lets a lower-case stored name still match the enum; valueOf throws
	 * IllegalArgumentException for a name that is not a constant.
	 */
	private DownloadUrlParser.Resolu getDownloadResolu() {
		String resoluStr = PrefsUtil.getStringPrefs(FLAG_DOWNLOAD_RESOLU, DownloadUrlParser.Resolu.SUPER.toString());
		return DownloadUrlParser.Resolu.valueOf(resoluStr.toUpperCase());
	}

	private void startDownload(final DownloadableVideo video) {
		LogUtil.d("--------------download " + video.wid);
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				// A new id per run ties the start event and the end event of one attempt together.
				video.sequenceId = System.currentTimeMillis();
				final DownloadUrlParser.Resolu resolu = getDownloadResolu();
				notifyObservers(video, 0, -1, -1);

				//下载开始分析
				Analytics.getInstance().event("dvs", "wid:" + video.wid, "ctag:" + video.ctag,
						"seq:" + video.sequenceId, "ru:" + resolu.toString(),
						"h:" + CommonUtil.getUrlHost(video.url), "dt:" + generalType(video),
						"d:" + video.duration * 1000L);

				try {	
					// The wait can be interrupted by stop(), which ends the task: a download queued
					// after the stop clears mIsStop, so the flag alone would not stop this one.
					Thread.sleep(5 * 1000);//可被中断
				} catch (InterruptedException e) {
					LogUtil.e(e);
					return;
				}

				//解析
				VideoResolu videoUrl = null;
				// For a DownloadVideo, getVideoDownloadUrl is tried first and the full parse only
				// when it gives no URLs; other types go straight to the parse.
				if (video instanceof DownloadVideo) {
					videoUrl = urlParser.getVideoDownloadUrl(video, resolu, false);
					if (videoUrl == null || CommonUtil.isEmpty(videoUrl.urls)) {
						videoUrl = urlParser.parseVideoDownloadUrl(video, resolu, false);
					}
				} else {
					videoUrl = urlParser.parseVideoDownloadUrl(video, resolu, false);
				}

				if (videoUrl == null || CommonUtil.isEmpty(videoUrl.urls)) {
					endDownload(false, video);
					return;
				}
				LogUtil.d("----download.size " + videoUrl.urls.size() + " wid: " + video.wid);

				// fileSize adds up the lengths of finished segments, so it is reset before each
				// attempt.
				//分段下载
				int tries = 0;
				// At most two attempts. For example, the first download fails without a stop, so
				// tries goes 0 to 1 and a re-parse runs. If the second download also fails, tries
				// is 1, the loop breaks and the video is marked failed.
				while (true) {
					video.fileSize = 0;
					boolean result = download(videoUrl, video);
					if (result) {
						endDownload(true, video);
						return;
					}
					// A stop (pause, delete, a higher-priority service) ends the task unmarked; a
					// failed segment is retried once with a fresh parse, then the video is failed.
					if (mIsStop || Thread.currentThread().isInterrupted()) {
						return;
					}
					if (tries++ > 0) {
						break;
					}

					//下载不结束就继续解析 resoluType就是标示的重新解析方式
					switch (videoUrl.resoluType) {
					case 1:
						videoUrl = urlParser.parseVideoUrlForFlvab(video, resolu, false);
						if (videoUrl == null || CommonUtil.isEmpty(videoUrl.urls)) {
							videoUrl = urlParser.getVideoDownloadUrl(video, resolu, false);
						}
						break;
					case 2:
						videoUrl = urlParser.parseVideoUrlForFlvcd(video, resolu, false);
						if (videoUrl == null || CommonUtil.isEmpty(videoUrl.urls)) {
							videoUrl = urlParser.parseVideoUrlForFlvab(video, resolu, false);
							if (videoUrl == null || CommonUtil.isEmpty(videoUrl.urls)) {
								videoUrl = urlParser.getVideoDownloadUrl(video, resolu, false);
							} 
						}
						break;
					case 6:
						videoUrl = urlParser.getVideoDownloadUrl(video, resolu, false);
						break;
					default:
						videoUrl = null;
						break;
					}
					// An empty re-parse ends the loop without a second attempt.
					if (!(videoUrl != null && !CommonUtil.isEmpty(videoUrl.urls))) {
						break;
					}
				}

				endDownload(false, video);
			}
		});
	}
	
	/**
	 * Segment i is saved as wid plus "." plus i, and the first failing segment stops the run.
	 * Segments already finished are skipped inside startDownloadSegments, so a retry resumes where
	 * the last run stopped. An empty list returns false.
	 */
	private boolean download(VideoResolu videoUrl, DownloadableVideo video) {
		for (int i = 0; i < videoUrl.urls.size(); i++) {
			if (!startDownloadSegments(video, videoUrl.urls.get(i), i)) {
				return false;
			} else if (i == videoUrl.urls.size() - 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves status 1 for Offline and Download records, then returns true at once for a finished
	 * segment file over 10 KB. Otherwise the transfer resumes or starts from 0. For example, wid
	 * "a" at index 2 uses "a.2" when finished and "a.2.downloading" while partial.
	 */
	private boolean startDownloadSegments(DownloadableVideo video, String url, int index) {
		video.downloadStatus = 1;
		if (video instanceof OfflineVideo) {
			OfflineVideoDao.getInstance().update((OfflineVideo) video);
		} else if (video instanceof DownloadVideo) {
			DownloadVideoDao.getInstance().update((DownloadVideo) video);
		}

		//判断是否已经下载
		String downloadedFilePath = FileHelper.getDownloadingDir() + video.wid + "." + index;
		File downloadedFile = new File(downloadedFilePath);
		if (downloadedFile.exists()) {
			if (downloadedFile.length() > VIDEO_FILE_10KB) {
				LogUtil.i("-----------already download, wid: " + video.wid + " size: " + downloadedFile.length());
				//设置下载视频总大小
				video.fileSize += downloadedFile.length();
				return true;
			}
			downloadedFile.delete();
		}

		long seekTo = 0;
		String downloadingFilePath = downloadedFilePath + ".downloading";
		File downloadingFile = new File(downloadingFilePath);
		//获取已下载的视频分片
		DownloadSplitter ds = DownloadSplitterDao.getInstance().getForEq(DownloadSplitter.class, "url", url);
		if (downloadingFile.exists() && ds != null) {//下载中的文件和下载信息都得存在
			// The splitter row is looked up by URL, so a re-parse that returns different URLs
			// restarts those segments from byte 0.
			seekTo = ds.downLength;
			LogUtil.i("------------download splitter: " + video.wid + ", url: " + url);
		}
		LogUtil.i("------------StartDownload wid: " + video.wid + ", url: " + url);
		//开始下载
		if (download(url, downloadingFile, video, seekTo)) {
			if (downloadingFile.exists()) {
				// Renaming away the .downloading suffix turns the partial file into a finished
				// segment that later runs skip.
				downloadingFile.renameTo(downloadedFile);
			}
			//删除下载信息
			DownloadSplitterDao.getInstance().delete(DownloadSplitterDao.getInstance().getForEq(DownloadSplitter.class, "url", url));
			//设置下载视频总大小
			video.fileSize += downloadedFile.length();
			LogUtil.i("------------downloaded, wid: " + video.wid + " url: " + url);
			return true;
		}
		LogUtil.d("------------download failed, wid: " + video.wid + " url: " + url);
		return false;
	}

	/**
	 * Sends a GET with a Range from seekTo and writes the body into the file starting at seekTo.
	 * The absolute offset is saved after each buffer, and a timer posts progress every second.
	 * Returns true only when the body was read to its end, the file reaches 10 KB and no stop was
	 * requested.
	 */
	private boolean download(String videoUrl, File file, final DownloadableVideo video, long seekTo) {
		LogUtil.d("------download file: " + video.wid);
		boolean result = true;
		BufferedInputStream input = null;
		RandomAccessFile output = null;
		HttpClient client = ServiceManager.getNetworkService().getHttpClient();
		HttpGet get = new HttpGet(videoUrl);
		get.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		get.addHeader("Accept-Encoding", "gzip,deflate,sdch");
		get.addHeader("Accept-Language", "zh-CN,zh;q=0.8");
		get.addHeader("Connection", "keep-alive");
		// Requests bytes from seekTo to the end so a partial segment can be resumed. A server that
		// ignores Range sends the whole file with status 200, which is then written from byte 0.
		get.addHeader("Range", "bytes=" + seekTo + "-");
		if (!video.url.contains("tudou.com")) {
			get.addHeader("User-Agent","Mozilla/5.0 (Linux; Android 4.1; Galaxy Nexus Build/JRN84D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
		}
		final Timer timer = new Timer();
		try {
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			String status = String.valueOf(statusCode);
			LogUtil.d("------download status code:" + status);
			// Any 2xx status is accepted. For any other status the finally block still runs, but
			// the size check below it is skipped.
			if (status.startsWith("2")) {//these code is ok
				if (statusCode != 206) {
					seekTo = 0;
				}
				HttpEntity  entity = response.getEntity();
				// The length is -1 when the server gives none; for a 206 response it counts only
				// the remaining bytes, which the progress total adds to the earlier segments'
				// fileSize.
				final long fileLength = entity.getContentLength();
				input = new BufferedInputStream(entity.getContent());
				// In "rwd" mode each write of file content goes synchronously to storage, so the
				// saved offset does not run ahead of the data.
				output = new RandomAccessFile(file, "rwd");
				output.seek(seekTo);
				//分段下载文件的片长度
				int length;
				byte[] buffer = new byte[BUFFER_SIZE];
				// downLength counts only this session's bytes; the splitter stores seekTo plus that
				// count, the absolute resume offset.
				int downLength = 0;
				// Runs on the timer's own thread, first after 1 s and then every second, reporting
				// the wid's bytes in the downloading folder against the expected total; once the
				// flag is set the task cancels itself.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (mIsStop) {
							cancel();
						} else {
							notifyObservers(video, 1,
									FileHelper.getVideoLength(video.wid, FileHelper.getDownloadingDir()), video.fileSize + fileLength);
						}
					}
				}, 1000, 1000);

				// The read comes before the flag test, so a buffer read after a stop is dropped
				// and length stays positive, which leaves result false.
				while ((length = input.read(buffer)) != -1 && !mIsStop && !Thread.currentThread().isInterrupted()) {
					//设置下载视频分片大小
					downLength += length;
					output.write(buffer, 0, length);
					// For example, with seekTo 100000, three full 4096-byte reads save 112288.
					updateSplitter(video.wid, videoUrl, seekTo + downLength);
				}
				// Only a transfer read to its end is complete; one cut short by a stop (the flag, or
				// the interrupt of the stopped pool) is not.
				result = length == -1;
			} else {
				return false;
			}
		} catch (IOException e) {
			LogUtil.d("Download failed, message: " + e.getMessage());
			result = false;
		} finally {
			try {
				timer.cancel();
				timer.purge();
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				LogUtil.e(e);
			}
			client.getConnectionManager().shutdown();
		}
		//容错
		if (file.exists() && file.length() < VIDEO_FILE_10KB) {
			result = false;
			file.delete();
		}
		// The flag is tested again because a stop can arrive after the body has been read to its
		// end.
		return result && !(mIsStop);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * The flag becomes what, and both sizes are divided by 1000 and cast to int; a -1 size becomes
	 * 0 through long division.
	 */
	private void notifyObservers(DownloadableVideo video, int flag, long chunkSize, long fileSize) {
		if (mHandler != null) {
			Message message = mHandler.obtainMessage(flag, (int)(chunkSize / 1000), (int)(fileSize / 1000), video);
			mHandler.sendMessage(message);
		}
	}


	/********************** 文件分段管理 *****************************/

	/**
	 * @param url 下载文件地址
	 * @param len 已下载的长度
	 */
	private void updateSplitter(String wid, String url, long len) {
		//保存数据库
		DownloadSplitter ds = new DownloadSplitter();
		// A new row is built for every buffer; startDownloadSegments finds it by url, and len is
		// the absolute byte offset to resume from.
		ds.wid = wid;
		ds.url = url;
		ds.downLength = len;
		ds.updateTime = System.currentTimeMillis();

		DownloadSplitterDao.getInstance().saveOrUpdate(ds);
	}
}
