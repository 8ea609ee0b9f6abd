package com.belvilor.android.framework.store.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

/**
 * The app's SQLite database. Tables are created by the DAOs on first use; an upgrade only calls
 * the listener, which sees the old version in db.getVersion(), and drops nothing.
 */
public class Database extends OrmLiteSqliteOpenHelper {

	/**
	 * Raising this makes the next open of an existing file call onUpgrade, where the listener
	 * migrates.
	 */
	public static final int DATABASE_VERSION = 3;

	public interface DatabaseOnUpgradeListener {
		void onUpgrade(ConnectionSource cs, SQLiteDatabase db);
	}

	private DatabaseOnUpgradeListener onUpgradeListener;

	public Database(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}

	/**
	 * Returns this same object.
	 */
	public OrmLiteSqliteOpenHelper getHelper() {
		return this;
	}

	public void setOnUpgradeListener(DatabaseOnUpgradeListener listener) {
		this.onUpgradeListener = listener;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {
		// Without a listener an upgrade only raises the version; old tables stay as they are.
		if (onUpgradeListener != null) {
			onUpgradeListener.onUpgrade(cs, db);
		}
	}
}
