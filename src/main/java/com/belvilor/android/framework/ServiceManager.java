package com.belvilor.android.framework;

import com.belvilor.android.framework.net.NetworkService;
import com.belvilor.android.framework.store.db.DatabaseManager;
import com.belvilor.android.framework.update.UpdateService;

/**
 * Lazily created singletons of the framework's services.
 */
public class ServiceManager {

	private static NetworkService networkService;

	private static DatabaseManager databaseManager;

	private static UpdateService updateService;

	public static synchronized NetworkService getNetworkService() {
		if (networkService == null) {
			networkService = new NetworkService();
		}
		return networkService;
	}

	public static synchronized DatabaseManager getDatabaseManager() {
		if (databaseManager == null) {
			databaseManager = new DatabaseManager();
		}
		return databaseManager;
	}

	public static synchronized UpdateService getUpdateService() {
		if (updateService == null) {
			updateService = new UpdateService();
		}
		return updateService;
	}
}
