package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.Event;
import com.belvilor.android.framework.utils.LogUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * The analytics events waiting for upload.
 */
public class EventDao extends AbstractDao<Event> {

	/**
	 * Private constructor: callers use getInstance, which the holder class creates lazily.
	 */
	private EventDao() {
		super(Event.class);
	}

	public static EventDao getInstance() {
		return EventDaoHolder.instance;
	}

	private static class EventDaoHolder {
		private static EventDao instance = new EventDao();
	}

	/**
	 * Deletes these events by id; returns the deleted count, or -1 on error.
	 */
	public int delete(List<Event> events) {
		try {
			Dao<Event, Long> dao = helper.getDao(Event.class);
			// Rows are matched by id, so events that are not stored are simply not counted.
			return dao.delete(events);
		} catch (SQLException e) {
			LogUtil.e(e);
			return -1;
		}
	}
}
