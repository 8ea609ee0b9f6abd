/*
 * Main-looper Handler: worker threads call send or progress, and handleMessage dispatches each
 * message by its what code to whichever listener is set at delivery time, dropping it when none
 * is.
 */
package com.belvilor.android.framework.transport;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands the transfer callbacks of a worker thread to the listener on the main thread; progress is
 * passed on only when the percentage changes.
 */
class TransportHandler extends Handler {

	static final int MESSAGE = 0;
	static final int UPDATE = 1;
	static final int FINISH = 2;
	static final int NO_SPACE = 3;
	static final int ERROR = 4;

	private volatile TransportListener mListener;
	private int mLastPercent = -1;

	TransportHandler() {
		super(Looper.getMainLooper());
	}

	void setListener(TransportListener listener) {
		mListener = listener;
	}

	void send(int what, Object obj) {
		if (what == MESSAGE) {
			// Each MESSAGE marks the start of a transfer, so resetting to -1 lets 0% of the new
			// transfer be reported again.
			mLastPercent = -1;
		}
		obtainMessage(what, obj).sendToTarget();
	}

	void progress(TransportEntity entity) {
		if (entity.mFileLength > 0) {
			// Multiplying by 100L before dividing keeps the percentage exact as a long; e.g. 5000
			// of 20000 bytes gives 25. A zero mFileLength skips reporting and so avoids a division
			// by zero.
			int percent = (int) (entity.mCurrentTransLength * 100L / entity.mFileLength);
			if (percent != mLastPercent) {
				mLastPercent = percent;
				send(UPDATE, entity);
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		TransportListener listener = mListener;
		if (listener == null) {
			return;
		}
		switch (msg.what) {
		case MESSAGE:
			listener.transportMessage((TransportEntity) msg.obj);
			break;
		case UPDATE:
			listener.updateMessage((TransportEntity) msg.obj);
			break;
		case FINISH:
			listener.transportFinish((TransportEntity) msg.obj);
			break;
		case NO_SPACE:
			listener.noSpace((TransportEntity) msg.obj);
			break;
		case ERROR:
			listener.transportError((Throwable) msg.obj);
			break;
		}
	}
}
