/*
 * Singleton store for LdwEvent rows used as a pending queue: rows with isSend 0 are read back as
 * pending and rows with isSend 1 are deleted by cleanBySend. This class never changes the isSend
 * flag itself.
 */
package com.belvilor.android.framework.store.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.belvilor.android.framework.store.model.LdwEvent;
import com.belvilor.android.framework.utils.LogUtil;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class LdwEventDao extends AbstractDao<LdwEvent> {

	private static class LdwEventDaoHolder {
		private static LdwEventDao instance = new LdwEventDao();
	}

	private LdwEventDao() {
		super(LdwEvent.class);
	}

	public static LdwEventDao getInstance() {
		return LdwEventDaoHolder.instance;
	}

	/**
	 * 保存event
	 * @param ldw
	 * @return
	 */
	public List<LdwEvent> saveCountOf(LdwEvent ldw) {
		// Uses the inherited createIfNotExists, so an event whose id already exists is not
		// inserted again; the full pending list is returned, not a count.
		save(ldw);
        return getBySend();
	}

	/**获取未上传的信息
	 */
	public List<LdwEvent> getBySend() {
		List<LdwEvent> ldwevent;
		try {
			Dao<LdwEvent, Long> dao = helper.getDao(LdwEvent.class);
			QueryBuilder<LdwEvent, Long> qb = dao.queryBuilder();
			// Pending means isSend equals 0.
			qb.where().eq("isSend", 0);
			ldwevent = dao.query(qb.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
			ldwevent = Collections.emptyList();
		}
		return ldwevent;
	}

	/**清除已发送过的数据
	 */
	public void cleanBySend() {
		try {
			Dao<LdwEvent, Long> dao = helper.getDao(LdwEvent.class);
			DeleteBuilder<LdwEvent, Long> db = dao.deleteBuilder();
			db.where().eq("isSend", 1);
			// The number of deleted rows is ignored and errors are only logged.
			dao.delete(db.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
		}
	}



}
