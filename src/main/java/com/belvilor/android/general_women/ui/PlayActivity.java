/*
 * Plays a queue of videos in a player page and loads the related videos of whatever is playing.
 * The caller's list, index, refer and channel arrive as extras and are read in onCreate. Playback
 * starts in onPostCreate. Each start of a new wid sends RelationVideosTask, whose answer fills the
 * related list and topic. A Handler runs the delayed seek and the move to the next video, and
 * drops both once the page is finishing. finish always returns a result with the offline and
 * page-action flags.
 */
package com.belvilor.android.general_women.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.VideosContent;
import com.belvilor.android.general_women.player.Player;
import com.belvilor.android.general_women.player.PlayFragment;
import com.belvilor.android.general_women.player.WrapperPlayer;
import com.belvilor.android.general_women.share.sina.SinaAgent;
import com.belvilor.android.general_women.ui.adapters.RelationVideoAdapter;
import com.belvilor.android.general_women.ui.extendviews.LinearListView;
import com.belvilor.android.general_women.ui.extendviews.VideoDescActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The full player page. Portrait shows the video over the action row and the related videos of
 * the playing video (vrv.json → VideosContent: datas, topic, last_post); the landscape end screen
 * of PlayFragment takes the same list and topic from here.
 */
public class PlayActivity extends BaseActivity implements Player.OnPlayListener,
		VideoDescActionBar.OnChangeListener, LinearListView.OnItemClickListener {

	private static final String EXTRA_INDEX = "extra_video_index";
	private static final String EXTRA_REFER = "extra_refer";
	private static final String EXTRA_CHANNEL_WID = "extra_channel_wid";

	/**
	 * Handler message codes: a pending start position, and the step to the next video.
	 */
	private static final int PLAY_SEEK = 1002;
	private static final int PLAY_NEXT = 1004;

	/** Set by PlayFragment when the user sends the video to offline or stops it from a dialog. */
	public boolean mHasOfflinePlay;

	/**
	 * Set by any action-bar change and returned to the caller in finish.
	 */
	private boolean mPageAction;

	/**
	 * The time of onCreate in ms, given out through getPlaySequenceId.
	 */
	private long mPlaySequenceId;

	private WrapperPlayer mPlayer;

	/**
	 * The queue being played, with mIndex as the current entry; playRelationVideo replaces both.
	 */
	private ArrayList<Video> mVideos;

	private int mIndex;

	private String mRefer;

	private String mChannelWid;

	/**
	 * Start position in ms from the caller; 0 means play from the beginning.
	 */
	private long mSeekPos;

	/**
	 * Replaced as a whole, not changed in place, each time a related list arrives; empty until
	 * then.
	 */
	private List<Video> mRelationVideos = new ArrayList<Video>();

	private Topic mCurTopic;

	/**
	 * The wid whose related list was last requested; it stops repeat requests and late answers.
	 */
	private String mRelationWid;

	private View mVideoEmpty;

	private VideoDescActionBar mActionBar;

	private LinearListView mRecomListView;

	/**
	 * Same as the overload below, with a start position of 0.
	 */
	public static void invoke(Activity context, List<? extends Video> videos, int index, String refer, String channelWid) {
		invoke(context, videos, index, refer, channelWid, 0);
	}

	public static void invoke(Activity context, List<? extends Video> videos, int index, String refer, String channelWid, long seekPosMs) {
		Intent intent = new Intent(context, PlayActivity.class);
		// Copied into an ArrayList so the extra can be put as Serializable, whatever List type the
		// caller holds.
		intent.putExtra(Constants.EXTRA_VIDEO, new ArrayList<Video>(videos));
		intent.putExtra(EXTRA_INDEX, index);
		intent.putExtra(EXTRA_REFER, refer);
		intent.putExtra(EXTRA_CHANNEL_WID, channelWid);
		intent.putExtra(Constants.EXTRA_VIDEO_PLAY_POS, seekPosMs);
		// Started for a result; finish below always sets one.
		context.startActivityForResult(intent, Constants.REQUEST_FLAG_PLAY);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layer_play);
		super.onCreate(savedInstanceState);
		mPlaySequenceId = System.currentTimeMillis();
		mVideos = (ArrayList<Video>) getIntent().getSerializableExtra(Constants.EXTRA_VIDEO);
		// A missing list becomes an empty queue instead of a null.
		if (mVideos == null) {
			mVideos = new ArrayList<Video>();
		}
		mIndex = getIntent().getIntExtra(EXTRA_INDEX, 0);
		mRefer = getIntent().getStringExtra(EXTRA_REFER);
		mChannelWid = getIntent().getStringExtra(EXTRA_CHANNEL_WID);
		mSeekPos = getIntent().getLongExtra(Constants.EXTRA_VIDEO_PLAY_POS, 0);

		mVideoEmpty = findViewById(R.id.iv_video_empty);
		mActionBar = (VideoDescActionBar) findViewById(R.id.vda_action_bar);
		mActionBar.setOnChangeListener(this);
		mRecomListView = (LinearListView) findViewById(R.id.ll_video_recom_list);
		mRecomListView.setOnItemClickListener(this);
		// Moving the page under the video shrinks it to the small window, as a list scroll does.
		((ViewGroup) findViewById(android.R.id.content)).getChildAt(0).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					mPlayer.scrollChange(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				}
				// Returning false leaves the touch to the view's own handling; the listener only
				// watches for moves.
				return false;
			}
		});

		mPlayer = new WrapperPlayer(this);
		mPlayer.setOnPlayListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// PlayFragment has its views only after onStart, so playback starts here.
		mPlayer.playVideos(mVideos, mIndex, mRefer, mChannelWid);
		if (mSeekPos > 0) {
			// Posted 150 ms later; the handler re-posts it until the video is playing.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(PLAY_SEEK, mSeekPos), 150);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPlayer.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPlayer.pause();
	}

	@Override
	public void onBackPressed() {
		// A false answer means the player used the key itself, and the page stays open.
		if (mPlayer.getPlayer().onBackPressed(true)) {
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		// Callers read the result of request 100 without a null check.
		Intent data = new Intent();
		data.putExtra(Constants.EXTRA_PLAY_OFFLIEN, mHasOfflinePlay);
		data.putExtra(Constants.EXTRA_PLAY_PAGE_ACTION, mPageAction);
		setResult(RESULT_OK, data);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed to SinaAgent for its share login flow.
		SinaAgent.getInstance().shareSsoHandler(requestCode, resultCode, data);
	}

	public long getPlaySequenceId() {
		return mPlaySequenceId;
	}

	public List<Video> getRelationVideos() {
		return mRelationVideos;
	}

	public Topic getCurTopic() {
		return mCurTopic;
	}

	/**
	 * Copies the list, so a later replacement of mRelationVideos does not change the queue being
	 * played.
	 */
	public void playRelationVideo(List<Video> list, int position, String refer, String cid) {
		mVideos = new ArrayList<Video>(list);
		mIndex = position;
		mRefer = refer;
		mChannelWid = cid;
		mPlayer.playVideos(mVideos, mIndex, mRefer, mChannelWid);
	}

	@Override
	public void onStartPlay() {
		PlayFragment fragment = mPlayer.getPlayer().getPlayFragment();
		Video video = fragment.getCurVideo();
		// Nothing is laid out for a missing video or a closing page.
		if (video == null || isFinishing()) {
			return;
		}
		// The page content starts below the video, which lies over it at width × aspect ratio.
		mVideoEmpty.getLayoutParams().height = (int) (fragment.getAspectRatio() * ScreenUtil.WIDTH);
		mVideoEmpty.requestLayout();
		mActionBar.setVideoHasKeep(FileHelper.downloadOfflineVideo(video.wid));
		mActionBar.setVideoDesc(true);
		mActionBar.setCurVideo(video);
		// The landscape side bar of the player is a VideoDescActionBar too.
		ViewGroup sideBar = (ViewGroup) findViewById(R.id.rl_fragment_actionbar);
		// The null test in the loop condition covers a layout without the side bar.
		for (int i = 0; sideBar != null && i < sideBar.getChildCount(); i++) {
			if (sideBar.getChildAt(i) instanceof VideoDescActionBar) {
				((VideoDescActionBar) sideBar.getChildAt(i)).setOnChangeListener(this);
			}
		}
		// A second start of the same wid keeps the related list already loaded.
		if (!video.wid.equals(mRelationWid)) {
			mRelationWid = video.wid;
			new RelationVideosTask(video.wid).execute();
		}
	}

	@Override
	public void onPlayEnd(boolean forceClose) {
		// A close finishes the page (WrapperPlayer). A completed video goes on in portrait; in
		// landscape PlayFragment shows the related strip to choose from instead.
		if (!forceClose && PrefsUtil.getBooleanPrefs(Constants.FLAG_AUTO_PLAY_NEXT, true)
				&& mPlayer.getPlayer().getPlayFragment().getPlayMode() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			// Posted rather than called, so the next video starts after this callback returns, and
			// is skipped if the page is finishing by then.
			mHandler.sendEmptyMessage(PLAY_NEXT);
		}
	}

	@Override
	public void onScreenModeChange(int mode) {
	}

	@Override
	public void onChange() {
		// Any change reported by an action bar is recorded for the result in finish.
		mPageAction = true;
	}

	@Override
	public void onItemClick(View parent, View view, int position) {
		// Switches the queue to the related list, starting at the tapped row, and tags it with the
		// current topic's cid or "".
		playRelationVideo(mRelationVideos, position, "pplays", mCurTopic == null ? "" : mCurTopic.cid);
	}

	/**
	 * Next in the list, else the first related video.
	 */
	private void playNext() {
		// With 3 videos at index 2, the queue is done, so related video 0 plays; if no related
		// list has arrived, playback stops.
		if (mIndex + 1 < mVideos.size()) {
			mIndex++;
			mPlayer.playVideos(mVideos, mIndex, mRefer, mChannelWid);
		} else if (!mRelationVideos.isEmpty()) {
			playRelationVideo(mRelationVideos, 0, "pplays", mCurTopic == null ? "" : mCurTopic.cid);
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages that arrive while the page is finishing are dropped.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case PLAY_SEEK:
				// A seek before the video plays is dropped when its source is set, so it waits.
				if (!mPlayer.getPlayer().getPlayVideoView().isPlaying()) {
					sendMessageDelayed(obtainMessage(PLAY_SEEK, msg.obj), 150);
					break;
				}
				// msg.obj is the Long boxed from mSeekPos in onPostCreate.
				mPlayer.getPlayer().getPlayFragment().seekToPos((Long) msg.obj);
				break;
			case PLAY_NEXT:
				playNext();
				break;
			}
		};
	};

	/**
	 * Loads the related videos of one wid; a late answer for an earlier video is dropped.
	 */
	private class RelationVideosTask extends AsyncTask<Void, Void, VideosContent> {
		private String mWid;

		RelationVideosTask(String wid) {
			mWid = wid;
		}

		@Override
		protected VideosContent doInBackground(Void... params) {
			ParamBuilder pb = new ParamBuilder();
			// The request asks for 10 related videos of mWid, and passes the device MAC as sid.
			pb.append("sid", DeviceUtil.getMacAddress());
			pb.append("wid", mWid);
			pb.append("size", 10);
			String url = WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.RELATION_VIDEOS);
			// Runs on the background thread; a null result is handled in onPostExecute.
			return JsonUtil.fromJson(ServiceManager.getNetworkService().getSync(url), VideosContent.class);
		}

		@Override
		protected void onPostExecute(VideosContent content) {
			// An answer for a wid that is no longer current is dropped, so a slow reply cannot
			// overwrite the list of a newer video.
			if (isFinishing() || !mWid.equals(mRelationWid)) {
				return;
			}
			// A new list rather than clear(), so a list handed out earlier by getRelationVideos
			// keeps its rows.
			mRelationVideos = new ArrayList<Video>();
			if (content != null && content.datas != null) {
				mRelationVideos.addAll(content.datas);
			}
			// A failed request leaves no topic, and playNext and onItemClick then send an empty
			// cid.
			mCurTopic = content == null ? null : content.topic;
			RelationVideoAdapter adapter = new RelationVideoAdapter(PlayActivity.this);
			adapter.setList(mRelationVideos);
			// A new adapter each time makes the LinearListView rebuild its rows.
			mRecomListView.setAdapter(adapter);
		}
	}
}
