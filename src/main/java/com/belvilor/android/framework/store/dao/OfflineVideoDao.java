/*
 * Reads and writes OfflineVideo rows and saves each video's topics and urls through TopicDao and
 * UrlDao, keyed by its wid. Each query orders by updateTime descending, and its rows may be kept
 * or dropped by whether FileHelper.downloadOfflineVideo(wid) returns true. On failure each query
 * logs the error and returns an immutable empty list.
 */
package com.belvilor.android.framework.store.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OfflineVideoDao extends AbstractDao<OfflineVideo> {

	public OfflineVideoDao() {
		super(OfflineVideo.class);
	}

	public static OfflineVideoDao getInstance() {
		return OfflineVideoDaoHolder.instance;
	}

	private static class OfflineVideoDaoHolder {

		private static OfflineVideoDao instance = new OfflineVideoDao();

	}

	/**
	 * Topics and urls are written only when super.save returns non-null. They get this wid as
	 * their videoWid, which is how getTopicsByVideoId and getUrlsByVideoId find them.
	 */
	public OfflineVideo save(OfflineVideo offlineVideo) {
		OfflineVideo nOfflineVideo = super.save(offlineVideo);
		if (nOfflineVideo != null) {
			TopicDao.getInstance().saveTopics(nOfflineVideo.wid, nOfflineVideo.getTopics());
			UrlDao.getInstance().saveUrls(nOfflineVideo.wid, nOfflineVideo.getUrls());
		}
		return nOfflineVideo;
	}

	public List<Video> getUnDownloadVideos() {
		List<Video> videos = null;
		try {
			Dao<OfflineVideo, ?> dao = helper.getDao(OfflineVideo.class);
			QueryBuilder<OfflineVideo, ?> queryBuilder = dao.queryBuilder();
			// le is inclusive: tryCount 0 to 3 qualifies and 4 is skipped. Survivors are then kept
			// only when FileHelper.downloadOfflineVideo returns false.
			queryBuilder.where().le("tryCount", 3);
			queryBuilder.orderBy("updateTime", false);
			List<? extends Video> videoss = dao.query(queryBuilder.prepare());
			videos = new ArrayList<Video>();
			for (Video offlineVideo : videoss) {
				if (!FileHelper.downloadOfflineVideo(offlineVideo.wid)) {
					videos.add(offlineVideo);
				}
			}
			// Clearing the query list leaves videos untouched, because it is a separate ArrayList.
			videoss.clear();
		} catch (SQLException e) {
			LogUtil.e(e);
			videos = Collections.emptyList();
		}
		return videos;
	}

	public List<Video> getDownloadVideos() {
		List<Video> videos = null;
		try {
			Dao<OfflineVideo, ?> dao = helper.getDao(OfflineVideo.class);
			QueryBuilder<OfflineVideo, ?> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy("updateTime", false);
			List<? extends Video> videoss = dao.query(queryBuilder.prepare());
			videos = new ArrayList<Video>();
			for (Video offlineVideo : videoss) {
				if (FileHelper.downloadOfflineVideo(offlineVideo.wid)) {
					videos.add(offlineVideo);
				}
			}
			videoss.clear();
		} catch (SQLException e) {
			LogUtil.e(e);
			videos = Collections.emptyList();
		}
		return videos;
	}

	public List<OfflineVideo> getDownloadUnScanedList() {
		List<OfflineVideo> offlineVideos = null;
		try {
			Dao<OfflineVideo, ?> dao = helper.getDao(OfflineVideo.class);
			QueryBuilder<OfflineVideo, ?> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy("updateTime", false);
			// Only scaned = 0 rows are read. This method catches any Exception, so an exception
			// thrown inside FileHelper also yields the empty list.
			queryBuilder.where().eq("scaned", 0);
			offlineVideos = dao.query(queryBuilder.prepare());
			List<OfflineVideo> nOfflineVideos = new ArrayList<OfflineVideo>();
			for (OfflineVideo offlineVideo : offlineVideos) {
				if (FileHelper.downloadOfflineVideo(offlineVideo.wid)) {
					nOfflineVideos.add(offlineVideo);
				}
			}
			offlineVideos = nOfflineVideos;
		} catch (Exception e) {
			LogUtil.e(e);
			offlineVideos = Collections.emptyList();
		}
		return offlineVideos;
	}

	public List<OfflineVideo> getVideosForTitleLike(String titleKey, boolean isDownload) {
		List<OfflineVideo> videos = null;
		try {
			Dao<OfflineVideo, ?> dao = helper.getDao(OfflineVideo.class);
			QueryBuilder<OfflineVideo, ?> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy("updateTime", false);
			// A key that StringUtil.isNull accepts leaves out the WHERE clause, so every row comes
			// back. Otherwise %key% matches the key anywhere in title; for example, "cat" matches
			// "concatenate".
			if (!StringUtil.isNull(titleKey)) {
				queryBuilder.where().like("title", "%" + titleKey + "%");
			}
			videos = dao.query(queryBuilder.prepare());
			// With isDownload set, the title matches are narrowed to those passing
			// FileHelper.downloadOfflineVideo.
			if(isDownload){
				List<OfflineVideo> offlineVideos = new ArrayList<OfflineVideo>();
				for(OfflineVideo v : videos){
					if(FileHelper.downloadOfflineVideo(v.wid)){
						offlineVideos.add(v);
					}
				}
				videos.clear();
				videos = offlineVideos;
			}
		} catch (SQLException e) {
			LogUtil.e(e);
			videos = Collections.emptyList();
		}
		return videos;
	}

}
