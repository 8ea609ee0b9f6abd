package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * A video that can be queued for download; each subclass declares its own table.
 */
public abstract class DownloadableVideo extends Video {

	/**
	 * Changing this breaks reading objects serialized with the current value.
	 */
	private static final long serialVersionUID = -1227939717518142102L;

	/**
	 * 0 waiting, 1 downloading, 2 paused, 3 done, 4 failed.
	 */
	@DatabaseField
	public int downloadStatus;

	/**
	 * Failed attempts; the queues retry rows with at most 3.
	 */
	@DatabaseField
	public int tryCount;

	/**
	 * 0 not yet shown, 1 shown, -1 not to be rescanned.
	 */
	@DatabaseField
	public int scaned;
}
