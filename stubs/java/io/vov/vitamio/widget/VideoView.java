// Stand-in for Vitamio's io.vov.vitamio.widget.VideoView (Vitamio is a native video renderer, not
// available here). A SurfaceView that hands playback to android.media.MediaPlayer (which
// Robolectric simulates) and reports to the app through Vitamio's listener types. Only the members
// the app calls, plus the protected state and hooks its subclass ExtendVideoView needs to play
// segments. Written from the app's callers.
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.MediaPlayer.OnErrorListener;
import io.vov.vitamio.MediaPlayer.OnInfoListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;

/**
 * A video starts playing by itself once prepared (the app never calls start() after setting a
 * source). Android's player buffers while it prepares, so that phase is reported the way Vitamio
 * reports buffering: MEDIA_INFO_BUFFERING_START when a source is opened and
 * MEDIA_INFO_BUFFERING_END once it is prepared; later 701/702 infos from Android pass through.
 */
public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl {

	protected static final int STATE_ERROR = -1;
	protected static final int STATE_IDLE = 0;
	protected static final int STATE_PREPARING = 1;
	protected static final int STATE_PREPARED = 2;
	protected static final int STATE_PLAYING = 3;
	protected static final int STATE_PAUSED = 4;
	protected static final int STATE_PLAYBACK_COMPLETED = 5;

	/** The player of the source opened last; null when none is open. */
	protected android.media.MediaPlayer mMediaPlayer;
	protected int mCurrentState = STATE_IDLE;
	protected int mTargetState = STATE_IDLE;
	/** Position within the open source to seek to once it is prepared. */
	protected long mSeekWhenPrepared;
	protected Uri mUri;

	private MediaPlayer mPlayer;
	private SurfaceHolder mSurfaceHolder;
	private MediaController mMediaController;
	private boolean mBuffering;
	private final Handler mHandler = new Handler();

	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnInfoListener mOnInfoListener;

	public VideoView(Context context) {
		super(context);
		init();
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				mSurfaceHolder = holder;
				if (mMediaPlayer != null) {
					mMediaPlayer.setDisplay(holder);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				mSurfaceHolder = null;
				if (mMediaPlayer != null) {
					mMediaPlayer.setDisplay(null);
				}
			}
		});
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setVideoURI(Uri uri) {
		mUri = uri;
		mSeekWhenPrepared = 0;
		mTargetState = STATE_PLAYING;
		openVideo(uri);
	}

	/**
	 * Opens a source in a new player and prepares it; the previous player is released. The
	 * target state and mSeekWhenPrepared are left to the caller.
	 */
	protected void openVideo(Uri uri) {
		release();
		if (uri == null) {
			return;
		}
		final android.media.MediaPlayer mp = new android.media.MediaPlayer();
		mMediaPlayer = mp;
		mPlayer = new MediaPlayer(mp);
		mp.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer p) {
				if (p == mMediaPlayer) {
					onPlayerPrepared();
				}
			}
		});
		mp.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer p) {
				if (p == mMediaPlayer) {
					onPlayerCompletion();
				}
			}
		});
		mp.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(android.media.MediaPlayer p, int what, int extra) {
				if (p == mMediaPlayer) {
					onPlayerError(what, extra);
				}
				return true;
			}
		});
		mp.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(android.media.MediaPlayer p, int what, int extra) {
				if (p == mMediaPlayer) {
					onPlayerInfo(what, extra);
				}
				return true;
			}
		});
		mp.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(android.media.MediaPlayer p, int percent) {
				if (p == mMediaPlayer && mOnBufferingUpdateListener != null) {
					mOnBufferingUpdateListener.onBufferingUpdate(mPlayer, percent);
				}
			}
		});
		try {
			mp.setDataSource(getContext(), uri);
			if (mSurfaceHolder != null) {
				mp.setDisplay(mSurfaceHolder);
			}
			mp.setScreenOnWhilePlaying(true);
			mp.prepareAsync();
			mCurrentState = STATE_PREPARING;
			onPlayerInfo(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		} catch (Exception e) {
			// Reported after the caller returns, as a failing prepare would be, so that a listener
			// that opens the source again does not recurse.
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mp == mMediaPlayer) {
						onPlayerError(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
					}
				}
			});
		}
	}

	/** The open source is prepared: tells the app, then seeks and starts as asked. */
	protected void onPlayerPrepared() {
		android.media.MediaPlayer mp = mMediaPlayer;
		mCurrentState = STATE_PREPARED;
		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(mPlayer);
		}
		startPrepared(mp);
	}

	/**
	 * Does the pending seek and the automatic start for a prepared player, then ends the
	 * buffering phase. Does nothing if the player was replaced or stopped meanwhile.
	 */
	protected void startPrepared(android.media.MediaPlayer mp) {
		if (mp != mMediaPlayer || !isInPlaybackState()) {
			return;
		}
		if (mSeekWhenPrepared != 0) {
			mMediaPlayer.seekTo((int) mSeekWhenPrepared);
			mSeekWhenPrepared = 0;
		}
		if (mTargetState == STATE_PLAYING && mCurrentState != STATE_PLAYING) {
			start();
		}
		if (mp == mMediaPlayer && mBuffering) {
			onPlayerInfo(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		}
	}

	/** The open source played to its end. */
	protected void onPlayerCompletion() {
		mCurrentState = STATE_PLAYBACK_COMPLETED;
		mTargetState = STATE_PLAYBACK_COMPLETED;
		// The media controller is left as it is here, unlike Vitamio's VideoView, which hides it
		// when playback completes.
		mBuffering = false;
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(mPlayer);
		}
	}

	private void onPlayerError(int what, int extra) {
		mCurrentState = STATE_ERROR;
		mTargetState = STATE_ERROR;
		mBuffering = false;
		if (mMediaController != null) {
			mMediaController.hide();
		}
		if (mOnErrorListener != null) {
			// The listener's result is not used, so nothing follows when it returns false, unlike
			// Vitamio, which then shows an error dialog.
			mOnErrorListener.onError(mPlayer, what, extra);
		}
	}

	private void onPlayerInfo(int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			mBuffering = true;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			mBuffering = false;
		}
		if (mOnInfoListener != null) {
			mOnInfoListener.onInfo(mPlayer, what, extra);
		}
	}

	private void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mPlayer = null;
		}
		mCurrentState = STATE_IDLE;
		mBuffering = false;
	}

	public void stopPlayback() {
		release();
		mTargetState = STATE_IDLE;
	}

	protected boolean isInPlaybackState() {
		return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
				&& mCurrentState != STATE_PREPARING;
	}

	@Override
	public void start() {
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
		}
		mTargetState = STATE_PLAYING;
	}

	@Override
	public void pause() {
		if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mCurrentState = STATE_PAUSED;
		}
		mTargetState = STATE_PAUSED;
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	/** True from opening a source until it can play, and while Android reports buffering. */
	public boolean isBuffering() {
		return mBuffering;
	}

	/** In milliseconds. */
	@Override
	public void seekTo(long msec) {
		if (isInPlaybackState()) {
			mMediaPlayer.seekTo((int) msec);
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	/** In milliseconds; 0 when nothing is open. */
	@Override
	public long getCurrentPosition() {
		return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
	}

	/** In milliseconds; -1 while unknown. */
	@Override
	public long getDuration() {
		return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
	}

	/**
	 * Vitamio reads this many bytes ahead before it plays; Android's player sizes its buffer
	 * itself, so the value is accepted and not used.
	 */
	public void setBufferSize(int bufSize) {
	}

	public void setMediaController(MediaController controller) {
		if (mMediaController != null) {
			mMediaController.hide();
		}
		mMediaController = controller;
		if (controller != null) {
			controller.setMediaPlayer(this);
		}
	}

	/** A tap shows the controller, or hides it when it is showing. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && isInPlaybackState() && mMediaController != null) {
			if (mMediaController.isShowing()) {
				mMediaController.hide();
			} else {
				mMediaController.show();
			}
		}
		return true;
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setOnInfoListener(OnInfoListener l) {
		mOnInfoListener = l;
	}
}
