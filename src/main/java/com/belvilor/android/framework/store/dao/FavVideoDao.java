/*
 * Singleton DAO for favourites, ordered newest updateTime first. Saving a favourite also stores
 * its topics and urls through their own DAOs, keyed by wid.
 */
package com.belvilor.android.framework.store.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class FavVideoDao extends AbstractDao<FavVideo> {
	
	private static class FavVideoDaoHolder {
		private static FavVideoDao instance = new FavVideoDao();
	}
	
	private FavVideoDao() {
		super(FavVideo.class);
	}

	public static FavVideoDao getInstance() {
		return FavVideoDaoHolder.instance;
	}
	
	public FavVideo save(FavVideo video) {
		// Uses the base createIfNotExists, so for an existing id v is the stored row, and its
		// topics and urls are the ones saved next; a null v (SQL error) skips both.
		FavVideo v = super.save(video);
		if(v !=null) {
			TopicDao.getInstance().saveTopics(v.wid, v.getTopics());
			UrlDao.getInstance().saveUrls(v.wid, v.getUrls());
		}
		return v;
	}
	
	public List<FavVideo> getAfterVideos(long time) {
		List<FavVideo> vvs;
		try {
			Dao<FavVideo, Long> dao = helper.getDao(FavVideo.class);
			QueryBuilder<FavVideo, Long> qb = dao.queryBuilder();
			qb.orderBy("updateTime", false);
			// Strictly after the given time, so a row whose updateTime equals it is left out.
			qb.where().gt("updateTime", time);
			vvs = dao.query(qb.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
			vvs = Collections.emptyList();
		} 
		return vvs;
	}
	
	public List<FavVideo> getVideosForTitleLike(String titleKey) {
		List<FavVideo> vvs;
		try {
			Dao<FavVideo, Long> dao = helper.getDao(FavVideo.class);
			QueryBuilder<FavVideo, Long> qb = dao.queryBuilder();
			qb.orderBy("updateTime", false);
			// A null or blank key means no filter; otherwise the key may appear anywhere in the
			// title.
			if(!StringUtil.isNull(titleKey)){
				qb.where().like("title", "%"+titleKey+"%");
			}
			vvs = dao.query(qb.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
			vvs = Collections.emptyList();
		} 
		return vvs;
	}

}
