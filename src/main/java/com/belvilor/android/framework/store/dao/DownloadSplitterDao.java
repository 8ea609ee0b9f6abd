/*
 * Singleton DAO for DownloadSplitter rows, created lazily by the holder class on the first
 * getInstance call (class-loading makes that thread-safe); apart from the null guard on delete it
 * uses AbstractDao's behaviour.
 */
package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.DownloadSplitter;

public class DownloadSplitterDao extends AbstractDao<DownloadSplitter> {

	private DownloadSplitterDao() {
		super(DownloadSplitter.class);
	}

	public static DownloadSplitterDao getInstance() {
		return DownloadSplitterDaoHolder.instance;
	}

	private static class DownloadSplitterDaoHolder {
		private static DownloadSplitterDao instance = new DownloadSplitterDao();
	}

	/**
	 * A null splitter (no row for the url) deletes nothing and returns 0.
	 */
	@Override
	public int delete(DownloadSplitter obj) {
		return obj == null ? 0 : super.delete(obj);
	}
}
