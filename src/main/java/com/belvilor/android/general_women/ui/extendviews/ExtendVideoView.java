package com.belvilor.android.general_women.ui.extendviews;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import io.vov.vitamio.widget.VideoView;

/**
 * 播放视频的view, 可以把多段视频当作一个视频连续播放.
 * <p>
 * Positions and the duration of a segmented video count over all its segments. A segment's length
 * is known once it has been opened; until then it counts as long as the mean of the known ones.
 */
public class ExtendVideoView extends VideoView {

	/**
	 * 视频播放状态的监听
	 */
	public interface VideoStatusListener {

		void onStart();

		void onPause();

		void onComplete();
	}

	private VideoStatusListener mVideoStatusListener;

	private String[] mSegments;

	/** Length of each segment in ms; -1 while unknown. */
	private long[] mSegmentDurations;

	private int mSegmentIndex;

	/** Whether the app has been told that the segmented video is prepared. */
	private boolean mSegmentsPrepared;

	/** Whether the status listener was last told onStart; a change of segment tells it nothing. */
	private boolean mStatusStarted;

	public ExtendVideoView(Context context) {
		super(context);
	}

	public ExtendVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoStatusListener(VideoStatusListener listener) {
		this.mVideoStatusListener = listener;
	}

	/**
	 * 播放的视频地址, 分段播放时为null.
	 */
	public Uri getVideoURI() {
		return mUri;
	}

	@Override
	public void setVideoURI(Uri uri) {
		// Clears the segments so every override falls back to the single-URI path.
		mSegments = null;
		mStatusStarted = false;
		super.setVideoURI(uri);
	}

	/**
	 * 分段播放: 按顺序播放各段, 当作一个视频.
	 * @param segmentPaths = 各段的本地路径或地址, null 清除
	 * @param cacheDir = 缓存目录; Android's player reads each segment itself and needs none.
	 */
	public void setVideoSegments(String[] segmentPaths, String cacheDir) {
		// Null or empty clears the segments and returns without opening anything or resetting the
		// state flags.
		if (segmentPaths == null || segmentPaths.length == 0) {
			mSegments = null;
			mSegmentDurations = null;
			return;
		}
		// Cloned, so later changes to the caller's array do not change the segments.
		mSegments = segmentPaths.clone();
		mSegmentDurations = new long[mSegments.length];
		for (int i = 0; i < mSegmentDurations.length; i++) {
			mSegmentDurations[i] = -1;
		}
		mSegmentsPrepared = false;
		mStatusStarted = false;
		// While segments play, getVideoURI returns null.
		mUri = null;
		// The first segment starts as soon as it is prepared.
		mTargetState = STATE_PLAYING;
		openSegment(0, 0);
	}

	private void openSegment(int index, long seekInSegment) {
		mSegmentIndex = index;
		// The in-segment position is applied once this segment is prepared.
		mSeekWhenPrepared = seekInSegment;
		openVideo(Uri.parse(mSegments[index]));
	}

	@Override
	protected void onPlayerPrepared() {
		if (mSegments == null) {
			super.onPlayerPrepared();
			return;
		}
		// Each segment's real length is recorded when it opens; until then the mean stands in for
		// it.
		mSegmentDurations[mSegmentIndex] = mMediaPlayer.getDuration();
		// Only the first prepare reaches the app. Later segments, and re-opens caused by seeks,
		// take the else branch.
		if (!mSegmentsPrepared) {
			mSegmentsPrepared = true;
			super.onPlayerPrepared();
		} else {
			// A later segment: playback goes on without the app seeing a new video.
			mCurrentState = STATE_PREPARED;
			startPrepared(mMediaPlayer);
		}
	}

	@Override
	protected void onPlayerCompletion() {
		// Completing any segment but the last opens the next one at 0; only the last one reports
		// completion.
		if (mSegments != null && mSegmentIndex < mSegments.length - 1) {
			mTargetState = STATE_PLAYING;
			openSegment(mSegmentIndex + 1, 0);
			return;
		}
		super.onPlayerCompletion();
		mStatusStarted = false;
		if (mVideoStatusListener != null) {
			mVideoStatusListener.onComplete();
		}
	}

	@Override
	public void start() {
		super.start();
		// onStart is sent only once per run, and only when the state really is playing.
		if (!mStatusStarted && mCurrentState == STATE_PLAYING) {
			mStatusStarted = true;
			if (mVideoStatusListener != null) {
				mVideoStatusListener.onStart();
			}
		}
	}

	@Override
	public void pause() {
		super.pause();
		// onPause is sent only after an onStart.
		if (mStatusStarted && mCurrentState == STATE_PAUSED) {
			mStatusStarted = false;
			if (mVideoStatusListener != null) {
				mVideoStatusListener.onPause();
			}
		}
	}

	@Override
	public void seekTo(long msec) {
		if (mSegments == null) {
			super.seekTo(msec);
			return;
		}
		int index = 0;
		long offset = 0;
		// For example, segments 60000, unknown and 30000 ms give a mean of 45000. A seek to 100000
		// lands in segment 1 at 40000, since 60000 + 45000 > 100000. A seek past the end lands in
		// the last segment.
		while (index < mSegments.length - 1 && msec >= offset + segmentDuration(index)) {
			offset += segmentDuration(index);
			index++;
		}
		// A negative msec is treated as 0.
		long inSegment = Math.max(0, msec - offset);
		// A seek within the open segment happens in place; any other segment is reopened.
		if (index == mSegmentIndex && mMediaPlayer != null) {
			super.seekTo(inSegment);
		} else {
			openSegment(index, inSegment);
		}
	}

	@Override
	public long getCurrentPosition() {
		if (mSegments == null || mMediaPlayer == null) {
			return super.getCurrentPosition();
		}
		// Earlier segments skipped by a seek count at the mean length.
		long offset = 0;
		for (int i = 0; i < mSegmentIndex; i++) {
			offset += segmentDuration(i);
		}
		return offset + super.getCurrentPosition();
	}

	@Override
	public long getDuration() {
		if (mSegments == null) {
			return super.getDuration();
		}
		// Returns -1 until at least one segment has a known length.
		if (meanDuration() < 0) {
			return -1;
		}
		long total = 0;
		for (int i = 0; i < mSegments.length; i++) {
			total += segmentDuration(i);
		}
		return total;
	}

	/** The segment's length, or the mean of the known lengths while it is unknown (0 if none is). */
	private long segmentDuration(int index) {
		if (mSegmentDurations[index] >= 0) {
			return mSegmentDurations[index];
		}
		return Math.max(0, meanDuration());
	}

	/** The mean length of the segments known so far; -1 when none is known. */
	private long meanDuration() {
		long sum = 0;
		int known = 0;
		for (long d : mSegmentDurations) {
			if (d >= 0) {
				sum += d;
				known++;
			}
		}
		// Integer division truncates: 1001 and 1000 give 1000.
		return known == 0 ? -1 : sum / known;
	}
}
