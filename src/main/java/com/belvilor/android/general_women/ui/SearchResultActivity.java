/*
 * Shows video search results for a keyword taken from the launching intent, loading pages of ten
 * on a background task and filling a list adapter. Every load goes through requestData, whose
 * LoadDataTask records its request type and itself in shared fields so that only the most recently
 * started task applies its result. A first request also fills a horizontal topic strip; picking a
 * topic reloads the results filtered by that topic id, and reaching the list's end fetches the
 * next page from the offset the previous response reported. New keywords come from the title bar's
 * edit box, search button, suggestion list or voice recognition, and all of them pass through
 * handlerSearch.
 */
package com.belvilor.android.general_women.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.model.SearchHistory;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.SearchContent;
import com.belvilor.android.general_women.player.WrapperPlayer;
import com.belvilor.android.general_women.share.sina.SinaAgent;
import com.belvilor.android.general_women.ui.adapters.SearchAdapter;
import com.belvilor.android.general_women.ui.adapters.TopicAdapter;
import com.belvilor.android.general_women.ui.extendviews.HListView;
import com.belvilor.android.general_women.ui.extendviews.LoadStatusView;
import com.belvilor.android.general_women.ui.extendviews.SearchTitleView;
import com.belvilor.android.general_women.ui.extendviews.TopicView;
import com.belvilor.android.general_women.ui.widget.ScrollOverListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果页
 */
public class SearchResultActivity extends BaseActivity implements View.OnClickListener, ScrollOverListView.OnPullDownListener, AdapterView.OnItemClickListener, LoadStatusView.OnLoadErrorListener {

	/**
	 * Request kinds: a keyword's first page, a further page appended to the list, and the first
	 * page within a chosen topic.
	 */
	private static final int REQUEST_FIRST = 0;
	private static final int REQUEST_MORE = 1;
	private static final int REQUEST_TOPIC = 2;
	/**
	 * Overwritten by each new task and read later by onError to decide which request to repeat.
	 */
	private int mCurrentRequestType = REQUEST_FIRST;
	/**
	 * The newest task; any older task compares itself against this field in onPostExecute and
	 * drops its result.
	 */
	private LoadDataTask mLoadTask;
	/* UI */
	private LoadStatusView mLoadStatusView;
	private ScrollOverListView mListView;
	private SearchAdapter mAdapter;
	private TopicAdapter mTopicAdapter;
	private SearchTitleView mSearchTitleView;
	private HListView mHListView;
	private TopicView mTopicView;

	private String mKeyword;
	private String mRefer;

