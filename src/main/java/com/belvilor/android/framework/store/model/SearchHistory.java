/*
 * ORMLite row keyed by the keyword itself, so saving a keyword again updates its row; the natural
 * ordering puts the latest updateTime first.
 */
package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row per keyword; ordered newest first.
 */
@DatabaseTable(tableName = "s_history")
public class SearchHistory implements Comparable<SearchHistory> {

	@DatabaseField(id = true, canBeNull = false)
	public String keyword;

	@DatabaseField
	public Integer frequency;

	@DatabaseField
	public long updateTime;

	public int compareTo(SearchHistory another) {
		// Comparison instead of subtraction avoids long-to-int overflow; e.g. times 5 and 3 give
		// -1, so 5 sorts before 3.
		return updateTime == another.updateTime ? 0 : (updateTime > another.updateTime ? -1 : 1);
	}
}
