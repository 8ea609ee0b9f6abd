package com.belvilor.android.framework.lib;

/**
 * Callback of an asynchronous request, called on the main thread with the HTTP status (or a
 * non-200 code on failure) and the body (non-null when the status is 200).
 */
public interface RequestListener {

	void onComplete(int statusCode, String body);
}
