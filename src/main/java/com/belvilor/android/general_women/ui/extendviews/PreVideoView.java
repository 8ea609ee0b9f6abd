/*
 * Plays a video preview on a TextureView, muted by default, and first downloads the preview into
 * the cache when it is missing. openVideo(Video) either points mUri at the cached file or starts a
 * DownloadAsyncTask whose onPostExecute opens the file. The private openVideo() builds a fresh
 * MediaPlayer on the current SurfaceTexture and prepares it asynchronously. A URI and a surface
 * are both needed: when the surface arrives later, onSurfaceTextureAvailable opens the video, and
 * when the surface is destroyed the player is released. Nothing here calls start(), so callers
 * must start playback themselves once the player is prepared.
 */
package com.belvilor.android.general_women.ui.extendviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.belvilor.android.framework.download.PreviewDownloader;
import com.belvilor.android.framework.image.ImageWorkerAsyncTask;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.io.File;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PreVideoView extends TextureView implements TextureView.SurfaceTextureListener{

	/**
	 * Non-null only between the available and destroyed callbacks of the TextureView.
	 */
	private SurfaceTexture mSurfaceTexture = null;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Set to -1 on each open; getDuration returns it whenever the player is not playing.
	 */
	private int mDuration;
	private int mVideoHeight;
	private int mVideoWidth;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private Uri mUri;
	private Map<String, String> mHeaders;

	private DownloadAsyncTask mDownloadTask;
	/**
	 * Read from preferences in init, true when the preference is absent, and applied to each new
	 * player in openVideo.
	 */
	private boolean isMute;
	/**
	 * The surface of the current player, held so that it is not finalized while the player draws
	 * on it.
	 */
	private VideoSurface mSurface;

	/**
	 * 播放完毕事件
	 */
	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mOnCompletionListener != null)
				mOnCompletionListener.onCompletion(mp);
		}
	};

	/**
	 * MediaPlayer.OnErrorListener
	 */
	private MediaPlayer.OnErrorListener mOnErrorListener;
	/**
	 * Returning true marks the error as handled, so MediaPlayer does not go on to call the
	 * completion listener for it.
	 */
	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mOnErrorListener != null)
				mOnErrorListener.onError(mp, what, extra);
			return true;
		}
	};

	/**
	 * MediaPlayer.OnPreparedListener
	 */
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer player) {
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(player);
			}
		}
	};
	
	/**
	 * 视频预下载进度回调
	 */
	private PreviewDownloader.OnRreviewDownloadProgress mOnRreviewDownloadProgress;
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		// A URI set earlier without a surface gets opened here, once the surface exists.
		mSurfaceTexture = surfaceTexture;
		openVideo();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// These hold the texture's size after a resize, not the video frame size, so getVideoWidth
		// and getVideoHeight return 0 until a resize happens.
		mVideoWidth = width;
		mVideoHeight = height;
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// The texture is cleared before the release; returning true lets the TextureView release
		// the SurfaceTexture itself.
		mSurfaceTexture = null;
		release(true);
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	public PreVideoView(Context context) {
		super(context);
		init(context);
	}

	public PreVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PreVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	/**
	 * Returns -1 when the player is not playing after an open, and 0 before any open.
	 */
	public int getDuration() {
		return isPlaying() ? mMediaPlayer.getDuration() : mDuration;
	}

	public int getCurrentPosition() {
		return isPlaying() ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		this.mOnPreparedListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		this.mOnErrorListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		this.mOnCompletionListener = listener;
	}

	private void init(Context context) {
		this.setSurfaceTextureListener(this);
		isMute = PrefsUtil.getBooleanPrefs("flag_pre_view_mute", true);
	}

	private void downloadVideo(Video video) {
		// If a download for a different preview is running it is only cancelled and no new task
		// starts, so a second call is needed to begin the new download; one for the same preview
		// is left to finish.
		if (this.isDownloading() && !mDownloadTask.getDownloadUrl().equals(video.preview)) {
			mDownloadTask.cancel(true);
		} else if (!this.isDownloading()) {
			mDownloadTask = new DownloadAsyncTask(video);
			mDownloadTask.executeOnExecutor(ImageWorkerAsyncTask.DUAL_THREAD_EXECUTOR);
		}
	}
	
	public void setVideoUrl(String url) {
		mUri = Uri.parse(url);
	}
	
	public void setVideoPath(String path) {
		mUri = Uri.fromFile(new File(path));
	}

	/**
	 * Plays the cached preview file if it exists, otherwise downloads it first; the downloaded
	 * file is opened from onPostExecute. A cached file opens at once if a surface is already
	 * available, else when the surface arrives.
	 */
	public void openVideo(Video video) {
		if (FileHelper.downloadPreviewVideo(video.wid)) {
			// The file name is appended to the preview directory with no separator added, so
			// getPreviewDir must end with one.
			setVideoPath(FileHelper.getPreviewDir() + video.wid);
			if (mSurfaceTexture != null) {
				openVideo();
			}
		} else {
			downloadVideo(video);
		}
	}

	private void openVideo() {
		if (mUri == null) {
			return;
		}
		// release drops any previous player first, so at most one MediaPlayer is held at a time.
		mDuration = -1;
		release(false);
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(getContext(), mUri, mHeaders);
			VideoSurface surface = new VideoSurface(mSurfaceTexture);
			mSurface = surface;
			// An invalid surface is not attached, and the player is then prepared with no video
			// output.
			if (surface.isValid()) {
				mMediaPlayer.setSurface(surface);
			}
			mMediaPlayer.prepareAsync();
			// Muting follows prepareAsync, but playback only begins through start() after
			// preparation, so a muted preview never starts audible.
			if (isMute()) {
				mMediaPlayer.setVolume(0f, 0f);
			}
			mMediaPlayer.setOnErrorListener(mErrorListener);
			mMediaPlayer.setOnPreparedListener(mPreparedListener);
			mMediaPlayer.setOnCompletionListener(mCompletionListener);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch (Exception ex) {
			LogUtil.e(ex);
			// Any failure while setting up goes through the same error chain the player uses, and
			// so reaches the caller's OnErrorListener.
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	/**
	 * Needs a prepared player; any exception, including one from a missing player, is logged and
	 * the player is released.
	 */
	public void start() {
		try {
			mMediaPlayer.start();
			this.setKeepScreenOn(true);
		} catch (Exception e) {
			LogUtil.e(e);
			this.release(true);
		}
	}

	public void pause() {
		try {
			mMediaPlayer.pause();
			this.setKeepScreenOn(false);
		} catch (Exception e) {
			LogUtil.e(e);
			this.release(true);
		}
	}

	public void stopPlayback() {
		if (mMediaPlayer != null) {
			this.setKeepScreenOn(false);
			this.release(true);
		}
	}

	public boolean isDownloading() {
		return mDownloadTask != null && mDownloadTask.isRunning();
	}

	public void stopDownload() {
		if (this.isDownloading()) {
			mDownloadTask.cancel(true);
		}
	}

	/**
	 * The flag has no effect: both values reset and then release the player and set the field to
	 * null.
	 */
	@SuppressWarnings("unused")
	public void release(boolean cleartargetstate) {
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.reset();
				mMediaPlayer.release();
			}
			mMediaPlayer = null;
		} catch (Exception e) {
			LogUtil.e(e);
		}

	}

	/**
	 * Runs on the finalizer thread when a VideoSurface is collected; the player is released only
	 * if this is still the current surface, so collecting an old surface leaves a newer player
	 * alone.
	 */
	protected void onSurfaceFinalize(Surface surface) {
		// 释放MediaPlayer: only with the surface still held, which goes only with this view
		try {
			if (surface == mSurface) {
				this.release(false);
			}
			surface.release();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * mute
	 * 
	 * @param mute
	 */
	public void mute(boolean mute) {
		// With no player the call is ignored, and isMute stays unchanged as well.
		if (mMediaPlayer != null) {
			this.isMute = mute;
			// When unmuted, each channel plays at half volume.
			float volume = mute ? 0f : 0.5f;
			mMediaPlayer.setVolume(volume, volume);
		}
	}

	/**
	 * isMute
	 */
	public boolean isMute() {
		return isMute;
	}

	private class DownloadAsyncTask extends ImageWorkerAsyncTask<Void, Integer, Boolean> {

		private Video downloadVideo;

		public DownloadAsyncTask(Video video) {
			this.downloadVideo = video;
		}

		public String getDownloadUrl() {
			return downloadVideo.preview;
		}

		/**
		 * A finished or cancelled task does not count as running, so downloadVideo may start a new
		 * one.
		 */
		public boolean isRunning() {
			return this.getStatus() == Status.RUNNING;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The task cancels itself when there is no video or its preview URL is empty.
			if (downloadVideo == null || StringUtil.isNull(downloadVideo.preview)) {
				this.cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the main thread; it passes the progress listener that is set at the moment
			// the download begins.
			return PreviewDownloader.getInstance().downloadPreview(downloadVideo, mOnRreviewDownloadProgress);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Only a successful download opens the file, using the same cache path that
			// openVideo(Video) checks.
			if (result) {
				setVideoPath(FileHelper.getPreviewDir() + downloadVideo.wid);
				openVideo();
			}
		}
	}

	public void setOnReceiveProgress(PreviewDownloader.OnRreviewDownloadProgress onProgress) {
		mOnRreviewDownloadProgress = onProgress;
	}

	/**
	 * A Surface whose finalizer hands itself to onSurfaceFinalize, so the player is released when
	 * the surface it draws on is collected.
	 */
	private class VideoSurface extends Surface {

		public VideoSurface(SurfaceTexture surfaceTexture) {
			super(surfaceTexture);
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			onSurfaceFinalize(this);
		}
	}
}
