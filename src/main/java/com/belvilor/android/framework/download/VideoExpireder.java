/*
 * Frees room in the offline folder by deleting ZeromVideo records and their files, and decides
 * whether automatic offline downloads may continue. checkZeromVideo, called after a finished
 * download, asks checkSpace and, when space is short, calls delZeromVideo. That method walks the
 * candidates from the end of the list until the freed sizes reach the target. Each delete
 * broadcasts ACTION_LOCAL_TO_REDUCE. downloadable reads a settings flag, a stored day and a daily
 * size total.
 */
package com.belvilor.android.framework.download;

import android.content.Intent;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.download.services.AbstractDownloadService;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DateUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoExpireder {
	public static final String ZEROM_DISK_COUNT = "zerom_disk_count";

	/**
	 * 50 MiB, 52,428,800 bytes: the minimum free disk, the slack subtracted from usage, and the
	 * default amount to free.
	 */
	private static final int DEFAUT_SIZE = 50 * 1024 * 1024;
	private static VideoExpireder instance;
	
	private VideoExpireder() {}

	public synchronized static VideoExpireder getInstance() {
		if (instance == null) {
			instance = new VideoExpireder();
		}
		return instance;
	}


	/**
	 * 查询可被删除的视频
	 */
	private List<ZeromVideo> getDeleteableZeromVideos() {
		// A record becomes a candidate when FileHelper.downloadOfflineVideo reports a file for its
		// wid; the list keeps the DAO's order.
		List<ZeromVideo> videos = ZeromVideoDao.getInstance().getAll(ZeromVideo.class);
		List<ZeromVideo> returnList = new ArrayList<ZeromVideo>();
		for(ZeromVideo video : videos){
			if (FileHelper.downloadOfflineVideo(video.wid)) {
				returnList.add(video);
			}
		}
		return returnList;
	}


	/**
	 * 从列表末尾开始删除视频，直到删除的大小达到 spaceSize
	 * @param spaceSize 需要释放的大小
	 */
	public synchronized void delZeromVideo(long spaceSize) {
		long count = 0;
		List<ZeromVideo> downloadList = getDeleteableZeromVideos();
		if (!CommonUtil.isEmpty(downloadList)) {
			// For a target of 60 MB with a last video of 40 MB and one before it of 30 MB, two
			// deletions raise count to 70 MB and the loop stops. A video whose fileSize is 0 adds
			// nothing, so deletion goes on.
			for (int i = downloadList.size() - 1; i >= 0; i--) {
				if (count < spaceSize) {
					count += delete(downloadList.get(i));
				} else {
					break;
				}
			}
		}
	}

	/**
	 * 可用空间不少于50M，且离线目录已用空间减去50M后小于设定值时返回true
	 */
	public boolean checkSpace() {
		boolean hasSpace = false;
		if( FileHelper.getAvailableDiskCount() >= DEFAUT_SIZE) {
			long usedZeromLen = FileHelper.getDirSize(new File(FileHelper.getOfflineDir()));
			long zeromLen = PrefsUtil.getLongPrefs(ZEROM_DISK_COUNT, Config.DEFLAUT_ZEROM_SPACE);
			// hasSpace is true when there is room: at least 50 MB is free on disk
			// and usage minus 50 MB is under the limit. Callers treat false as a sign they need to
			// delete.
			if (usedZeromLen - DEFAUT_SIZE < zeromLen) {
				hasSpace = true;
			}
		}
		return hasSpace;
	}



	public boolean downloadable() {
		// Automatic offline switched off in Settings ("flag_auto_save_next").
		if (!PrefsUtil.getBooleanPrefs("flag_auto_save_next", true)) {
			return false;
		}
		String yearConcatDay =  DateUtil.getYearConcatDay();
		String curSpaceDay = PrefsUtil.getStringPrefs(AbstractDownloadService.CURRENT_DAY_DOWNLOAD_SPACE, "");
		// Both days are compared as integers, and a stored day before today allows downloads
		// again; parseInt throws NumberFormatException on a non-numeric value.
		if (StringUtil.isNull(curSpaceDay)
				|| Integer.parseInt(curSpaceDay) < Integer.parseInt(yearConcatDay)) {
			return true;
		}
		// On the same day, downloads are allowed only while that day's automatic offline total
		// stays under the limit.
		if (PrefsUtil.getLongPrefs(AbstractDownloadService.ONE_AUTO_OFFLINE_DOWNLOAD_SIZE, 0L) < 
				PrefsUtil.getLongPrefs(ZEROM_DISK_COUNT, Config.DEFLAUT_ZEROM_SPACE)) {
			return true;
		}
		return false;
	}

	public void checkZeromVideo(Video video) {
		if((video instanceof ZeromVideo || video instanceof OfflineVideo) && !checkSpace()) {
			// A fileSize of 0 makes it free the default 50 MiB instead.
			delZeromVideo(video.fileSize == 0 ? DEFAUT_SIZE : video.fileSize);
		}
	}

	/**
	 * Returns the record's stored fileSize, which is the amount delZeromVideo adds toward its
	 * target.
	 */
	public long delete(ZeromVideo video) {
		LogUtil.d("-----------deleted: " + video.wid);
		ZeromVideoDao.getInstance().delete(video);
		FileHelper.deleteVideoForDir(video.wid, FileHelper.getOfflineDir());
		Intent intent = new Intent(VideoDownloader.ACTION_LOCAL_TO_REDUCE);
		intent.putExtra(VideoDownloader.EXTRA_VIDEO, video);
		Application.getInstance().sendBroadcast(intent);
		return video.fileSize;
	}
}
