package com.belvilor.android.framework.transport;

/**
 * Transfer callbacks, all delivered on the main thread.
 */
public interface TransportListener {

	void transportMessage(TransportEntity entity);

	/**
	 * Called only when the whole percentage changes.
	 */
	void updateMessage(TransportEntity entity);

	void transportFinish(TransportEntity entity);

	void noSpace(TransportEntity entity);

	void transportError(Throwable ex);
}
