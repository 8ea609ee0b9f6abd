/*
 * Auto-plays short video previews inside list rows. When scrolling stops, it picks which of the
 * top two visible rows holds the better-placed video, tears down any current preview and starts
 * one there. Rows are found by view tags built from a row index with the prefixes "vd_wrap_tag",
 * "vd_container_tag" and "vd_ctrl_attr_tag". mCurrentVideoTag is the single index shared by scroll
 * handling, playback callbacks and the countdown timer. Playback reports back through the
 * MediaPlayer listeners this class implements: onPrepared starts the player and a six-second
 * countdown, and onCompletion restores the row's controls.
 */
package com.belvilor.android.general_women.ui.extendviews;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.belvilor.android.framework.download.PreviewDownloader;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.ui.BaseActivity;
import com.belvilor.android.general_women.ui.widget.ScrollOverListView;

import io.vov.vitamio.utils.StringUtils;

public class AutoPlayListView extends ScrollOverListView implements MediaPlayer.OnPreparedListener,
MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{

	/**
	 * Six-second countdown that ticks every second. Each tick writes millisUntilFinished / 1000
	 * into the current row's controls, so 3999 ms shows as 3.
	 */
	private CountDownTimer mTimerCount = new CountDownTimer(6000L, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			VideoCtrlAttribute videoCtrlAttr = getVideoCtrlAttr(mCurrentVideoTag);
			if(videoCtrlAttr != null) {
				videoCtrlAttr.setPreviewTimeCount(String.valueOf(millisUntilFinished / 1000));
			}
		}

		@Override
		public void onFinish() {
		}
	};

	/**
	 * Row index of the current preview. It starts at the header count at construction, and every
	 * tag lookup for play, stop and the callbacks uses it.
	 */
	private int mCurrentVideoTag;
	private int mScreenHeight;

	private ViewGroup mVideoContainer;

	private int mHeight;

	private int mTop;

	public AutoPlayListView(Context context) {
		super(context);
		init();
	}

	public AutoPlayListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		DisplayMetrics dm = getResources().getDisplayMetrics(); 
		mScreenHeight = dm.heightPixels;
		mCurrentVideoTag = getHeaderViewsCount();
	}

	/**
	 * Previews need mounted external storage, API 14 or above, and the "flag_auto_play_next"
	 * preference, which defaults to true.
	 */
	private boolean previewable() {
		return  Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				PrefsUtil.getBooleanPrefs("flag_auto_play_next", true);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// mTop is the list's top edge in screen coordinates, assuming the list reaches the bottom
		// of the screen. For example, a 1920 px screen and a 1700 px list give mTop 220.
		mHeight = h;
		mTop = mScreenHeight - mHeight; 
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// While scrolling, this only stops the preview once the preferred row changes. A new
		// preview starts only when scrolling goes idle, and nothing happens while the full player
		// layout is visible.
		if(previewable() && !isPlayerShow()) {
			int currentTag = getPlayVisibleVideoTag(firstVisibleItem, view);
			if(currentTag != mCurrentVideoTag) {
				stopAllPayingVideo();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);
		if(previewable() && !isPlayerShow()) {
			int firstVisibleItem = getFirstVisiblePosition();
			int firstPlayVisibleVideoTag = getPlayVisibleVideoTag(firstVisibleItem, view);
			// A -1 result still goes through readyToPlayVideoByTag. That stops the current preview
			// and makes -1 the current tag.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				readyToPlayVideoByTag(firstPlayVisibleVideoTag);
			}
		}
	}

	/**
	 * Looks at the first visible row and the one after it. It returns -1 when neither has a video
	 * wrapper, returns whichever one has a wrapper if only one does, and otherwise compares their
	 * positions on screen.
	 */
	private int getPlayVisibleVideoTag(int firstVisibleItem, AbsListView view) {
		int currentTag = firstVisibleItem;
		int nextTag = currentTag + 1;
		ViewGroup topVideoWrap = (ViewGroup) view.findViewWithTag("vd_wrap_tag" + currentTag);
		ViewGroup bottomVideoWrap = (ViewGroup) view.findViewWithTag("vd_wrap_tag" + nextTag);
		if(topVideoWrap != null || bottomVideoWrap != null) {
			if(topVideoWrap == null) {
				return nextTag;
			} else if(bottomVideoWrap == null) {
				return currentTag;
			}
			else {
				int[] point = new int[2];
				int[] nextPoint = new int[2];
				topVideoWrap.getLocationOnScreen(point);
				bottomVideoWrap.getLocationOnScreen(nextPoint);
				// The top video counts as cut off when its top is above mTop, and the bottom one
				// when its bottom passes the screen height. If only the bottom one is cut off,
				// currentTag stays as it is.
				if(point[1] < mTop || nextPoint[1] + bottomVideoWrap.getHeight() > mScreenHeight) {
					if(point[1] < mTop && nextPoint[1] + bottomVideoWrap.getHeight() > mScreenHeight) {
						// When both are cut off, hTop and hBottom are how far each overhangs, and
						// the smaller overhang wins; ties go to the next row. For example, with
						// mTop 220, a top video at 180 (40 over) and a bottom video ending at 1950
						// on a 1920 screen (30 over), the next row is chosen.
						int hTop = Math.abs(point[1] - mTop);
						int hBottom = Math.abs(mScreenHeight - (nextPoint[1] + bottomVideoWrap.getHeight()));
						currentTag = hTop < hBottom ? currentTag : nextTag;
					} else if(point[1] < mTop) {
						// 上面的视频被遮挡，播放下面的
						currentTag = nextTag;
					}
				}  else {
					//谁移动的多就播放自己的
					int currentVideoMovedHeight = point[1] - mTop;
					int nextVideoMovedHeight = mScreenHeight - (nextPoint[1] + bottomVideoWrap.getHeight());
					// When neither is cut off, the top row's gap below mTop is compared with the
					// bottom row's gap above the screen bottom. The larger gap wins and ties go to
					// the next row, so gaps of 100 and 60 pick the current row.
					currentTag = currentVideoMovedHeight > nextVideoMovedHeight ? currentTag : nextTag;
				}
			}
		} else {
			return -1;
		}
		return currentTag;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Every error is consumed by returning true, and the row's controls are not touched here.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts playback, resets the countdown label to "6" and restarts the timer. The timer's
		// onFinish is empty, so the countdown does not end playback.
		mp.start();
		VideoCtrlAttribute videoCtrlAttr = getVideoCtrlAttr(mCurrentVideoTag);
		if(videoCtrlAttr != null) {
			videoCtrlAttr.previewPrepared();
			videoCtrlAttr.setPreviewTimeCount("6");
		}

		mTimerCount.start();

	}

	@Override
	public void onCompletion(MediaPlayer mp) {		
		// Tears the view down first, then turns the row's button into the full video duration,
		// converting seconds to milliseconds for generateTime.
		releaseCurrentVideoView();

		VideoCtrlAttribute videoCtrlAttr = getVideoCtrlAttr(mCurrentVideoTag);
		if(videoCtrlAttr != null) {
			videoCtrlAttr.previewCompletion();
			// The tag index doubles as the adapter position.
			Video video = (Video) getAdapter().getItem(mCurrentVideoTag);
			if(video != null) {
				videoCtrlAttr.setPlayBtnText(StringUtils.generateTime(video.duration * 1000L));
				videoCtrlAttr.setPreviewCompletion();
			}
		}

	}

	private void readyToPlayVideoByTag(int firstPlayVisibleVideoTag) {
		// Does nothing when the chosen row is already current, so repeated idle events don't
		// restart the same preview.
		if(firstPlayVisibleVideoTag != mCurrentVideoTag) {
			stopAllPayingVideo();
			mCurrentVideoTag = firstPlayVisibleVideoTag;
			playVideo(false);
		}
	}

	/**
	 * Stops the current row's preview, its controls and the timer, but leaves mCurrentVideoTag
	 * unchanged.
	 */
	private void stopAllPayingVideo() {
		releaseCurrentVideoView();
		VideoCtrlAttribute videoCtrlAttr = getVideoCtrlAttr(mCurrentVideoTag);
		if(videoCtrlAttr != null) {
			videoCtrlAttr.previewStop();
		}
		try {
			if(mTimerCount != null) {
				mTimerCount.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Clears the current row's container, then either adds a new preview view or, when the
	 * auto-play conditions fail, switches the row to a click-to-play button. Nothing is added when
	 * the row has no container or the video has no preview.
	 */
	private void playVideo(boolean isClick) {
		mVideoContainer = getVideoContainer(mCurrentVideoTag);
		if(mVideoContainer != null) {
			mVideoContainer.removeAllViews();
			Video video = (Video) getAdapter().getItem(mCurrentVideoTag);
			if(video != null  && !TextUtils.isEmpty(video.preview)) {
				boolean setting = PrefsUtil.getBooleanPrefs("flag_auto_play_next", true);
				// A click always plays. Otherwise it needs the setting on, no history entry for
				// this wid, and either a Wi-Fi network or a true result from
				// FileHelper.downloadPreviewVideo.
				if(isClick || (setting && HisVideoDao.getInstance().getForEq(HisVideo.class, "wid", video.wid) == null && (NetworkUtil.getNetType() == NetworkUtil.TYPE_WIFI || FileHelper.downloadPreviewVideo(video.wid)))) {
					mVideoContainer.addView(createVideoView(video));
				} else {
					VideoCtrlAttribute videoCtrlAttr = getVideoCtrlAttr(mCurrentVideoTag);
					if(videoCtrlAttr != null) {
						videoCtrlAttr.setClickPlayBtn();
					}
				}
			}
		}
	}

	/**
	 * Both public play methods check previewable and stop whatever is playing first.
	 * clickPlayCurrentVideo passes true, which skips the setting, history and network checks.
	 */
	public void playCurrentVideo() {
		if(previewable()) {
			stopAllPayingVideo();
			playVideo(false);
		}
	}

	public void clickPlayCurrentVideo() {
		if(previewable()) {
			stopAllPayingVideo();
			playVideo(true);
		}
	}

	public void stopPlayVideo() {
		if(previewable()) {
			stopAllPayingVideo();
		}
	}

	public void setVideoMute(boolean mute) {
		// mVideoContainer is only set by playVideo, so before any play there is no preview to
		// mute.
		PreVideoView childAt = mVideoContainer == null ? null : (PreVideoView) mVideoContainer.getChildAt(0);
		if(childAt != null) {
			childAt.mute(mute);
		}
	}

	public boolean isMute() {
		// Reports false when no preview view is present.
		PreVideoView childAt = mVideoContainer == null ? null : (PreVideoView) mVideoContainer.getChildAt(0);
		if(childAt != null) {
			return childAt.isMute();
		} else {
			return false;
		}
	}

	/**
	 * Stops the preview's download and playback, then empties the container so the next play
	 * builds a fresh view.
	 */
	private void releaseCurrentVideoView() {
		ViewGroup vg = getVideoContainer(mCurrentVideoTag);
		if(vg != null) {
			PreVideoView pre = (PreVideoView) vg.getChildAt(0);
			if(pre != null) {
				pre.stopDownload();
				pre.stopPlayback();
			}
			vg.removeAllViews();
		}
	}

	private VideoCtrlAttribute getVideoCtrlAttr(int index) {
		return (VideoCtrlAttribute) findViewWithTag("vd_ctrl_attr_tag" + index);
	}

	/**
	 * Synchronized on this list. Tags are built by concatenation, so index 3 looks up
	 * "vd_container_tag3".
	 */
	private synchronized ViewGroup getVideoContainer(int index){
		return (ViewGroup) findViewWithTag("vd_container_tag" + index);
	}

	public boolean isPlayerShow() {
		// Casts the context to BaseActivity. The full player counts as shown when
		// v_slip_video_layout exists under the content root and is VISIBLE; while it is, scroll
		// handling does nothing.
		View fl_content = ((BaseActivity)getContext()).findViewById(android.R.id.content);
		View videoLayout = fl_content.findViewById(R.id.v_slip_video_layout);
		if(videoLayout != null && videoLayout.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	private View createVideoView(Video video) {
		RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		pm.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The view fills its container, centered, and routes error, prepared and completion events
		// back to this list.
		final PreVideoView videoView = new PreVideoView(getContext());
		videoView.setLayoutParams(pm);
		//设置一些回调
		videoView.setOnErrorListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);

		final VideoCtrlAttribute ctrlAttribute = getVideoCtrlAttr(mCurrentVideoTag);
		if(ctrlAttribute != null) {
			// The controls enter their loading state before openVideo, and download progress from
			// the view is forwarded to them.
			ctrlAttribute.previewBegin();
		}
		videoView.setOnReceiveProgress(new PreviewDownloader.OnRreviewDownloadProgress() {

			@Override
			public void onProgress(int progress) {
				if(ctrlAttribute != null) {
					ctrlAttribute.updateLoadingProgress(progress);
				}
			}
		});
		videoView.openVideo(video);
		return videoView;
	}	
}
