/*
 * Pages through ScanVideo rows, newest first by updateTime, through a singleton whose constructor
 * is private.
 */
package com.belvilor.android.framework.store.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.utils.LogUtil;

import java.sql.SQLException;
import java.util.List;

public class ScanVideoDao extends AbstractDao<ScanVideo> {

	private ScanVideoDao() {
		super(ScanVideo.class);
	}

	public static ScanVideoDao getInstance() {
		return ScanVideoDaoHolder.instance;
	}

	private static class ScanVideoDaoHolder {

		private static ScanVideoDao instance = new ScanVideoDao();

	}

	/**
	 * For example, offset 20 and limit 10 return the 21st to 30th rows in that order. On
	 * SQLException the error is logged and null is returned, not an empty list.
	 */
	public List<ScanVideo> getForLimit(long offset, long limit) {
		List<ScanVideo> scanVideos = null;
		try {
			Dao<ScanVideo, ?> dao = helper.getDao(ScanVideo.class);
			QueryBuilder<ScanVideo, ?> videoBuilder = dao.queryBuilder();
			videoBuilder.orderBy("updateTime", false);
			videoBuilder.limit(limit);
			videoBuilder.offset(offset);
			scanVideos = dao.query(videoBuilder.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
		}
		return scanVideos;
	}
}