	/**
	 * Last parsed response, whose last_pos becomes the start offset of the next request; null
	 * makes the next request start at 0.
	 */
	private SearchContent mSearchContent;
    private WrapperPlayer mPlayer;
	/**
	 * Topic id sent as cid on topic and further-page requests; null means results are not filtered
	 * by topic.
	 */
	private String mTopicId;

	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			// Message 1002 carries a Long position; the player is minimized before it seeks to
			// that position.
			switch(msg.what){
				// 播放器跳转进度
				case 1002:
					mPlayer.minimize();
					mPlayer.getPlayer().getPlayFragment().seekToPos((Long) msg.obj);
					break;
			}			
		}
	};
	
	/**
	 * The extras written here under "refer" and "keyword" are read back by initExtra.
	 */
	public static void invoke(Context context, String key, String refer) {
		Intent intent = new Intent(context, SearchResultActivity.class);
		intent.putExtra("refer", refer);
		intent.putExtra("keyword", key);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layer_global_sreach_result);
		initExtra();
		// initView must run before requestData, because execute() calls onPreExecute at once on
		// this thread and that touches the list and status views.
		initView();
		requestData(REQUEST_FIRST);
		registListener();
		Analytics.getInstance().event("search", "kw:" + mKeyword, "refer:" + mRefer);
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
		// Back is handled here only when the player's onBackPressed returns true.
		if (mPlayer.getPlayer().onBackPressed(true)) {
			handlerBack();
		}
	}

	private void handlerBack() {
		// An open suggestion area is closed first, so closing it and leaving the page take
		// separate back presses.
		if (mSearchTitleView.mListArea.getVisibility() == View.VISIBLE) {
			mSearchTitleView.mListArea.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	private void handlerSearch(String keyword){
		// An empty or null keyword only shows a tip and starts no request.
		if (TextUtils.isEmpty(keyword)) {
			CommonUtil.showToast(this, R.string.search_search_tips, Toast.LENGTH_SHORT);
		} else {
			if(mSearchContent != null){
				// Without this reset, the new keyword's first page would start at the previous
				// keyword's offset.
				mSearchContent.last_pos = 0l;
			}
			mKeyword = keyword;
			mTopicId = null;
			mTopicView.setVisibility(View.GONE);
			// The old rows are cleared at once, before the new response arrives.
			mAdapter.clean();
			requestData(REQUEST_FIRST);
			mSearchTitleView.setShowSearchResult(false);

			mSearchTitleView.mListArea.setVisibility(View.GONE);
			// The keyword is saved to history only after it passes the empty check.
			mSearchTitleView.mSearchHistoryDao.save(keyword);

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(mSearchTitleView.mKeywordEdit.getWindowToken(), 0);
			}
		}
	}
	
	
	/**
	 * 初始化外部参数
	 */
	private void initExtra() {
		mRefer = getIntent().getStringExtra("refer");
		mKeyword = getIntent().getStringExtra("keyword");
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		mHListView = (HListView) findViewById(R.id.h_list_view);
		mListView = (ScrollOverListView) findViewById(R.id.sov_list);
		mLoadStatusView = (LoadStatusView) findViewById(R.id.lsv_context);
		mSearchTitleView = (SearchTitleView) findViewById(R.id.v_search_title);
		mTopicView = (TopicView) findViewById(R.id.v_topic_view);
		mAdapter = new SearchAdapter(this);
		mListView.setAdapter(mAdapter);
		mTopicAdapter = new TopicAdapter(this);
		mSearchTitleView.setKeyword(mKeyword);
		mPlayer = new WrapperPlayer(this);
	}

	/**
	 * 监听事件
	 */
	private void registListener() {
		mListView.setOnPullDownListener(this);
		mListView.setOnItemClickListener(this);
		mLoadStatusView.setLoadErrorListener(this);

		mSearchTitleView.mBackImg.setOnClickListener(this);
		mSearchTitleView.mVoiceSearchBtn.setOnClickListener(this);
		mSearchTitleView.mSearchActionBtn.setOnClickListener(this);
		mSearchTitleView.mSearchTipListView.setOnItemClickListener(this);

		mSearchTitleView.mKeywordEdit.setOnEditorActionListener(mEditorActionListener);
		mHListView.setOnItemClickListener(mOnItemClickListener);
	}

	/**
	 * 请求数据
	 */
	private void requestData(int request) {
		// Each call builds a fresh task, and its constructor claims the shared fields before
		// execute() runs.
		new LoadDataTask(request).execute();
	}

	/**
	 * 网络请求异步任务
	 */
	private final class LoadDataTask extends AsyncTask<Void, Void, String> {

		public LoadDataTask(int request) {
			// The request type is held in a shared field, not per task, so a newer task overwrites
			// it before an older one posts; only the newest task posts, so it reads its own type.
			mCurrentRequestType = request;
			mLoadTask = this;
		}

		/**
		 * 获取请求url
		 */
		private String getRequestUrl() {
			// 参数构造器
			ParamBuilder pb = new ParamBuilder();
			pb.append("sid", DeviceUtil.getMacAddress());
			pb.append("size", 10);
			// For example, if the last response reported last_pos 10, a further-page request sends
			// start=10.
			pb.append("start", mSearchContent == null ? 0l : mSearchContent.last_pos);
			pb.append("q", mKeyword);
			// A chosen topic (null after "全部" or a new keyword) also filters the pages that follow.
			if(mCurrentRequestType != REQUEST_FIRST){
				pb.append("cid", mTopicId);
			}

			return WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.SEARCH_VIDEOS);
		}

		@Override
		protected void onPreExecute() {

			// Further-page requests leave the list visible and rely on its footer; the other two
			// kinds hide the list behind a loading view.
			if (mCurrentRequestType == REQUEST_FIRST
					|| mCurrentRequestType == REQUEST_TOPIC) {
				mListView.setVisibility(View.GONE);
				mLoadStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
			}
		}

		@Override
		protected String doInBackground(Void... params) {

			String url = getRequestUrl();
			System.out.println("search url = " + url);
			return ServiceManager.getNetworkService().getSync(url);
		}

		@Override
		protected void onPostExecute(String json) {
			if (mLoadTask != this) {
				return;
			}
			if(mCurrentRequestType == REQUEST_FIRST
					|| mCurrentRequestType == REQUEST_TOPIC){
				mLoadStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
			}else if (mCurrentRequestType == REQUEST_MORE) {
				mListView.loadMoreComplete();
			}
			// Each response replaces mSearchContent, even on further pages, which is what advances
			// the offset; if parsing yields null, the next request starts at 0.
			mSearchContent = JsonUtil.fromJson(json, SearchContent.class);
			if(mCurrentRequestType == REQUEST_FIRST){
				// A null response is recorded with a result count of 0.
				Analytics.getInstance().event("sr", "k:" + mKeyword, "r:" + (mSearchContent == null ? 0 : mSearchContent.datas.size()));
			}
			if (mSearchContent != null && !CommonUtil.isEmpty(mSearchContent.datas)) {

				if(mCurrentRequestType == REQUEST_FIRST){
					// Topics are rebuilt only on a keyword's first page, so the strip stays in
					// place while topics are switched and further pages load.
					setTopics(mSearchContent.topics);
				}
			
				// First and topic requests replace the rows, while further pages are appended to
				// them.
				if (mCurrentRequestType == REQUEST_FIRST
						|| mCurrentRequestType == REQUEST_TOPIC) {
					mListView.setVisibility(View.VISIBLE);
					mAdapter.setList(mSearchContent.datas);
				}else{
					mAdapter.addAll(mSearchContent.datas);
				}
				mAdapter.notifyDataSetChanged();
				mListView.setShowFooter();
			} else {
				// With no rows, the status view distinguishes an empty result from a lost
				// connection; a failed further-page request only hides the footer.
				if (mCurrentRequestType == REQUEST_FIRST
						|| mCurrentRequestType == REQUEST_TOPIC) {
					mLoadStatusView.setStatus(NetworkUtil.isConnected(mContext) ? 
							LoadStatusView.Status.STATUS_EMPTY: LoadStatusView.Status.STATUS_NET_ERROR);
				} 		
				mListView.setHideFooter();
			}
		}
	}

	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
			// A hardware Enter comes as a key down and a key up; only the down searches.
			if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
				return true;
			}
			String keyword = mSearchTitleView.mKeywordEdit.getText().toString();
			handlerSearch(keyword);
			return true;
		}
	};

	private HListView.OnItemClickListener mOnItemClickListener = new HListView.OnItemClickListener() {

        @Override
        public void onItemClick(View v, int position) {
        	// Positions index the topic adapter's list, where entry 0 is the inserted "all" entry
        	// that has no cid.
        	mHListView.checkedItem(position);
        	Topic channel = mTopicAdapter.getList().get(position);
			// An empty cid is the "all" entry: it drops the filter and runs a first request, which
			// also rebuilds the strip with entry 0 checked.
			if(TextUtils.isEmpty(channel.cid)){
				mTopicView.setVisibility(View.GONE);
				mTopicId = null;
				// Clearing the response makes the reload start at offset 0.
				mSearchContent = null;
				requestData(REQUEST_FIRST);
			}else{
				mTopicView.setVisibility(View.VISIBLE);
				mTopicView.setTopic(channel);
				mTopicId = channel.cid;
				mSearchContent = null;
				requestData(REQUEST_TOPIC);
				Analytics.getInstance().event("srtc", "tid:"+channel.cid, "kw:" + mKeyword);
			}
		}
    };

	@Override
	public void onClick(View v) {
		if (v == mSearchTitleView.mBackImg) {
			// 回退
			handlerBack();
		} else if (v == mSearchTitleView.mVoiceSearchBtn) {
			CommonUtil.startVoiceRecognition(this);
			Analytics.getInstance().event("svc");
		} else if (v == mSearchTitleView.mSearchActionBtn) {
			String keyword = mSearchTitleView.mKeywordEdit.getText().toString();
			handlerSearch(keyword);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SinaAgent.getInstance().shareSsoHandler(requestCode, resultCode, data);
		// Only successful results are acted on; for request code 1, the first entry in the
		// recognizer's result list is searched and then shown in the edit box.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// 语音识别
				case 1:
					ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					String keyword = results.get(0);
					handlerSearch(keyword);
					mSearchTitleView.setKeyword(keyword);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Pull-down refresh does nothing on this page.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onMore() {
		requestData(REQUEST_MORE);
	}

	@Override
	public void onError() {
		// Retries repeat a failed first or topic request; a failed further-page request is not
		// repeated here.
		if(mCurrentRequestType == REQUEST_TOPIC){
			requestData(REQUEST_TOPIC);
		}else if(mCurrentRequestType == REQUEST_FIRST){
			requestData(REQUEST_FIRST);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == mSearchTitleView.mSearchTipListView) {
			// 搜索提示点击
			SearchHistory hi = mSearchTitleView.mSearchAdapter.getItem(position);
			if (hi != null) {
				handlerSearch(hi.keyword);
			}
		} else {
			// Inline playback is stopped before the full player page opens.
			if (mPlayer.isPlaying()) {
				mPlayer.getPlayer().stopPlayVideo(true);
			}
			// List positions include header rows, so the header count is subtracted to index the
			// adapter's list.
			PlayActivity.invoke(this, mAdapter.getList(), position - mListView.getHeaderViewsCount(), "psresult", "");
			Video video = mAdapter.getList().get(position - mListView.getHeaderViewsCount());
			Analytics.getInstance().event("src", "kw:" + mKeyword, "wid:" + video.wid, "pos:" + (position - mListView.getHeaderViewsCount()));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Inserts an "all" entry with no cid at the head of the given list, which changes that list
	 * itself, then shows the strip with that entry checked; an empty or missing list leaves the
	 * strip untouched.
	 */
	private void setTopics(List<Topic> topics){
		if(!CommonUtil.isEmpty(topics)){
			Topic c = new Topic();
			c.name = mContext.getString(R.string.app_all);
			topics.add(0,c);
			mTopicAdapter.clean();
			mTopicAdapter.addAll(topics);
			mHListView.setVisibility(View.VISIBLE);
			mHListView.setAdapter(mTopicAdapter);
			mHListView.checkedItem(0);
		}
	}
}
