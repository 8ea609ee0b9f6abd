/*
 * Singleton DAO over the message table, built lazily by a holder class on first getInstance, that
 * adds one ordered read of every row on top of AbstractDao.
 */
package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.Message;
import com.belvilor.android.framework.utils.LogUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class MessageDao extends AbstractDao<Message> {

	private MessageDao() {
		super(Message.class);
	}

	public static MessageDao getInstance() {
		return MessageDaoHolder.instance;
	}

	private static class MessageDaoHolder {
		private static MessageDao instance = new MessageDao();
	}

	/**
	 * All messages, oldest createTime first; empty on error.
	 */
	public List<Message> getAll() {
		try {
			Dao<Message, Long> dao = helper.getDao(Message.class);
			// Ascending createTime; rows with equal times come in whatever order the database
			// returns them.
			return dao.query(dao.queryBuilder().orderBy("createTime", true).prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
			return Collections.emptyList();
		}
	}
}
