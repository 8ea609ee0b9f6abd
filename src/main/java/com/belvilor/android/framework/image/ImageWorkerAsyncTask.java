package com.belvilor.android.framework.image;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A small AsyncTask for the app's own executors: onPreExecute runs on the calling (main) thread,
 * doInBackground on the executor, onPostExecute on the main thread unless the task was cancelled.
 * A task cancelled before it starts never runs doInBackground.
 */
public abstract class ImageWorkerAsyncTask<Params, Progress, Result> {

	public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private volatile Status mStatus = Status.PENDING;

	private final AtomicBoolean mCancelled = new AtomicBoolean();

	private Params[] mParams;

	private final FutureTask<Result> mFuture = new FutureTask<Result>(new Callable<Result>() {
		public Result call() throws Exception {
			final Result result = doInBackground(mParams);
			MAIN.post(new Runnable() {
				public void run() {
					finish(result);
				}
			});
			return result;
		}
	});

	public final Status getStatus() {
		return mStatus;
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled.set(true);
		return mFuture.cancel(mayInterruptIfRunning);
	}

	public final ImageWorkerAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		if (mStatus != Status.PENDING) {
			throw new IllegalStateException("Cannot execute task: " + mStatus);
		}
		mStatus = Status.RUNNING;
		onPreExecute();
		mParams = params;
		exec.execute(mFuture);
		return this;
	}

	private void finish(Result result) {
		if (!isCancelled()) {
			onPostExecute(result);
		}
		mStatus = Status.FINISHED;
	}

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}
}
