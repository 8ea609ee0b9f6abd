package com.belvilor.android.framework.store.db;

import com.belvilor.android.framework.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * One Database per name for the life of the process; opening it here does not touch the file.
 */
public class DatabaseManager {

	private final Map<String, Database> databases = new HashMap<String, Database>();

	/**
	 * Synchronized so two threads asking for the same name get the same Database.
	 */
	public synchronized Database openDatabase(String name) {
		Database db = databases.get(name);
		if (db == null) {
			// Built on the application context, so it does not hold any activity.
			db = new Database(Application.getInstance(), name);
			databases.put(name, db);
		}
		return db;
	}
}
