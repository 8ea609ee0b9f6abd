/*
 * Singleton ORMLite accessor for FbMessageSession rows that adds a read of all sessions, ordered
 * by createTime, to AbstractDao's operations.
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
 * 反馈消息存取类（问题）
 */
public class FbMessageSessionDao extends AbstractDao<FbMessageSession> {

	/**
	 * The holder class defers creating the instance until getInstance first loads it.
	 */
	private static class FbMessageSessionDaoHolder {
		private static FbMessageSessionDao instance = new FbMessageSessionDao();
	}
	
	public FbMessageSessionDao() {
		super(FbMessageSession.class);
	}
	
	public static FbMessageSessionDao getInstance() {
		return FbMessageSessionDaoHolder.instance;
	}
	
	public List<FbMessageSession> getAll() {
		List<FbMessageSession> list;
		try {
			// helper comes from AbstractDao; the Long key type matches the messageId primary key.
			Dao<FbMessageSession, Long> dao = helper.getDao(FbMessageSession.class);
			QueryBuilder<FbMessageSession, Long> qb = dao.queryBuilder();
			qb.orderBy("createTime", true);
			list = dao.query(qb.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
			// A failed query yields an immutable empty list after logging, never null.
			list = Collections.emptyList();
		}
		return list;
	}
}
