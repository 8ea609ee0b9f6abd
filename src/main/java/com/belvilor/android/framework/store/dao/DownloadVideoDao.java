/*
 * Singleton DAO for DownloadVideo rows that combines queries with
 * FileHelper.downloadRealDownVideo(wid) to separate finished downloads from pending ones. Listing
 * methods return rows newest updateTime first.
 */
package com.belvilor.android.framework.store.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadVideoDao extends AbstractDao<DownloadVideo> {

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and JVM class
	 * initialisation makes that creation happen once.
	 */
	private static class DownloadVideoDaoHolder {
		private static DownloadVideoDao instance = new DownloadVideoDao();
	}

	private DownloadVideoDao() {
		super(DownloadVideo.class);
	}

	public static DownloadVideoDao getInstance() {
		return DownloadVideoDaoHolder.instance;
	}

	public List<DownloadVideo> getVideos() {
		List<DownloadVideo> vvs;
		try {
			Dao<DownloadVideo, Long> dao = helper.getDao(DownloadVideo.class);
			QueryBuilder<DownloadVideo, Long> qb = dao.queryBuilder();
			qb.orderBy("updateTime", false);
			vvs = dao.query(qb.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
			vvs = Collections.emptyList();
		}
		return vvs;
	}
	
	public List<DownloadVideo> getVideosForTitleLike(String titleKey, boolean isDownload) {
		List<DownloadVideo> vvs;
		try {
			Dao<DownloadVideo, Long> dao = helper.getDao(DownloadVideo.class);
			QueryBuilder<DownloadVideo, Long> qb = dao.queryBuilder();
			qb.orderBy("updateTime", false);
			// A null or blank key means no title filter; otherwise the key is matched anywhere in
			// the title, and any % or _ in it act as wildcards.
			if(!StringUtil.isNull(titleKey)){
				qb.where().like("title", "%"+titleKey+"%");
			}
			vvs = dao.query(qb.prepare());
			// Keeps only rows whose file check passes, in the same order; the queried list is
			// cleared before being replaced.
			if(isDownload){
				List<DownloadVideo> downloadedVideos= new ArrayList<DownloadVideo>();
				for(DownloadVideo v:vvs){
					if(FileHelper.downloadRealDownVideo(v.wid)){
						downloadedVideos.add(v);
					}
				}
				vvs.clear();
				vvs=downloadedVideos;
			}
		} catch (SQLException e) {
			LogUtil.e(e);
			vvs = Collections.emptyList();
		} 
		return vvs;
	}

	/**
	 * Applies the same file check to every row; if the query fails, getVideos gives an empty list
	 * and so does this.
	 */
	public List<DownloadVideo> getDownloadedList() {
		List<DownloadVideo> realVideos = getVideos();
		List<DownloadVideo> downloadedVideos;
		if(CommonUtil.isEmpty(realVideos)) {
			downloadedVideos = Collections.emptyList();
		} else {
			downloadedVideos = new ArrayList<DownloadVideo>(realVideos.size());
			for(DownloadVideo video : realVideos) {
				if(FileHelper.downloadRealDownVideo(video.wid)) {
					downloadedVideos.add(video);
				}
			}
		}
		return downloadedVideos;
	}
	
	public List<Video> getDownloadableList() {
		List<Video> downloads = new ArrayList<Video>();
		try {
			Dao<DownloadVideo, Long> dao = helper.getDao(DownloadVideo.class);
			QueryBuilder<DownloadVideo, Long> qb = dao.queryBuilder();
			// Keeps rows with tryCount at most 3 (3 passes, 4 does not), then drops those already
			// on disk; rows are returned typed as Video. A query error leaves the list empty.
			qb.where().le("tryCount", 3);
			List<DownloadVideo> realVideos = dao.query(qb.prepare());
			for(DownloadVideo v : realVideos) {
				if(!FileHelper.downloadRealDownVideo(v.wid)) {
					downloads.add(v);
				}
			}
		} catch (SQLException e) {
			LogUtil.e(e);
		} 
		return downloads;
	}

}
