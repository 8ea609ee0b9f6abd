/*
 * Shows a topic's ranked videos in an auto-playing list, loaded ten at a time. onCreateView builds
 * the adapter once and starts the first RequestDataTask. Later tasks come from onMore when the
 * list pages up, and from onError when the status view is retried. Each task builds its URL and
 * fetches it synchronously on a worker thread. Back on the main thread it parses the reply into
 * mVideosContent, whose last_post becomes the start cursor for the next request. The resume and
 * pause hooks start and stop playback in the list.
 */
package com.belvilor.android.general_women.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.VideosContent;
import com.belvilor.android.general_women.ui.adapters.TopicVideoListBigModelAdapter;
import com.belvilor.android.general_women.ui.extendviews.AutoPlayListView;
import com.belvilor.android.general_women.ui.extendviews.LoadStatusView;
import com.belvilor.android.general_women.ui.widget.ScrollOverListView;

/**
 * 视频列表 大图版
 *
 */
public class TopicOrdersBigModelFragment extends BaseFragment implements ScrollOverListView.OnPullDownListener, LoadStatusView.OnLoadErrorListener {

	/**
	 * Only REQUEST_FIRST drives the full-screen status view, and only REQUEST_MORE ends the list's
	 * load-more state.
	 */
	private static final int REQUEST_FIRST = 0;
	private static final int REQUEST_MORE = 1;
	
	private TopicVideoListBigModelAdapter mAdapter;
	private AutoPlayListView mListView;
	private LoadStatusView mStatusView;

	private Context mContext;
	/**
	 * Last parsed reply, shared by every task as the paging cursor and replaced on each reply, by
	 * null too when parsing fails.
	 */
	private VideosContent mVideosContent;
	private Topic mTopic;
	
	public static TopicOrdersBigModelFragment getInstance(Topic topic) {
		return new TopicOrdersBigModelFragment(topic);
	}
	
	/**
	 * For the system, which recreates the fragment with its arguments.
	 */
	public TopicOrdersBigModelFragment() {
	}

	/**
	 * The topic also goes into the arguments bundle, so an instance the system recreates gets it
	 * back in onAttach.
	 */
	public TopicOrdersBigModelFragment(Topic topic) {
		this.mTopic = topic;
		Bundle args = new Bundle();
		args.putSerializable("topic", topic);
		setArguments(args);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// getArguments() is non-null here only when the instance came through the topic
		// constructor or was restored from its saved arguments.
		mTopic = (Topic) getArguments().getSerializable("topic");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layer_topic_recom_big_model, null);
		mListView = (AutoPlayListView) view.findViewById(R.id.v_list);
		mStatusView = (LoadStatusView) view.findViewById(R.id.v_status);
		// The adapter and its items outlive the view, so a recreated view reuses what was loaded
		// and does not fetch again.
		if (mAdapter == null) {
			mAdapter = new TopicVideoListBigModelAdapter(mContext, "pto");
			requestData(REQUEST_FIRST);
		}
		// This runs on every view creation because the list view is new each time and the adapter
		// must point at it for playback.
		mAdapter.setAbsView(mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnPullDownListener(this);
		mStatusView.setLoadErrorListener(this);
		return view;
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onMore() {
		requestData(REQUEST_MORE);
	}

	/**
	 * REQUEST_FIRST does not reset mVideosContent, so a retry still sends any cursor from the last
	 * parsed reply.
	 */
	@Override
	public void onError() {
		requestData(REQUEST_FIRST);
	}
	
	@Override
	public void onFragmentResume() {
		if (mListView != null) {
			mListView.playCurrentVideo();
		}
	}
	
	@Override
	public void onFragmentPause() {
		if (mListView != null) {
			mListView.stopPlayVideo();
		}
	}
	
	/**
	 * Like the pause hook, this does nothing before onCreateView has set mListView.
	 */
	@Override
	public void destroy() {
		if (mListView != null) {
			mListView.stopPlayVideo();
		}
	}
	
	public void refreshAdapter() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void requestData(int requestType) {
		new RequestDataTask(requestType).execute();
	}

	private class RequestDataTask extends AsyncTask<Void, Void, String> {
		private int mLoadType;
		
		public RequestDataTask(int type) {
			this.mLoadType = type;
		}
		
		private String getRequestUrl() {
			ParamBuilder pb = new ParamBuilder();
			pb.append("sid", DeviceUtil.getMacAddress());
			pb.append("size", 10);
			pb.append("cid", mTopic.cid);
			
			// With no parsed reply yet, start is left out. The next request then carries sid,
			// size=10, cid and start set to the first page's last_post.
			if (mVideosContent != null) {
				pb.append("start", mVideosContent.last_post);
			} 
			
			return WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.TOPIC_RANKINGS);
		}

		@Override
		protected void onPreExecute() {
			if (mLoadType == REQUEST_FIRST) {
				mStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = getRequestUrl();
			return ServiceManager.getNetworkService().getSync(url);
		}

		@Override
		protected void onPostExecute(String result) {
			// Loading state is cleared before parsing, so it ends even when the reply is unusable.
			if (mLoadType == REQUEST_FIRST) {
				mStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
			} else if (mLoadType == REQUEST_MORE) {
				mListView.loadMoreComplete();
			}

			mVideosContent = JsonUtil.fromJson(result, VideosContent.class);

			// Pages are appended, so if each returns 10 items, two loads leave 20 in the adapter.
			if (mVideosContent != null && !CommonUtil.isEmpty(mVideosContent.datas)) {
				mAdapter.addAll(mVideosContent.datas);
				mAdapter.notifyDataSetChanged();
				mListView.setShowFooter();
			} else {
				// A missing or empty page shows the error status only on the first load; a failed
				// load-more just hides the footer.
				if (mLoadType == REQUEST_FIRST) {
					mStatusView.setStatus(LoadStatusView.Status.STATUS_NET_ERROR);
				} 
				mListView.setHideFooter();
			}

		}
	}
}
