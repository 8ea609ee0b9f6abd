/*
 * Runs a video player screen that resolves the current video to either local segment files or
 * online URLs and feeds them to a Vitamio-based ExtendVideoView. play() stores the list and index,
 * and startPlay() picks the video, records history and chooses between local playback and online
 * playback. For online playback, URL parsing runs on a single worker thread and hands its result
 * back to mHandler, where the view is given a URI or segment list. Player callbacks (prepared,
 * info, error, completion) then drive the loading overlay, resolution rollback, timeout dialog and
 * analytics events. Orientation, lock state and the related-videos bar are switched through
 * switchPlayMode and lockScreen.
 */
package com.belvilor.android.general_women.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.parser.DownloadUrlParser;
import com.belvilor.android.framework.parser.DownloadUrlParser.Resolu;
import com.belvilor.android.framework.parser.VideoResolu;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.ui.PlayActivity;
import com.belvilor.android.general_women.ui.extendviews.ExtendVideoView;
import com.belvilor.android.general_women.ui.extendviews.ExtendVideoView.VideoStatusListener;
import com.belvilor.android.general_women.ui.extendviews.VideoDescActionBar;
import com.belvilor.android.general_women.ui.fragments.BaseFragment;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.MediaPlayer.OnErrorListener;
import io.vov.vitamio.MediaPlayer.OnInfoListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.MediaController.OnHiddenListener;
import io.vov.vitamio.widget.MediaController.OnShownListener;
import io.vov.vitamio.widget.MediaController.RestartCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own listener for the view, the media controller and its buttons. The host activity
 * must be a PlayActivity, because many paths cast mActivity to it.
 */
