/*
 * Singleton DAO for watch history. Saving writes over a row with the same id, and every query
 * returns rows newest updateTime first, filtered by a time, the localWatch flag or a title, with
 * an optional file check.
 */
package com.belvilor.android.framework.store.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HisVideoDao extends AbstractDao<HisVideo> {
	
	private static class HisVideoDaoHolder {
		private static HisVideoDao instance = new HisVideoDao();
	}
	
	private HisVideoDao() {
		super(HisVideo.class);
	}

	public static HisVideoDao getInstance() {
		return HisVideoDaoHolder.instance;
	}
	
	/**
	 * Chosen over the inherited generic save for a HisVideo argument; createOrUpdate overwrites
	 * the row with the same id instead of keeping the stored one, and errors are only logged.
	 */
	public void save(HisVideo video) {
		try {
			Dao<HisVideo, Long> dao = helper.getDao(HisVideo.class);
			dao.createOrUpdate(video);
		} catch (SQLException e) {
			LogUtil.e(e);
		} 
	}
	
	public List<HisVideo> getVideos() {
		List<HisVideo> vvs;
		try {
			Dao<HisVideo, Long> dao = helper.getDao(HisVideo.class);
			QueryBuilder<HisVideo, Long> qb = dao.queryBuilder();
			qb.orderBy("updateTime", false);
			vvs = dao.query(qb.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
			vvs = Collections.emptyList();
		} 
		return vvs;
	}
	
	public List<HisVideo> getAfterVideos(long time) {
		List<HisVideo> vvs;
		try {
			Dao<HisVideo, Long> dao = helper.getDao(HisVideo.class);
			QueryBuilder<HisVideo, Long> qb = dao.queryBuilder();
			qb.orderBy("updateTime", false);
			// Strictly greater than time, so a row stamped exactly at time is not included.
			qb.where().gt("updateTime", time);
			vvs = dao.query(qb.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
			vvs = Collections.emptyList();
		} 
		return vvs;
	}
	
	/**获取本地看的视频
	 */
	public List<HisVideo> getLocalWatchVideos() {
		List<HisVideo> vvs;
		try {
			Dao<HisVideo, Long> dao = helper.getDao(HisVideo.class);
			QueryBuilder<HisVideo, Long> qb = dao.queryBuilder();
			// Only rows whose localWatch column equals 1.
			qb.where().eq("localWatch", 1);
			qb.orderBy("updateTime", false);
			vvs = dao.query(qb.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
			vvs = Collections.emptyList();
		} 
		return vvs;
	}
	
	public List<HisVideo> getVideosForTitleLike(String titleKey, boolean isDownload) {
		List<HisVideo> vvs;
		try {
			Dao<HisVideo, Long> dao = helper.getDao(HisVideo.class);
			QueryBuilder<HisVideo, Long> qb = dao.queryBuilder();
			qb.orderBy("updateTime", false);
			// A null or blank key leaves the title unfiltered.
			if(!StringUtil.isNull(titleKey)){
				qb.where().like("title", "%"+titleKey+"%");
			}
			vvs = dao.query(qb.prepare());
			// Keeps only rows for which FileHelper.downloadVideo(wid) is true, preserving order;
			// the queried list is cleared before being replaced.
			if(isDownload){
				List<HisVideo> hisDownloadVideos= new ArrayList<HisVideo>();
				for(HisVideo v:vvs){
					if(FileHelper.downloadVideo(v.wid)){
						hisDownloadVideos.add(v);
					}
				}
				vvs.clear();
				vvs=hisDownloadVideos;
			}
		} catch (SQLException e) {
			LogUtil.e(e);
			vvs = Collections.emptyList();
		} 
		return vvs;
	}

}
