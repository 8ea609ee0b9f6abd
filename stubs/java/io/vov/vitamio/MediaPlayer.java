// Stand-in for Vitamio's io.vov.vitamio.MediaPlayer (a native video renderer, not available
// here). In the app it is only the object its listeners receive; the playback itself is done by
// android.media.MediaPlayer, which this class wraps. Written from the app's callers.
package io.vov.vitamio;

import android.media.PlaybackParams;
import android.os.Build;

public class MediaPlayer {

	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;

	private final android.media.MediaPlayer mPlayer;
	private float mSpeed = 1.0f;

	public MediaPlayer(android.media.MediaPlayer player) {
		mPlayer = player;
	}

	/**
	 * Plays at the given rate (1.0 is normal). Android's player changes its rate from API 23 on;
	 * the normal rate is what it plays at anyway, so that value changes nothing.
	 */
	public void setPlaybackSpeed(float speed) {
		// Below API 23 the rate is only recorded, unlike Vitamio, which plays at it.
		if (speed != mSpeed && Build.VERSION.SDK_INT >= 23) {
			mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
		}
		mSpeed = speed;
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	/** Returns true when the error was handled. */
	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}
}
