/*
 * Reads TransportVideo rows, either all of them or filtered by a title substring, through a
 * singleton whose constructor is private.
 */
package com.belvilor.android.framework.store.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.belvilor.android.framework.store.model.TransportVideo;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class TransportDao extends AbstractDao<TransportVideo>{

	public static TransportDao getInstance() {
		return TransportDaoHolder.instance;
	}
	
	private TransportDao(){
		super(TransportVideo.class);
	}
	
	private static class TransportDaoHolder {
		private static TransportDao instance = new TransportDao();
	}
	
	/**
	 * No orderBy is set here, unlike in the title search.
	 */
	public List<TransportVideo> getAllTransportVideos(){
		return getAll(TransportVideo.class);
	}

	/**
	 * Results are newest first by updateTime. A key that StringUtil.isNull accepts returns every
	 * row; any other key matches anywhere in title through %key%. On SQLException the immutable
	 * Collections.emptyList comes back, so adding to it throws UnsupportedOperationException.
	 */
	public List<TransportVideo> getTransportVideosForTitleLike(String titleKey) {
		List<TransportVideo> videos = null;
		try {
			Dao<TransportVideo, ?> dao = helper.getDao(TransportVideo.class);
			QueryBuilder<TransportVideo, ?> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy("updateTime", false); 
			if(!StringUtil.isNull(titleKey)){
				queryBuilder.where().like("title", "%" + titleKey + "%");
			}
			videos = dao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
			videos = Collections.emptyList();
		}
		return videos;
	}

}
