package com.belvilor.android.framework.polling;

/**
 * A job run on each polling alarm.
 */
public interface IPolling {

	/**
	 * Runs on the broadcast's thread, so blocking work belongs in a background task.
	 */
	void doPolling();
}
