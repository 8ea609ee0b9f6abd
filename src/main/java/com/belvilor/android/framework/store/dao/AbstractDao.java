/*
 * Generic ORMLite data access on the default database. The constructor opens the helper and
 * creates the table for the entity class if needed; each method then fetches a Dao keyed by Long
 * from that helper. Failures are caught, logged and turned into fallback values (null, empty list,
 * -1, 0 or false) rather than thrown. The query methods are synchronized on the instance, the
 * write methods are not.
 */
package com.belvilor.android.framework.store.dao;

import android.content.ContentValues;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.LogUtil;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AbstractDao<T> {

	/**
	 * Set once in the constructor and shared by every method.
	 */
	protected OrmLiteSqliteOpenHelper helper;

	public AbstractDao(Class<T> clazz) {
		try {
			helper = ServiceManager.getDatabaseManager()
					.openDatabase(Config.DEFAULT_DATABASE).getHelper();
			TableUtils.createTableIfNotExists(helper.getConnectionSource(),
					clazz);
		} catch (SQLException e) {
			LogUtil.e(e);
		}
	}

	/**
	 * This method declares its own type variable, so it takes any entity and picks the Dao from
	 * the object's runtime class. createIfNotExists returns the stored row when one with the same
	 * id already exists, otherwise inserts; null means an SQL error.
	 */
	public <T> T save(T obj) {
		T o;
		try {
			Dao<T, Long> dao = helper.getDao((Class<T>) obj.getClass());
			o = dao.createIfNotExists(obj);
		} catch (SQLException e) {
			LogUtil.e(e);
			o = null;
		}
		return o;
	}

	/**
	 * The Dao comes from the first element's class, so all elements must share it. An SQL error
	 * stops the loop, leaving earlier rows saved.
	 */
	public void save(List<T> objs) {
		if (!CommonUtil.isEmpty(objs)) {
			try {
				Dao<T, Long> dao = helper.getDao((Class<T>) objs.get(0).getClass());
				for (T obj : objs) {
					dao.createIfNotExists(obj);
				}
			} catch (SQLException e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * 数据直接插入或更新
	 */
	public void saveOrUpdate(T obj) {
		try {
			Dao<T, Long> dao = helper.getDao((Class<T>) obj.getClass());
			// Errors are swallowed with no return value, so callers cannot tell whether the write
			// happened.
			dao.createOrUpdate(obj);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The object only selects the Dao class; its field values are not compared. Rows must match
	 * every column-value pair in the map.
	 */
	public boolean exists(T obj, Map<String, Object> where) {
		try {
			Dao<T, Long> dao = helper.getDao((Class<T>) obj.getClass());
			List<T> list = dao.queryForFieldValues(where);
			if (list.size() > 0) {
				return true;
			}
		} catch (SQLException e) {
			LogUtil.e(e);
		}
		return false;
	}

	/**
	 * Returns the first row whose column equals the value, or null when none matches or the query
	 * fails.
	 */
	public synchronized <T> T getForEq(Class<T> c, String columnName, Object value) {
		T result;
		try {
			Dao<T, Long> dao = helper.getDao(c);
			QueryBuilder<T, Long> qb = dao.queryBuilder();
			qb.where().eq(columnName, value);
			result = dao.queryForFirst(qb.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
			result = null;
		}
		return result;
	}

	public synchronized <T> List<T> getListForEq(Class<T> c, String columnName, Object value) {
		List<T> result;
		try {
			Dao<T, Long> dao = helper.getDao(c);
			QueryBuilder<T, Long> qb = dao.queryBuilder();
			qb.where().eq(columnName, value);
			result = dao.query(qb.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
			result = Collections.emptyList();
		}
		return result;
	}

	public synchronized <T> List<T> getForLike(Class<T> c, String columnName,
			Object value) {
		List<T> result;
		try {
			Dao<T, Long> dao = helper.getDao(c);
			QueryBuilder<T, Long> qb = dao.queryBuilder();
			// Prefix match: a value of "abc" becomes LIKE 'abc%'.
			qb.where().like(columnName, value + "%");
			result = dao.query(qb.prepare());
		} catch (SQLException e) {
			LogUtil.e(e);
			result = Collections.emptyList();
		}
		return result;
	}

	public synchronized List<T> getAll(Class<T> c) {
		List<T> result;
		try {
			Dao<T, Long> dao = helper.getDao(c);
			result = dao.queryForAll();
		} catch (SQLException e) {
			LogUtil.e(e);
			result = Collections.emptyList();
		}
		return result;
	}

	public int delete(T obj) {
		int result;
		try {
			Dao<T, Long> dao = helper.getDao((Class<T>) obj.getClass());
			// Matches by id; returns rows removed, so 0 means no such row and -1 an error.
			result = dao.delete(obj);
		} catch (SQLException e) {
			result = -1;
			LogUtil.e(e);
		}
		return result;
	}

	/**清空该表历史记录
	 * @param tClass
	 * @return -1 on error
	 */
	public int deleteAll(Class<T> tClass) {
		try {
            // Removes every row but keeps the table.
            return TableUtils.clearTable(helper.getConnectionSource(), tClass);
		} catch (SQLException e) {
			LogUtil.e(e);
		}
		return -1;
	}

	/**
	 * 按条件更新字段
	 */
	public int update(Class<T> c, ContentValues values, String columnName, Object value) {
		try {
			Dao<T, Long> dao = helper.getDao(c);
			UpdateBuilder<T, Long> updateBuilder = dao.updateBuilder();
			updateBuilder.where().eq(columnName, value);
			// Each ContentValues key is used as a column name and its value written to every row
			// matching the where clause; the row count is returned.
			for(String key : values.keySet()) {
				updateBuilder.updateColumnValue(key, values.get(key));
			}
			return updateBuilder.update();
		} catch (SQLException e) {
			LogUtil.e(e);
		}
		return -1;
	}

	public int update(T obj) {
		int result;
		try {
			Dao<T, Long> dao = helper.getDao((Class<T>) obj.getClass());
			result = dao.update(obj);
		} catch (SQLException e) {
			result = -1;
			LogUtil.e(e);
		}
		return result;
	}

	public void update(List<T> objs) {
		if (!CommonUtil.isEmpty(objs)) {
			try {
				Dao<T, Long> dao = helper.getDao((Class<T>) objs.get(0).getClass());
				// As with the list save, the first SQL error stops the remaining updates.
				for (T obj : objs) {
					dao.update(obj);
				}
			} catch (SQLException e) {
				LogUtil.e(e);
			}
		}
	}

	public long countOf(Class<T> c) {
		long count;
		try {
			Dao<T, Long> dao = helper.getDao(c);
			// An error also yields 0, which looks the same as an empty table.
			count = dao.countOf();
		} catch (SQLException e) {
			count = 0;
			LogUtil.e(e);
		}
		return count;
	}

}