public class PlayFragment extends BaseFragment implements OnPreparedListener, OnCompletionListener, OnClickListener,
		OnErrorListener, OnShownListener, OnHiddenListener, RestartCallback, OnBufferingUpdateListener, OnInfoListener {

	/**
	 * Message codes for mHandler. PLAY_PARSE_ERROR and PLAY_BUFFER are posted by the parsing
	 * worker, PLAY_WHAT_TIMEOUT and SCREEN_TO_SENSOR are posted with delays, and PLAY_START_TIME
	 * stamps the start on the handler's thread.
	 */
	private static final int PLAY_PARSE_ERROR = 100;

	private static final int PLAY_BUFFER = 101;

	private static final int DOWNLOAD_VIDEO = 102;

	private static final int SCREEN_TO_SENSOR = 103;

	private static final int PLAY_WHAT_TIMEOUT = 104;

	private static final int PLAY_START_TIME = 105;

	/**
	 * One shared filter for screen on and off broadcasts, used by every ScreenReceiver this class
	 * registers.
	 */
	private static final IntentFilter SCREEN_FILTER = new IntentFilter(Intent.ACTION_SCREEN_ON);

	static {
		SCREEN_FILTER.addAction(Intent.ACTION_SCREEN_OFF);
	}

	/**
	 * Either handed in through setVideoView before onCreateView, and then added to mVideoViewRl,
	 * or looked up from the inflated layout.
	 */
	private ExtendVideoView mVideoView;

	private MediaController mMediaController;

	/**
	 * Must be set through setPlayHelper before play, stop or any callback runs, since those paths
	 * dereference it without a check.
	 */
	private Player mPlayer;

	private Activity mActivity;

	private Animation mLoadingAnim;

	private ScreenReceiver mScreenReceiver;

	private Video mCurVideo;

	/**
	 * Created in initView and used only from the executor's worker thread.
	 */
	private DownloadUrlParser parser;

	/**
	 * Last resolved URL set. startPlay sets it to null so the next parse uses parseOnlineUrl; a
	 * non-null value makes a re-parse branch on resoluType.
	 */
	private VideoResolu mVideoResolu;

	/**
	 * Resolution currently requested. mPreResolu holds the last resolution that reached
	 * onPrepared, and onError rolls back to it when a switch fails.
	 */
	private Resolu mResolu;

	private Resolu mPreResolu;

	/**
	 * Either ActivityInfo.SCREEN_ORIENTATION_PORTRAIT or SCREEN_ORIENTATION_LANDSCAPE, because
	 * those are the only values the class passes in.
	 */
	private int mPlayMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

	/**
	 * Height divided by width, kept in the range 9/16 to 1 by handleAspectRatio. The 0.75 default
	 * applies until a video with a videoSize is seen.
	 */
	private float mAspectRatio = 0.75f;

	private ExecutorService executorService;

	/**
	 * Set by onCompletion and cleared by startPlay. It gates restart() and stops play() from
	 * treating a finished video as still playing.
	 */
	private boolean isCompletion;

	private boolean isLocked;

	/**
	 * Playback position in milliseconds, saved on pause and at playEnd. A non-zero value lets
	 * onFragmentResume restore the position, and handleHistory reads it.
	 */
	private long mStopDuration;

	/**
	 * Holds two kinds of value: a wall-clock timestamp set in onFragmentPause, then an elapsed
	 * pause duration after onFragmentResume subtracts it. playEnd subtracts the duration from
	 * watch time and resets it to 0.
	 */
	private long mPauseTime;

	private int mCurPlayIndex = 0;

	private List<Video> mPlayVideos;

	private ImageButton mBackIv;
	private ImageButton mScreenIb;
	private ImageButton mVideoLockTv;
	private TextView mVideoResoluTv;
	private TextView mVideoViewBg;
	private RelativeLayout mVideoViewRl;
	private PopupWindow mVideoResoluPw;
	private ImageView mLoadingPb;
	private TextView mLoadRateView;
	private RelativeLayout mRightBarRl;
	private HorizontalRelationVideosController mRelationVideosContr;

	private VideoDescActionBar mVideoDescActionBar;

	private AlertDialog mTimeoutDialog;

	/**
	 * Position saved when the user picks a resolution. Non-zero means a switch is pending:
	 * onPrepared seeks back to it and onError treats a failure as a failed switch. A switch made
	 * at position 0 leaves it at 0 and therefore looks like no switch.
	 */
	private long switchResoluPos;

	/**
	 * Timestamp of the last buffering start, used to report buffering time when buffering ends.
	 */
	private long loadingTime;

	private ExtendVideoView.VideoStatusListener mVideoStatusListener;

	/**
	 * Stamped when PLAY_START_TIME is handled after the first prepare; playEnd converts it into
	 * watched milliseconds and then clears it.
	 */
	private long mPlayStartTime; // 开始播放时间

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
	}

	public float getAspectRatio() {
		return mAspectRatio;
	}

	/**
	 * Must be called before any playback method because nearly every path uses mPlayer.
	 */
	public void setPlayHelper(Player playHelper) {
		this.mPlayer = playHelper;
	}

	/**
	 * 设置外部的视频view.
	 * @param videoView
	 */
	public void setVideoView(ExtendVideoView videoView) {
		// The params fill and center the view in its RelativeLayout parent. The view is only added
		// to mVideoViewRl if this is called before onCreateView runs initView.
		this.mVideoView = videoView;
		RelativeLayout.LayoutParams videoViewLp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mVideoView.setLayoutParams(videoViewLp);
	}

	/**
	 * 返回播放的view
	 * @return
	 */
	public ExtendVideoView getVideoView() {
		return mVideoView;
	}

	public int getPlayMode() {
		return mPlayMode;
	}

	public MediaController getMediaController() {
		return mMediaController;
	}

	public Player getPlayer() {
		return mPlayer;
	}

	/**
	 * 跳转到指定的播放位置.
	 */
	public void seekToPos(long pos) {
		// Position in milliseconds, passed straight to the view.
		mVideoView.seekTo(pos);
	}

	/**
	 * 判断当前的视频是否播放结束.
	 */
	public boolean isComplition() {
		return isCompletion;
	}

	public boolean isLocked() {
		return isLocked;
	}


	/**
	 * 获取当前播放的视频。
	 */
	public Video getCurVideo() {
		return mCurVideo;
	}

	/**
	 * 设置视频播放的监听
	 */
	public void setVideoStatusListener(VideoStatusListener statusListener) {
		// Only read in registListener, so a listener set after onCreateView never reaches the
		// view.
		this.mVideoStatusListener = statusListener;
	}

	/**
	 * 当前播放的视频是否是优酷和土豆的视频
	 */
	private boolean isYoukuTudouVideo() {
		// Plain substring match on the URL for either of two host names. A null video or URL
		// yields false, which keeps the resolution label visible.
		return mCurVideo != null && mCurVideo.url != null && (mCurVideo.url.contains("youku.com") || mCurVideo.url.contains("tudou.com"));
	}

	/**
	 * 根据当前播放列表和选中的项目开始播放
	 * @param videos = 视频队列
	 * @param curIndex = 选中的Index
	 */
	public void play(List<Video> videos, int curIndex) {
		// A new request only interrupts playback that is running or buffering and not yet
		// complete. Asking for the same wid just shows a toast. Otherwise playEnd logs and saves
		// the outgoing video before it is replaced.
		if ((mVideoView.isPlaying() || mVideoView.isBuffering())
				&& !isCompletion) {
			if (mCurVideo != null
					&& mCurVideo.wid.equals(videos.get(curIndex).wid)) {
				CommonUtil.showToast(mActivity, "正在播放中...", Toast.LENGTH_SHORT);
				return;
			}
			playEnd();
		}
		this.mPlayVideos = videos;
		this.mCurPlayIndex = curIndex;
		startPlay();
		mMediaController.setSliping(false);
		// Re-applies the current mode so the layout fits the new video's aspect ratio;
		// trigger=true then releases orientation back to the sensor.
		switchPlayMode(mPlayMode, true);
		// Points the hardware volume keys at the music stream while this screen plays.
		mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mActivity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * 停止播放
	 * @param noMin true = 停止并关闭播放
	 */
	public void stop(boolean noMin) {
		// playEnd reads the current position, so it must run before stopPlayback.
		playEnd();
		mVideoView.stopPlayback();
		mVideoView.setVideoSegments(null, null);
		// lockScreen toggles the lock, so calling it while locked unlocks and restores sensor
		// orientation.
		if (isLocked) {
			lockScreen();
		}
		mVideoLockTv.setVisibility(View.GONE);
		mActivity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// noMin false keeps the slip layout visible and maximizes it unless it is in its small
		// state.
		if (!noMin) {
			mPlayer.getSlipVideoLayout().setVisibility(View.VISIBLE);
			if (!mPlayer.getSlipVideoLayout().isSmallStatus()) {
				mPlayer.getSlipVideoLayout().maximize();
				mMediaController.setSliping(false);
				mMediaController.setAlongShow(true);
			}
		}
	}

	/**
	 * 视频播放完毕（包括播放出错和停止播放）.
	 */
	private void playEnd() {
		// Turns the start timestamp into watch time. Example: started at 10,000 ms, stopped at
		// 70,000 ms, with 15,000 ms paused, gives 45,000 ms reported in the event.
		mStopDuration = mVideoView.getCurrentPosition();
		if(mPlayStartTime == 0){
			mPlayStartTime = 0;
		}else{
			mPlayStartTime = System.currentTimeMillis() - mPlayStartTime - mPauseTime;
		}
		Analytics.getInstance().event("st", "wid:" + mCurVideo.wid,"cid:" + mPlayer.getChannelWid(), "sd:" + mPlayStartTime, "refer:" + mPlayer.getRefer(),
				"dd:" + (FileHelper.downloadVideo(mCurVideo.wid) ? "1" : "0"), "ctag:" + mCurVideo.ctag,"seq:" + ((PlayActivity) mActivity).getPlaySequenceId());
		// handleHistory reads mStopDuration, so it must run before the reset below.
		handleHistory();
		// Clears the per-video counters so the next video starts from zero; clearing
		// switchResoluPos also stops a stale seek in onPrepared.
		mPauseTime = 0;
		mPlayStartTime = 0;
		mStopDuration = 0;
		switchResoluPos = 0;
	}

	/**
	 * 初始化界面信息.
	 */
	private void initView(View view) {
		mLoadRateView = (TextView)view.findViewById(R.id.load_rate);
		mBackIv = (ImageButton) view.findViewById(R.id.title_left_back);
		mLoadingPb = (ImageView) view.findViewById(R.id.iv_loading);
		mVideoViewBg = (TextView)view.findViewById(R.id.tv_videoview_bg);
		mVideoResoluTv = (TextView) view.findViewById(R.id.tv_video_resolu);
		mVideoLockTv = (ImageButton) view.findViewById(R.id.tv_video_lock);
		mVideoViewRl = (RelativeLayout) view.findViewById(R.id.rl_videoview);
		mScreenIb = (ImageButton) view
				.findViewById(R.id.mediacontroller_to_screen);
		mRightBarRl = (RelativeLayout) view.findViewById(R.id.rl_fragment_actionbar);
		// Builds the related-videos bar from the same inflated view; switchPlayMode and
		// onCompletion show it only in landscape.
		mRelationVideosContr = new HorizontalRelationVideosController(mActivity, view);
		mLoadingAnim = AnimationUtils.loadAnimation(mActivity,
				R.anim.rotate_animation);
		mLoadingAnim.setInterpolator(new LinearInterpolator());
		mVideoDescActionBar = new VideoDescActionBar(mActivity);
		mVideoDescActionBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mRightBarRl.addView(mVideoDescActionBar);
		mVideoDescActionBar.setVideoDesc(false);
		// An externally supplied view is placed into the container; otherwise the layout's own
		// video_view is used. Either way mVideoView is non-null before initMediaController needs
		// it.
		if (mVideoView != null) {
			mVideoViewRl.addView(mVideoView);
		} else {
			mVideoView = (ExtendVideoView) view.findViewById(R.id.video_view);
		}
		initMediaController(view);
		parser = new DownloadUrlParser();
		// A single worker thread, so URL parses run one at a time in the order they are submitted.
		executorService = Executors.newFixedThreadPool(1);
	}

	/**
	 * 初始化顶部提示信息.
	 */
	private void initTipLayer() {
		// The label is hidden for the two special hosts. Otherwise it is reset to the standard
		// label, matching startPlay resetting mResolu to NORMAL.
		mMediaController.setFileName(mCurVideo.title);
		if (isYoukuTudouVideo()) {
			mVideoResoluTv.setVisibility(View.GONE);
		} else {
			mVideoResoluTv.setText("标清");
			mVideoResoluTv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化播放控制器.
	 */
	private void initMediaController(View view) {
		mMediaController = (MediaController) view
				.findViewById(R.id.video_controller);
		mVideoView.setMediaController(mMediaController);
		// Passes 1024*512 = 524,288 as the view's buffer size.
		mVideoView.setBufferSize(1024*512);
	}
	
	/**
	 * 显示正在加载
	 * @param show
	 */
	private void showLoading(boolean show) {
		// The spinner, rate text and backdrop share one visibility, and the pause button takes the
		// opposite one. Clearing the animation when hidden stops the rotation.
		mLoadingPb.setVisibility(show ? View.VISIBLE : View.GONE);
		mLoadRateView.setVisibility(show ? View.VISIBLE : View.GONE);
		mVideoViewBg.setVisibility(show ? View.VISIBLE : View.GONE);
		mMediaController.getPauseButton().setVisibility(!show ? View.VISIBLE : View.GONE);
		mLoadingPb.setAnimation(show ? mLoadingAnim : null);
	}

	/**
	 * 记录历史播放信息.
	 */
	private void recordHistory() {
		// Saves a history row on every start; localWatch is 1 when a downloaded copy exists. The
		// video's topics are stored under the same wid.
		HisVideo hv = new HisVideo(mCurVideo);
		hv.localWatch = FileHelper.downloadVideo(mCurVideo.wid) ? 1 : 0;
		HisVideoDao.getInstance().save(hv);
		TopicDao.getInstance().saveTopics(mCurVideo.wid, mCurVideo.getTopics());
	}

	/**
	 * 开始播放.
	 */
	private void startPlay() {
		// The loading overlay is shown and the old stream torn down before validation, so an
		// invalid index still leaves nothing playing.
		showLoading(true);
		mVideoView.stopPlayback();
		mVideoView.setVideoSegments(null, null);
		mMediaController.setAlongShow(false);
		mMediaController.hide();
		// An index past the end of the list, or a null entry, stops the player and shows an error
		// toast instead of playing.
		if (mCurPlayIndex >= mPlayVideos.size()) {
			mPlayer.stopPlayVideo(true);
			CommonUtil.showToast(mActivity, "视频有误...", Toast.LENGTH_SHORT);
			return;
		}
		mCurVideo = mPlayVideos.get(mCurPlayIndex);
		if (mCurVideo == null) {
			mPlayer.stopPlayVideo(true);
			CommonUtil.showToast(mActivity, "视频有误...", Toast.LENGTH_SHORT);
			return;
		}
		LogUtil.d("------startPlay.wid " + mCurVideo.wid);
		// Copies the activity's sequence id onto the video; the PLAY_BUFFER and onInfo events read
		// it from there.
		mCurVideo.sequenceId = ((PlayActivity) mActivity).getPlaySequenceId();
		initTipLayer();
		recordHistory();
		isCompletion = false;
		mVideoResolu = null;
		handleAspectRatio(mCurVideo);
		mVideoDescActionBar.setCurVideo(mCurVideo);
		mVideoDescActionBar.setVideoHasKeep(FileHelper.downloadOfflineVideo(mCurVideo.wid));
		// Every new video starts at normal resolution, with no pending rollback target.
		mPreResolu = mResolu = Resolu.NORMAL;
		// A downloaded copy always wins over streaming.
		if (FileHelper.downloadVideo(mCurVideo.wid)) {
			startLocalPlay();
		} else {
			startDownloadPlay();
		}
	}
	
	/**
	 * 开始本地缓存的视频
	 */
	private void startLocalPlay(){
		// Segment files are passed as absolute paths in the order getVideoSegments returns them,
		// together with their directory.
		String localPath = FileHelper.getVideoExistsDir(mCurVideo.wid);
		List<File> fileSegments = FileHelper.getVideoSegments(mCurVideo.wid, localPath);
		String[] localPaths = new String[fileSegments.size()];
		for (int i = 0; i < fileSegments.size(); i++) {
			localPaths[i] = fileSegments.get(i).getAbsolutePath();
		}
		mVideoView.setVideoSegments(localPaths, localPath);
	}
	
	/**
	 * 开始播放在线视频
	 */
	private void startDownloadPlay() {
		// 网络类型 1 为 wifi，其他网络下先提示流量消耗
		if(NetworkUtil.isConnected(mActivity) && NetworkUtil.getNetType() != NetworkUtil.TYPE_WIFI && !FileHelper.downloadVideo(mCurVideo.wid)){
			// Asked only when connected, off Wi-Fi and with no downloaded copy; every other case
			// streams at once. "Continue" streams anyway, and the other button saves an offline
			// record and stops playback.
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage("当前是2g/3g/4g网络，播放会花费流量！");
			builder.setNegativeButton("继续播放", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					downloadPlay();
				}
			});
			builder.setPositiveButton(R.string.video_offline, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					OfflineVideo oVideo = new OfflineVideo(mCurVideo);
					OfflineVideoDao.getInstance().save(oVideo);
					((PlayActivity)mActivity).mHasOfflinePlay = true;
					mPlayer.stopPlayVideo(true);
					CommonUtil.showToast(mActivity, "稍后为您离线", Toast.LENGTH_SHORT);
					Analytics.getInstance().event("pmo", "wid:" + mCurVideo.wid, "ctag:" + mCurVideo.ctag,"seq:" + ((PlayActivity) mActivity).getPlaySequenceId());
				}
			});
			builder.show();
		}else{
			downloadPlay();
		}
	}
	
	/**
	 * 播放在线视频
	 */
	private void downloadPlay(){
		// The 6-second timeout (6 * 1000 ms) is armed only when connected; onPrepared removes it,
		// so the timeout dialog appears only if preparing takes longer.
		if (NetworkUtil.isConnected(mActivity)) {
			mHandler.sendEmptyMessageDelayed(PLAY_WHAT_TIMEOUT, 6 * 1000);
		}
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// First attempt after startPlay uses parseOnlineUrl. A retry, such as a resolution
				// switch, re-parses with the method chosen by the previous resoluType. Any null or
				// empty result falls back once to getVideoDownloadUrl before reporting
				// PLAY_PARSE_ERROR.
				if (mVideoResolu == null) {
					mVideoResolu = parser.parseOnlineUrl(mCurVideo, mResolu);
				} else {
					if (mVideoResolu.resoluType == 4 || mVideoResolu.resoluType == 5) {
						mVideoResolu = parser.parseVideoDownloadUrl(mCurVideo, mResolu, true);
					} else {
						mVideoResolu = parser.getVideoDownloadUrl(mCurVideo, mResolu, true);
					}
				}
				if (mVideoResolu == null || CommonUtil.isEmpty(mVideoResolu.urls)) {
					mVideoResolu = parser.getVideoDownloadUrl(mCurVideo, mResolu, true);
				}
				if (mVideoResolu == null || CommonUtil.isEmpty(mVideoResolu.urls)) {
					mHandler.sendEmptyMessage(PLAY_PARSE_ERROR);
				} else {
					LogUtil.d("------online url: " + TextUtils.join(";", mVideoResolu.urls));
					// The URLs travel in a Bundle so that the view is configured on mHandler's
					// thread, not the worker.
					Message message = new Message();
					Bundle data = new Bundle();
					data.putStringArrayList("online_url",mVideoResolu.urls);
					message.setData(data);
					message.what = PLAY_BUFFER;
					mHandler.sendMessage(message);
				}
			}
		});
	}

	/**
	 * 注册屏幕监听.
	 */
	private void registReceivers() {
		// Must run before onFragmentResume, which reads mScreenReceiver.screenOn without a null
		// check.
		mScreenReceiver = new ScreenReceiver();
		mActivity.registerReceiver(mScreenReceiver, SCREEN_FILTER);
	}
	
	/**
	 * 解除屏幕监听.
	 */
	private void unRegistReceivers() {
		// Guards against a view destroyed before receivers were registered.
		if (mScreenReceiver != null) {
			mActivity.unregisterReceiver(mScreenReceiver);
		}
	}

	/**
	 * 注册点击事件监听.
	 */
	private void registListener() {
		// Passes the status listener as it stands at this moment; later calls to
		// setVideoStatusListener are not forwarded.
		mBackIv.setOnClickListener(this);
		mScreenIb.setOnClickListener(this);
		mVideoView.setOnInfoListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoLockTv.setOnClickListener(this);
		mVideoResoluTv.setOnClickListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		mMediaController.setRestartCallback(this);
		mMediaController.setOnShownListener(this);
		mMediaController.setOnHiddenListener(this);
		mVideoView.setOnBufferingUpdateListener(this);
		mVideoView.setVideoStatusListener(mVideoStatusListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView must come first because registListener needs its views, and the receiver exists
		// before any resume callback reads it.
		View view = inflater.inflate(R.layout.layer_play_fragment, null);
		initView(view);
		registListener();
		registReceivers();
		return view;
	}

	@Override
	public void onFragmentResume() {
		// Resumes only with the screen on and a saved position, so a screen-off pause stays
		// paused. Example: paused at 100,000 ms and resumed at 130,000 ms turns mPauseTime into
		// 30,000.
		if (mScreenReceiver.screenOn) {
			if (!mVideoView.isPlaying() && mStopDuration != 0) {
				mPauseTime = System.currentTimeMillis() - mPauseTime;
				mVideoView.start();
				mVideoView.seekTo(mStopDuration);
			}
		}
	}

	@Override
	public void onFragmentPause() {
		// Records the pause moment and position before pausing; onFragmentResume and playEnd
		// depend on both.
		mPauseTime = System.currentTimeMillis();
		mStopDuration = mVideoView.getCurrentPosition();
		mVideoView.pause();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unRegistReceivers();
		// onCreateView makes a new worker for the next view.
		executorService.shutdown();
	}

	/**
	 * 根据视频尺寸计算宽高比
	 * @param video = 选中的视频
	 */
	private void handleAspectRatio(Video video) {
		// Expects "width*height". Example: "1280*720" gives 720/1280 = 0.5625, which is kept;
		// "480*640" gives 1.333, clamped to 1; "1920*800" gives 0.4167, raised to 9/16. An empty
		// or one-part size leaves the previous ratio.
		if (!TextUtils.isEmpty(video.videoSize)) {
			String[] wh = video.videoSize.split("\\*");
			if (wh != null && wh.length > 1) {
				mAspectRatio = Float.parseFloat(wh[1])
						/ Float.parseFloat(wh[0]);
				mAspectRatio = mAspectRatio > 1 ? 1
						: (mAspectRatio < 9f / 16 ? 9f / 16 : mAspectRatio);
			}
		}
	}

	/**
	 * 在播放列表中处理竖向视频适配.
	 */
	private void changeVerticalAspectRatio() {
		// In the small slip state only the controller changes. Portrait: width is ScreenUtil.WIDTH
		// and height is ratio*WIDTH, e.g. 1080 at 0.75 gives 810. Landscape: height is WIDTH and
		// width is WIDTH/ratio, e.g. 1080 at 0.5625 gives 1920.
		if (mPlayer.getSlipVideoLayout().isSmallStatus()) {
			mMediaController.hide();
			mMediaController.setSliping(true);
			return;
		}
		if (mPlayMode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			mVideoView.getLayoutParams().width = ScreenUtil.WIDTH;
			mVideoView.getLayoutParams().height = (int) (mAspectRatio * ScreenUtil.WIDTH);
			mPlayer.getSlipVideoLayout().getHeaderLayout().getLayoutParams().width = ScreenUtil.WIDTH;
			mPlayer.getSlipVideoLayout().getHeaderLayout().getLayoutParams().height = (int) (mAspectRatio * ScreenUtil.WIDTH);
		} else {
			mVideoView.getLayoutParams().height = ScreenUtil.WIDTH;
			mVideoView.getLayoutParams().width = (int) (ScreenUtil.WIDTH / mAspectRatio);
			mPlayer.getSlipVideoLayout().getHeaderLayout().getLayoutParams().height = ScreenUtil.WIDTH;
			mPlayer.getSlipVideoLayout().getHeaderLayout().getLayoutParams().width = LayoutParams.MATCH_PARENT;
		}
	}

	/**
	 * 切换视频播放的横竖屏样式.
	 */
	public void switchPlayMode(int mode, boolean trigger) {
		// The player is told only about real mode changes. The orientation is requested before the
		// layout is resized, and trigger=true immediately hands rotation back to the sensor.
		// Button-driven calls keep the orientation pinned.
		if (mode != mPlayMode) {
			mPlayer.changePlayMode(mode);
		}
		this.mPlayMode = mode;
		mActivity.setRequestedOrientation(mode);
		changeVerticalAspectRatio();
		if (mode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			mScreenIb.setImageLevel(0);
			mRelationVideosContr.hide();
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			mScreenIb.setImageLevel(1);
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (isCompletion) {
				mRelationVideosContr.show(mCurVideo);
			}
		}
		if (trigger) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		mVideoDescActionBar.resetCurVideo();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Ignored while the player is small or hidden. A pinned orientation is released to the
		// sensor after 5 seconds; once on the sensor, the mode follows whichever display side is
		// longer.
		if (mPlayer.getSlipVideoLayout().isSmallStatus() || mPlayer.getSlipVideoLayout().getVisibility() == View.GONE) {
			return;
		}
		if (mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
			mHandler.sendEmptyMessageDelayed(SCREEN_TO_SENSOR, 5 * 1000);
		} else {
			DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
			if (dm.widthPixels > dm.heightPixels) {
				switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, true);
			} else {
				switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, true);
			}
			super.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onClick(View v) {
		// The screen button passes trigger=false, so the orientation stays fixed until
		// onConfigurationChanged schedules SCREEN_TO_SENSOR.
		if (v == mScreenIb) {
			if (mPlayMode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, false);
			} else {
				switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);
			}
		}
		// Back leaves landscape first and only stops playback from portrait.
		if (v == mBackIv) {
			if (getPlayMode() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);
			} else {
				mPlayer.stopPlayVideo(true);
			}
		} else if (v == mVideoLockTv) {
			lockScreen();
		} else if (v == mVideoResoluTv) {
			switchVideoResolu();
		}
	}
	
	private void switchResolu(View v){
		// The position is saved before the re-request so onPrepared can seek back. An id other
		// than the three levels keeps mResolu unchanged. Because mVideoResolu is non-null here,
		// downloadPlay takes its re-parse branch.
		showLoading(true);
		switchResoluPos = mVideoView.getCurrentPosition();
		switch (v.getId()) {
			case R.id.tv_sd_level:
				mResolu = Resolu.NORMAL;
				mVideoResoluTv.setText("标清");
				break;
			case R.id.tv_hd_level:
				mResolu = Resolu.HIGH;
				mVideoResoluTv.setText("高清");
				break;
			case R.id.tv_qhd_level:
				mResolu = Resolu.SUPER;
				mVideoResoluTv.setText("超清");
				break;
		}
		Analytics.getInstance().event("psrc", "wid:" + mCurVideo.wid, "f:" + mPreResolu.toString(),"ru:" + mResolu.toString(), "ctag:"+ mCurVideo.ctag, "seq:" + ((PlayActivity) mActivity).getPlaySequenceId());
		startDownloadPlay();
		mVideoResoluPw.dismiss();
	}

	/**
	 * 切换视频的清晰度.
	 */
	private void switchVideoResolu() {
		// The popup is built once and reused. Showing the controller first keeps the label it
		// drops down from (10 dp below) on screen.
		if (mVideoResoluPw == null) {
			View view = LayoutInflater.from(mActivity).inflate(R.layout.include_video_level, null);
			mVideoResoluPw = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			mVideoResoluPw.setAnimationStyle(R.style.popup_window_anim);
			mVideoResoluPw.setBackgroundDrawable(new BitmapDrawable());
			mVideoResoluPw.setOutsideTouchable(true);
			view.findViewById(R.id.tv_sd_level).setOnClickListener(mViewLevelChangeListener);
			view.findViewById(R.id.tv_hd_level).setOnClickListener(mViewLevelChangeListener);
			view.findViewById(R.id.tv_qhd_level).setOnClickListener(mViewLevelChangeListener);
		}
		mMediaController.show();
		mVideoResoluPw.showAsDropDown(mVideoResoluTv, 0, ScreenUtil.dip2px(mActivity, 10));
	}
	
	/**
	 * Asks for confirmation only when a downloaded copy exists and the network is not stable;
	 * otherwise it switches at once.
	 */
	private OnClickListener mViewLevelChangeListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			if(FileHelper.downloadVideo(mCurVideo.wid) && !NetworkUtil.isStabled(mActivity)){
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("目前网络不畅，确定切换清晰度?");
				builder.setPositiveButton(mActivity.getString(R.string.action_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switchResolu(v);
					}
				});
				builder.setNegativeButton(mActivity.getString(R.string.action_cancel), null);
				builder.show();
			}else{
				switchResolu(v);
			}
		}
	};
	
	/**
	 * 记录历史记录.
	 */
	private void handleHistory() {
		// Applies only to downloaded videos. Stores the furthest position in whole seconds and
		// only lets it grow: 125,400 ms becomes 125 and replaces a stored 90.
		if (!FileHelper.downloadVideo(mCurVideo.wid)) {
			return;
		}
		HisVideo hv = HisVideoDao.getInstance().getForEq(HisVideo.class, "wid",
				mCurVideo.wid);
		if (hv != null) {
			if (mStopDuration / 1000 > hv.maxWatchDuration) {
				hv.maxWatchDuration = mStopDuration / 1000;
				HisVideoDao.getInstance().update(hv);
			}
		}
	}

	/**
	 * 锁定/解锁全屏屏幕.
	 */
	private void lockScreen() {
		// Locking pins the screen to either landscape side through SENSOR_LANDSCAPE and hides the
		// controller. Unlocking restores full sensor rotation and shows the controller.
		if (!isLocked) {
			isLocked = true;
			mVideoLockTv.setImageResource(R.drawable.btn_player_locked);
			mMediaController.setSliping(true);
			mMediaController.hide();
			mVideoLockTv.setVisibility(View.VISIBLE);
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			isLocked = false;
			mVideoLockTv.setImageResource(R.drawable.btn_player_unlock);
			mMediaController.setSliping(false);
			mMediaController.show();
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * Runs on the looper of the thread that creates the fragment, so worker results reach the
	 * views from there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_PARSE_ERROR:
				showErrorDialog(R.string.VideoView_error_text_unknown);
				break;
			case PLAY_BUFFER:
				Analytics.getInstance().event("psls", "wid:" + mCurVideo.wid, "ctag:" + mCurVideo.ctag, "seq:" + mCurVideo.sequenceId, "st:" + System.currentTimeMillis(), "h:" + CommonUtil.getUrlHost(mCurVideo.url));
				ArrayList<String> urls = msg.getData().getStringArrayList("online_url");
				// A single URL is played as a URI; several are played as segments. Their cache
				// directory is the offline directory, the second download directory, or the root
				// directory, checked in that order. The list is never empty, because the worker
				// posts PLAY_ERROR_PARSE for empty results.
				if (urls.size() < 2) {
					mVideoView.setVideoURI(Uri.parse(urls.get(0)));
				} else {
					String localPath = FileHelper.getRootDirectory(mActivity);
					if(FileHelper.downloadOfflineVideo(mCurVideo.wid)){
						localPath = FileHelper.getOfflineDir();
					}else if(FileHelper.downloadKuaichuanVideo(mCurVideo.wid)){
						localPath = FileHelper.getKuaiChuanDir();
					}
					mVideoView.setVideoSegments(
							urls.toArray(new String[urls.size()]), localPath);
				}
				break;
			case SCREEN_TO_SENSOR:
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case PLAY_WHAT_TIMEOUT:
				// The dialog appears only while the player is showing. It is built once and
				// reshown later, and never shown on a finishing activity.
				if(mPlayer.isShowing()){
					if (mTimeoutDialog != null) {
						if(!mTimeoutDialog.isShowing()){
							mTimeoutDialog.show();
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mActivity);
						builder.setMessage("正在连接视频中...");
						builder.setNegativeButton("停止播放", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((PlayActivity) mActivity).mHasOfflinePlay = true;
								mPlayer.stopPlayVideo(true);
								Analytics.getInstance().event("pls", "wid:" + mCurVideo.wid, "ctag:" + mCurVideo.ctag,"seq:" + ((PlayActivity) mActivity).getPlaySequenceId());
							}
						});
						builder.setPositiveButton("继续等待", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								Analytics.getInstance().event("plw", "wid:" + mCurVideo.wid, "ctag:" + mCurVideo.ctag,"seq:" + ((PlayActivity) mActivity).getPlaySequenceId());
							}
						});
						builder.setNeutralButton(R.string.video_offline,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										OfflineVideo oVideo = new OfflineVideo(
												mCurVideo);
										OfflineVideoDao.getInstance().save(
												oVideo);
										DownloadHelper.getInstance().download(
												oVideo);
										((PlayActivity) mActivity).mHasOfflinePlay = true;
										mPlayer.stopPlayVideo(true);
										CommonUtil.showToast(mActivity, "稍后为您离线", Toast.LENGTH_SHORT);
										Analytics.getInstance().event("plo", "wid:" + mCurVideo.wid, "ctag:" + mCurVideo.ctag,"seq:" + ((PlayActivity) mActivity).getPlaySequenceId());
									}
								});
						if(!mActivity.isFinishing()){
							mTimeoutDialog = builder.show();
						}
					}
				}
				break;
			case PLAY_START_TIME:
				mPlayStartTime = System.currentTimeMillis();
				break;
			}
		}
	};

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Marks completion before stopPlayVideo(false) so that restart() and switchPlayMode see
		// the finished state.
		isCompletion = true;
		mPlayer.stopPlayVideo(false);
		mVideoViewBg.setVisibility(View.VISIBLE);
		getMediaController().getSeekBar().setProgress(1000);
		if (mPlayMode == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			mRelationVideosContr.show(mCurVideo);
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// Cancels the pending timeout and closes its dialog. mPauseTime is 0 only when no
		// pause/resume cycle has happened, so re-preparing after a resume does not restart the
		// watch-time clock.
		mp.setPlaybackSpeed(1.0f);
		mHandler.removeMessages(PLAY_WHAT_TIMEOUT);
		if(mTimeoutDialog != null && mTimeoutDialog.isShowing()){
			mTimeoutDialog.dismiss();
		}
		if(mPauseTime == 0){
			mHandler.sendEmptyMessage(PLAY_START_TIME);
			Analytics.getInstance().event("stp", "wid:" + mCurVideo.wid,"cid:" + mPlayer.getChannelWid(), "refer:" + mPlayer.getRefer(),
					"dd:" + (FileHelper.downloadVideo(mCurVideo.wid) ? "1" : "0"), "h:" + CommonUtil.getUrlHost(mCurVideo.url), "ctag:" +mCurVideo.ctag,"seq:" + ((PlayActivity) mActivity).getPlaySequenceId(),
					"st:" + System.currentTimeMillis());
		}
		// A successful prepare commits the requested resolution as the rollback target for the
		// next switch.
		mPreResolu = mResolu;
		if(switchResoluPos != 0){
			mVideoView.seekTo(switchResoluPos);
		}
		
		Uri uri = mVideoView.getVideoURI();
		if (uri != null) {
			analyticsM3u8(true);
		}
	}

	@Override
	public void onHidden() {
		// Hides the lock button and closes the resolution popup together with the controller.
		mVideoLockTv.setVisibility(View.GONE);
		if (mVideoResoluPw != null && mVideoResoluPw.isShowing()) {
			mVideoResoluPw.dismiss();
		}
	}

	@Override
	public void onShown() {
		// Portrait hides the lock, resolution label and right bar. Landscape shows them, except
		// the label for the two special hosts.
		if(getPlayMode() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			mVideoResoluTv.setVisibility(View.GONE);
			mVideoLockTv.setVisibility(View.GONE);
			mRightBarRl.setVisibility(View.GONE);
		}else{
			mVideoLockTv.setVisibility(View.VISIBLE);
			mRightBarRl.setVisibility(View.VISIBLE);
			if (!isYoukuTudouVideo()) {
				mVideoResoluTv.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Shows the buffering percentage in the loading overlay.
		mLoadRateView.setText(percent + "%");
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		// Pauses and shows the overlay while buffering, then restarts and reports how many
		// milliseconds buffering took. Returning true marks every info event as handled.
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			loadingTime = System.currentTimeMillis();
			showLoading(true);
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
			}
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			mVideoView.start();
			showLoading(false);
			mLoadRateView.setText("");
			Analytics.getInstance().event("pli", "wid:" + mCurVideo.wid, "ctag:" + mCurVideo.ctag, "seq:" + mCurVideo.sequenceId,"tm:" + (System.currentTimeMillis()-loadingTime),
					"h:" + CommonUtil.getUrlHost(mCurVideo.url));
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Besides returning the label for a resolution, it also writes that label to mVideoResoluTv,
	 * so the last call in onError decides what the screen shows.
	 */
	private String getResoluTip(Resolu resolu) {
		String tip = "标清";
		mVideoResoluTv.setText("标清");
		if (resolu == Resolu.HIGH) {
			tip = "高清";
			mVideoResoluTv.setText("高清");
		} else if (resolu == Resolu.SUPER) {
			tip = "超清";
			mVideoResoluTv.setText("超清");
		}
		return tip;
	}

	private void analyticsM3u8(boolean success) {
		// Reports only for the two special hosts, as ft 4 or 5; any other URL sends nothing.
		int flag = 0;
		if (mCurVideo.url.contains("youku.com")) {
			flag = 4;
		} else if (mCurVideo.url.contains("tudou.com")) {
			flag = 5;
		}
		if (flag != 0) {
			Analytics.getInstance().event("pup", "wid:" + mCurVideo.wid, "ft:" + flag,
					"ru:" + mResolu.toString(), "r:" + (success ? 1 : 0), "pd:p"
					,"seq:" + ((PlayActivity) mActivity).getPlaySequenceId(),
					"h:" + CommonUtil.getUrlHost(mCurVideo.url));
		}
	}

	/**
	 * Retry calls startPlay, which reloads the current index at normal resolution; stop and
	 * offline both end playback, and offline also queues a download.
	 */
	private void showErrorDialog(int errorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(errorMsg);
		builder.setPositiveButton("重新播放", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startPlay();
				Analytics.getInstance().event("per", "wid:" + mCurVideo.wid,
						"ru:" + mResolu.toString(), "ctag:" + mCurVideo.ctag,"seq:" + ((PlayActivity) mActivity).getPlaySequenceId());
			}
		});
		builder.setNegativeButton("停止播放",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						((PlayActivity) mActivity).mHasOfflinePlay = true;
						mPlayer.stopPlayVideo(true);
						Analytics.getInstance().event("pes", "wid:" + mCurVideo.wid,
								"ru:" + mResolu.toString(), "ctag:" + mCurVideo.ctag,"seq:" + ((PlayActivity) mActivity).getPlaySequenceId());
					}
				});
		builder.setNeutralButton(R.string.video_offline,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						OfflineVideo oVideo = new OfflineVideo(
								mCurVideo);
						OfflineVideoDao.getInstance().save(oVideo);
						DownloadHelper.getInstance().download(
								oVideo);
						((PlayActivity) mActivity).mHasOfflinePlay = true;
						mPlayer.stopPlayVideo(true);
						CommonUtil.showToast(mActivity, "稍后为您离线", Toast.LENGTH_SHORT);
						Analytics.getInstance().event("peo", "wid:" + mCurVideo.wid,
								"ru:" + mResolu.toString(), "ctag:" + mCurVideo.ctag,"seq:" + ((PlayActivity) mActivity).getPlaySequenceId());
					}
				});
		// Skips showing the dialog once the activity is finishing.
		if (!mActivity.isFinishing()) {
			builder.show();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// A non-zero switchResoluPos means the new resolution failed. The toast names it and the
		// fallback, then playback returns to the local copy, or to mPreResolu online. The position
		// is kept, so the next prepare seeks back.
		if (switchResoluPos != 0) {
			CommonUtil.showToast(
							mActivity,
							"没有" + getResoluTip(mResolu) + "的视频，即将播放"
									+ (FileHelper.downloadVideo(mCurVideo.wid) ? "本地视频" : (getResoluTip(mPreResolu))), Toast.LENGTH_LONG);
			if (FileHelper.downloadVideo(mCurVideo.wid)) {
				startLocalPlay();
			} else {
				mResolu = mPreResolu;
				startDownloadPlay();
			}
			analyticsM3u8(false);
		} else {
			Analytics.getInstance().event("pvf", "wid:" + mCurVideo.wid,
					"what:" + what, "extra:" + extra, "ctag:" + mCurVideo.ctag,"seq:" + ((PlayActivity) mActivity).getPlaySequenceId());
			// With resoluType 7 the user gets a dialog whose message depends on whether what is
			// 200; any other failure silently retries, locally or online.
			if(mVideoResolu != null && mVideoResolu.resoluType == 7){
				showErrorDialog(what == 200 ? io.vov.vitamio.R.string.VideoView_error_text_invalid_progressive_playback
								: io.vov.vitamio.R.string.VideoView_error_text_unknown);
			}else{
				if (FileHelper.downloadVideo(mCurVideo.wid)) {
					startLocalPlay();
				} else {
					startDownloadPlay();
				}
			}
		}
		return true;
	}

	@Override
	public void restart() {
		// Replays the current index only when playback has completed and nothing is playing or
		// buffering, and hides the related-videos bar.
		if (!mVideoView.isPlaying() && !mVideoView.isBuffering()
				&& isCompletion) {
			startPlay();
			mRelationVideosContr.hide();
		}
	}

	/**
	 * Pauses on screen-off. screenOn lets onFragmentResume avoid restarting playback while the
	 * screen is dark.
	 */
	private class ScreenReceiver extends BroadcastReceiver {
		private boolean screenOn = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				screenOn = false;
				mVideoView.pause();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
			}
		}
	}
}
