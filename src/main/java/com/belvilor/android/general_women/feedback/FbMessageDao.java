/*
 * Singleton ORMLite accessor for FbMessage rows that adds an ordered read on top of AbstractDao.
 */
package com.belvilor.android.general_women.feedback;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.belvilor.android.framework.store.dao.AbstractDao;
import com.belvilor.android.framework.utils.LogUtil;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * 反馈消息存取类
 */
public class FbMessageDao extends AbstractDao<FbMessage> {

	/**
	 * Class initialisation runs once, on the first getInstance call, so concurrent first calls
	 * still see a single instance.
	 */
	private static class MessageDaoHolder {
		private static FbMessageDao instance = new FbMessageDao();
	}
	
	public FbMessageDao() {
		super(FbMessage.class);
	}
	
	public static FbMessageDao getInstance() {
		return MessageDaoHolder.instance;
	}
	
	public List<FbMessage> getAll() {
		List<FbMessage> list;
		try {
			Dao<FbMessage, Long> dao = helper.getDao(FbMessage.class);
			QueryBuilder<FbMessage, Long> qb = dao.queryBuilder();
			// Ascending createTime, so the oldest message comes first.
			qb.orderBy("createTime", true);
			list = dao.query(qb.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
			// On a query failure the error is logged and an immutable empty list is returned, so
			// callers must not add to the result.
			list = Collections.emptyList();
		}
		return list;
	}
}
