/*
 * Assembles lists of locally held videos from several DAOs and deletes offline videos past their
 * expiry. The lists are merged with removeRepeatVideos, so a wid already present is not added
 * twice. Offline records are sorted newest first by updateTime before downloaded lists are
 * appended, and appended entries keep their DAO order.
 */
package com.belvilor.android.general_women.components;

import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalVideoUtils {

	/**
	 * 获取所有本地视频（离线缓存（已下载）+ 用户上传）
	 * @return
	 */
	public static List<Video> getAllLocalVideos(){
		List<Video> localVideos = new ArrayList<Video>();

		//离线缓存（已下载）
		localVideos.addAll(getOfflineDownloadVideos());

		//合并用户上传
		localVideos.addAll(removeRepeatVideos(localVideos, DownloadVideoDao.getInstance().getDownloadedList()));
		return localVideos;
	}

	/**
	 * 获取离线缓存（已下载）
	 * @return
	 */
	public static List<Video> getOfflineDownloadVideos(){
		List<Video> localVideos = new ArrayList<Video>();

		//离线缓存（已下载）
		localVideos.addAll(OfflineVideoDao.getInstance().getDownloadVideos());

		//降序排序
		LocalVideoUtils.sortVideosByUpdateTime(localVideos);

		//合并已下载视频（去重）
		localVideos.addAll(removeRepeatVideos(localVideos, ZeromVideoDao.getInstance().getDownloadedList()));
		return localVideos;
	}

	/**
	 * 获取离线缓存（未下载、已下载、过期） 降序排序
	 * @return
	 */
	public static List<Video> getAllOfflineVideos(){
		List<Video> localVideos = new ArrayList<Video>();
		localVideos.addAll(OfflineVideoDao.getInstance().getAll(OfflineVideo.class));
		sortVideosByUpdateTime(localVideos);
		localVideos.addAll(removeRepeatVideos(localVideos, ZeromVideoDao.getInstance().getDownloadedList()));
		return localVideos;
	}

	/**
	 * 清除过期的离线视频
	 */
	public static void clearOfflineData(){
		// With the default expiry of 0, every downloaded offline video whose updateTime is not in
		// the future is deleted. Example: updateTime 1,000, expire 500 and now 1,600 give 1,500 ≤
		// 1,600, so both the record and its files in the offline dir go.
		long expire = PrefsUtil.getLongPrefs("flag_offline_expire", 0);
		List<Video> list = OfflineVideoDao.getInstance().getDownloadVideos();
		//清除过期数据
		for(int i=0; i<list.size(); i++) {
			Video v = list.get(i);
			if(v.getUpdateTime() + expire <= System.currentTimeMillis()){
				OfflineVideoDao.getInstance().delete((OfflineVideo) v);
				FileHelper.deleteVideoForDir(v.wid, FileHelper.getOfflineDir());
			}
		}
	}

	/**
	 * 按照更新时间降序排序
	 * @param localVideos
	 */
	public static void sortVideosByUpdateTime(List<Video> localVideos){
		Collections.sort(localVideos, new Comparator<Video>() {
			@Override
			public int compare(Video lhs, Video rhs) {
				// The larger updateTime sorts first: for lhs 5 and rhs 3 it returns -1, putting 5
				// ahead.
				return lhs.updateTime < rhs.updateTime ? 1 : (lhs.updateTime == rhs.updateTime ? 0 : -1);
			}
		});
	}

	/**
	 * 删除重复视频（视频已存在）
	 * @param srcVideos
	 * @param targetVideos
	 */
	public static List<Video> removeRepeatVideos(List<Video> srcVideos, List<? extends Video> targetVideos){
		List<Video> video_result;
		// Returns the targets whose wid matches no source wid. An empty target gives an immutable
		// empty list, and an empty source gives the target list itself. Otherwise matches are
		// removed from targetVideos in place, so the caller's list changes, and a copy of what
		// remains is returned. Example: sources a, b and targets b, c, b give [c].
		if(CommonUtil.isEmpty(targetVideos)){
			video_result = Collections.emptyList();
		} else if(CommonUtil.isEmpty(srcVideos)){
			video_result = (ArrayList<Video>)targetVideos;
		} else {
			for (int i = 0; i < srcVideos.size(); i++) {
				Video ev = srcVideos.get(i);
				//移除已存在的视频
				for (int j = 0; j < targetVideos.size(); j++) {
					Video tv = targetVideos.get(j);
					if(tv.wid.equals(ev.wid)){
						targetVideos.remove(j);
						// Stepping back after a removal keeps the element that slid into slot j
						// from being skipped.
						j--;
					}
				}
			}
			video_result = new ArrayList<Video>(targetVideos);
		}
		return video_result;
	}

	/**
	 * 根据wid删除视频（视频已存在）
	 * @param srcVideos
	 * @param video
	 */
	public static void removePointedVideo(List<Video> srcVideos,  Video video){
		// Removes every entry with the video's wid, not only the first; a null video or an empty
		// list does nothing.
		if(!CommonUtil.isEmpty(srcVideos) && video != null){
			for (int i = 0; i < srcVideos.size(); i++) {
				Video ev = srcVideos.get(i);
				if(ev.wid.equals(video.wid)){
					srcVideos.remove(i);
					i--;
				}
			}
		}
	}
}
