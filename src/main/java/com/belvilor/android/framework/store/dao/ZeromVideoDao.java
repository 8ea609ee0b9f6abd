/*
 * Builds ZeromVideo lists by combining tryCount, scaned and downloadStatus filters with
 * FileHelper.downloadOfflineVideo(wid). saveOrUpdate rebuilds the whole table from an incoming
 * list. getDownloadUnScanedList builds on getUnScanedList and generalSyncList builds on
 * getDownloadedList, so their row orders carry over. Because the constructor is private,
 * getInstance is the only way to obtain the instance.
 */
package com.belvilor.android.framework.store.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZeromVideoDao extends AbstractDao<ZeromVideo> {

	private ZeromVideoDao() {
		super(ZeromVideo.class);
	}

	public static ZeromVideoDao getInstance() {
		return ZeromVideoDaoHolder.instance;
	}

	private static class ZeromVideoDaoHolder {

		private static ZeromVideoDao instance = new ZeromVideoDao();

	}

	public List<ZeromVideo> getDownloadedList() {
		List<ZeromVideo> zVideos = new ArrayList<ZeromVideo>();
		try {
			Dao<ZeromVideo, ?> dao = helper.getDao(ZeromVideo.class);
			QueryBuilder<ZeromVideo, ?> queryBuilder = dao.queryBuilder();
			// Ascending scaned puts unscanned (0) rows ahead of scanned (1) rows. A query failure
			// is only logged and leaves the list empty.
			queryBuilder.orderBy("scaned", true);
			List<ZeromVideo> zeromVideos = dao.query(queryBuilder.prepare());
			zVideos.addAll(zeromVideos);
		} catch (Exception e) {
			LogUtil.e(e);
		}

		for (int i = 0; i < zVideos.size(); i++) {
			Video video = zVideos.get(i);
			// Stepping i back after a removal re-checks the element that shifted into slot i. With
			// [a, b, c] and b failing at i = 1, i drops to 0, the loop raises it to 1, and c is
			// tested next.
			if (!FileHelper.downloadOfflineVideo(video.wid)) {
				zVideos.remove(i);
				i--;
			}
		}

		return zVideos;
	}

	//下载队列
	public List<ZeromVideo> getDownloadableList() {
		// Rows with tryCount of 3 or less for which FileHelper.downloadOfflineVideo returns false.
		// They come in database order, since no orderBy is set.
		List<ZeromVideo> downloads = new ArrayList<ZeromVideo>();
		try {
			Dao<ZeromVideo, ?> dao = helper.getDao(ZeromVideo.class);
			QueryBuilder<ZeromVideo, ?> queryBuilder = dao.queryBuilder();
			queryBuilder.where().le("tryCount", 3);
			List<ZeromVideo> zVideos = dao.query(queryBuilder.prepare());
			for (ZeromVideo video : zVideos) {
				if (!FileHelper.downloadOfflineVideo(video.wid)) {
					downloads.add(video);
				}
			}
		} catch (SQLException e) {
			LogUtil.e(e);
		}
		return downloads;
	}

	public List<ZeromVideo> getDownloadUnScanedList() {
		List<ZeromVideo> videos = getUnScanedList();
		// An empty or failed unscanned result returns an immutable empty list right away.
		if (CommonUtil.isEmpty(videos)) {
			return Collections.emptyList();
		}
		final List<ZeromVideo> downloadVideos = new ArrayList<ZeromVideo>();
		for (ZeromVideo video : videos) {
			if (FileHelper.downloadOfflineVideo(video.wid)) {
				downloadVideos.add(video);
			}
		}
		return downloadVideos;
	}

	public List<ZeromVideo> getScanedList() {
		List<ZeromVideo> videos;
		try {
			Dao<ZeromVideo, ?> dao = helper.getDao(ZeromVideo.class);
			QueryBuilder<ZeromVideo, ?> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy("updateTime", false);
			queryBuilder.where().eq("scaned", 1);
			videos = dao.query(queryBuilder.prepare());
		} catch (Exception e) {
			LogUtil.e(e);
			videos = Collections.emptyList();
		}
		return videos;
	}

	public List<ZeromVideo> getUnScanedList() {
		List<ZeromVideo> videos;
		try {
			Dao<ZeromVideo, ?> dao = helper.getDao(ZeromVideo.class);
			QueryBuilder<ZeromVideo, ?> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy("updateTime", false);
			queryBuilder.where().eq("scaned", 0);
			videos = dao.query(queryBuilder.prepare());
		} catch (Exception e) {
			LogUtil.e(e);
			videos = Collections.emptyList();
		}
		return videos;
	}

	public List<ZeromVideo> getVideosForTitleLike(String titleKey, boolean isDownload) {
		List<ZeromVideo> zeromVideos = null;
		try {
			Dao<ZeromVideo, ?> dao = helper.getDao(ZeromVideo.class);
			QueryBuilder<ZeromVideo, ?> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy("updateTime", false);
			if (!StringUtil.isNull(titleKey)) {
				queryBuilder.where().like("title", "%" + titleKey + "%");
			}
			zeromVideos = dao.query(queryBuilder.prepare());
			if (isDownload) {
				List<ZeromVideo> zeromDownloadVideos = new ArrayList<ZeromVideo>();
				for (ZeromVideo v : zeromVideos) {
					if (FileHelper.downloadOfflineVideo(v.wid)) {
						zeromDownloadVideos.add(v);
					}
				}
				zeromVideos.clear();
				zeromVideos = zeromDownloadVideos;
			}
		} catch (SQLException e) {
			LogUtil.e(e);
			zeromVideos = Collections.emptyList();
		}
		return zeromVideos;
	}
	
	//已下载的视频加上重试次数超限且未完成下载的视频
	public List<ZeromVideo> generalSyncList(){
		// Rows with tryCount above 3 (for example 4) and downloadStatus other than 3 are appended
		// after getDownloadedList's rows, so a row meeting both conditions appears twice. On
		// SQLException the whole result falls back to an empty list, including the part already
		// fetched.
		List<ZeromVideo> syncVideos;
		try {
			Dao<ZeromVideo, ?> dao = helper.getDao(ZeromVideo.class);
			QueryBuilder<ZeromVideo, ?> queryBuilder = dao.queryBuilder();
			queryBuilder.where().gt("tryCount", 3)
			.and().ne("downloadStatus", 3);
			syncVideos = getDownloadedList();
			syncVideos.addAll(dao.query(queryBuilder.prepare()));
		} catch (SQLException e) {
			LogUtil.e(e);
			syncVideos = Collections.emptyList();
		}
		return syncVideos;
	}
	
	public void saveOrUpdate(List<ZeromVideo> newVideos){
		// For example, stored {A, B} and newVideos {B, C} leave C as passed in and B rebuilt by
		// the ZeromVideo copy constructor from the stored B. A, which is missing from newVideos,
		// is gone.
		List<ZeromVideo> localVideos = getAll(ZeromVideo.class);
		//直接保存新添加的
		if(CommonUtil.isEmpty(localVideos)){
			save(newVideos);
		}else{
			//删除之前的，更新时
			deleteAll(ZeromVideo.class);
			//建立本地视频索引
			Map<String, ZeromVideo> localVideoMap = new HashMap<String, ZeromVideo>(localVideos.size());
			for(ZeromVideo zv : localVideos){
				// Keyed by wid; if two stored rows share a wid, the later one wins.
				localVideoMap.put(zv.wid, zv);
			}
			for(ZeromVideo zv : newVideos){
				//添加新视频
				if(localVideoMap.get(zv.wid) == null){
					save(zv);
				}else{
					//本地已存在的视频
					ZeromVideo zeromVideo = new ZeromVideo(localVideoMap.get(zv.wid));
					// For a known wid, the copy of the stored record is written, not the incoming
					// object.
					save(zeromVideo);
				}
			}
		}
	}
}
