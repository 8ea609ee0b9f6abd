// Stand-in for the app's customised Vitamio io.vov.vitamio.widget.MediaController (Vitamio is a
// native video renderer, not available here). Built from XML (layer_play_fragment, id
// video_controller) around its child views, found by the io.vov.vitamio.R ids. Only the members
// the app calls, plus setMediaPlayer for VideoView. Written from the app's callers.
package io.vov.vitamio.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import io.vov.vitamio.R;
import io.vov.vitamio.utils.StringUtils;

/**
 * Shows for three seconds at a time (always while "along show" is set), never while "sliping" is
 * set. The seek bar runs from 0 to 1000 over the video's duration.
 */
public class MediaController extends FrameLayout {

	private static final int DEFAULT_TIMEOUT = 3000;
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	private static final int SEEK_MAX = 1000;

	/** What the controller drives; VideoView is one. */
	public interface MediaPlayerControl {
		void start();

		void pause();

		boolean isPlaying();

		long getDuration();

		long getCurrentPosition();

		void seekTo(long pos);
	}

	public interface OnShownListener {
		void onShown();
	}

	public interface OnHiddenListener {
		void onHidden();
	}

	/** Called by the play/pause button when there is nothing to resume (the video has ended). */
	public interface RestartCallback {
		void restart();
	}

	private MediaPlayerControl mPlayer;
	private View mPauseButton;
	private SeekBar mProgress;
	private TextView mCurrentTime;
	private TextView mEndTime;
	private TextView mFileName;
	private OnShownListener mShownListener;
	private OnHiddenListener mHiddenListener;
	private RestartCallback mRestartCallback;
	private boolean mSliping;
	private boolean mAlongShow;
	private boolean mDragging;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FADE_OUT:
				hide();
				break;
			case SHOW_PROGRESS:
				setProgress();
				if (!mDragging && isShowing()) {
					sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
				}
				break;
			}
		}
	};

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mPauseButton = findViewById(R.id.mediacontroller_play_pause);
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doPauseResume();
					show();
				}
			});
		}
		mProgress = (SeekBar) findViewById(R.id.mediacontroller_seekbar);
		if (mProgress != null) {
			mProgress.setMax(SEEK_MAX);
			mProgress.setOnSeekBarChangeListener(mSeekListener);
		}
		mCurrentTime = (TextView) findViewById(R.id.mediacontroller_time_current);
		mEndTime = (TextView) findViewById(R.id.mediacontroller_time_total);
		mFileName = (TextView) findViewById(R.id.mediacontroller_file_name);
	}

	void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void show() {
		if (mSliping) {
			return;
		}
		boolean wasShowing = isShowing();
		setVisibility(View.VISIBLE);
		mHandler.removeMessages(SHOW_PROGRESS);
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
		updatePausePlay();
		mHandler.removeMessages(FADE_OUT);
		if (!mAlongShow) {
			mHandler.sendEmptyMessageDelayed(FADE_OUT, DEFAULT_TIMEOUT);
		}
		if (!wasShowing && mShownListener != null) {
			mShownListener.onShown();
		}
	}

	public void hide() {
		mHandler.removeMessages(FADE_OUT);
		mHandler.removeMessages(SHOW_PROGRESS);
		if (isShowing()) {
			setVisibility(View.GONE);
			if (mHiddenListener != null) {
				mHiddenListener.onHidden();
			}
		}
	}

	public void setFileName(String name) {
		if (mFileName != null) {
			mFileName.setText(name);
		}
	}

	/** While set (the mini window is dragged, or the screen is locked) the controller is not shown. */
	public void setSliping(boolean sliping) {
		mSliping = sliping;
	}

	public boolean isSliping() {
		return mSliping;
	}

	/** While set, the controller is shown and stays until hidden. */
	public void setAlongShow(boolean alongShow) {
		mAlongShow = alongShow;
		if (alongShow) {
			show();
		} else if (isShowing()) {
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendEmptyMessageDelayed(FADE_OUT, DEFAULT_TIMEOUT);
		}
	}

	public View getPauseButton() {
		return mPauseButton;
	}

	public SeekBar getSeekBar() {
		return mProgress;
	}

	public void setRestartCallback(RestartCallback callback) {
		mRestartCallback = callback;
	}

	public void setOnShownListener(OnShownListener l) {
		mShownListener = l;
	}

	public void setOnHiddenListener(OnHiddenListener l) {
		mHiddenListener = l;
	}

	/** A tap on the controller's free area hides it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hide();
		}
		return true;
	}

	private void doPauseResume() {
		if (mPlayer == null) {
			return;
		}
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		} else {
			mPlayer.start();
			if (!mPlayer.isPlaying() && mRestartCallback != null) {
				mRestartCallback.restart();
			}
		}
		updatePausePlay();
	}

	private void updatePausePlay() {
		if (mPauseButton instanceof ImageView && mPlayer != null) {
			((ImageView) mPauseButton).setImageResource(mPlayer.isPlaying() ? R.drawable.mediacontroller_pause01
					: R.drawable.mediacontroller_play01);
		}
	}

	/** Moves the seek bar and the times to the player's position; nothing while the duration is unknown. */
	private void setProgress() {
		if (mPlayer == null || mDragging) {
			return;
		}
		long position = mPlayer.getCurrentPosition();
		long duration = mPlayer.getDuration();
		if (duration <= 0) {
			return;
		}
		if (mProgress != null) {
			mProgress.setProgress((int) (SEEK_MAX * position / duration));
		}
		if (mEndTime != null) {
			mEndTime.setText(StringUtils.generateTime(duration));
		}
		if (mCurrentTime != null) {
			mCurrentTime.setText(StringUtils.generateTime(position));
		}
		updatePausePlay();
	}

	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			mDragging = true;
			mHandler.removeMessages(FADE_OUT);
			mHandler.removeMessages(SHOW_PROGRESS);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (fromUser && mPlayer != null && mCurrentTime != null) {
				long duration = mPlayer.getDuration();
				if (duration > 0) {
					mCurrentTime.setText(StringUtils.generateTime(duration * progress / SEEK_MAX));
				}
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			if (mPlayer != null) {
				long duration = mPlayer.getDuration();
				if (duration > 0) {
					mPlayer.seekTo(duration * bar.getProgress() / SEEK_MAX);
				}
			}
			show();
		}
	};
}
