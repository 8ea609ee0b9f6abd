/*
 * Builds a version-1 SQLite file by hand that holds a v_transports row, then opens it through
 * Database. The test checks that the upgrade listener runs while the file still reports version 1
 * and that DAOs work inside it. It also checks that the version ends at 3 and that the old table
 * and its row survive the upgrade.
 */
package com.belvilor.android.framework.store.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belvilor.android.framework.store.model.SearchHistory;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.belvilor.android.framework.Application.class)
public class DatabaseTest {

	@Test
	public void upgradeRunsTheListenerAtTheOldVersionAndDropsNothing() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SQLiteDatabase old = ctx.openOrCreateDatabase("old.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE v_transports (wid TEXT)");
		old.execSQL("INSERT INTO v_transports VALUES ('w1')");
		// Version 1 is older than the version Database opens at, so opening it must trigger the
		// upgrade.
		old.setVersion(1);
		old.close();

		final Database database = new Database(ctx, "old.db");
		final int[] seenVersion = { -1 };
		database.setOnUpgradeListener(new Database.DatabaseOnUpgradeListener() {
			public void onUpgrade(ConnectionSource cs, SQLiteDatabase db) {
				// Records the version seen while the listener runs. It must still be the old
				// value, 1.
				seenVersion[0] = db.getVersion();
				try {
					// what UpdateUtil's listener does: DAOs at work inside the upgrade
					TableUtils.createTableIfNotExists(database.getHelper().getConnectionSource(), SearchHistory.class);
					SearchHistory h = new SearchHistory();
					h.keyword = "k";
					database.getHelper().getDao(SearchHistory.class).create(h);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});

		// The upgrade and the listener run inside this first getWritableDatabase call.
		SQLiteDatabase db = database.getWritableDatabase();
		assertEquals(1, seenVersion[0]);
		assertEquals(3, db.getVersion());
		Cursor c = db.rawQuery("SELECT wid FROM v_transports", null);
		assertEquals(1, c.getCount());
		c.close();
		assertEquals(1, database.getDao(SearchHistory.class).countOf());
		database.close();
	}
}
