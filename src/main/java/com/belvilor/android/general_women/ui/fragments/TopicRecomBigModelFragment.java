/*
 * Lists a topic's recommended videos in an auto-playing list, ten per request. The first
 * RequestDataTask starts when onCreateView builds the adapter. onMore and the retry hook onError
 * start later tasks. The URL is the topic-videos path formatted with the topic's cid, plus a start
 * cursor taken from the last parsed reply's last_post. The reply is parsed and appended on the
 * main thread. The fragment's resume and pause hooks start and stop playback, and destroy stops it
 * too.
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
public class TopicRecomBigModelFragment extends BaseFragment implements ScrollOverListView.OnPullDownListener, LoadStatusView.OnLoadErrorListener {

	/**
	 * Only REQUEST_FIRST touches mStatusView, and only REQUEST_MORE calls loadMoreComplete on the
	 * list.
	 */
	private static final int REQUEST_FIRST = 0;
	private static final int REQUEST_MORE = 1;
	
	private TopicVideoListBigModelAdapter mAdapter;
	private AutoPlayListView mListView;
	private LoadStatusView mStatusView;

	private Context mContext;
	/**
	 * Holds the latest reply for paging; each reply replaces it, and a failed parse leaves it
	 * null.
	 */
	private VideosContent mVideosContent;
	private Topic mTopic;
	
	public static TopicRecomBigModelFragment getInstance(Topic topic) {
		return new TopicRecomBigModelFragment(topic);
	}
	
	/**
	 * For the system, which recreates the fragment with its arguments.
	 */
	public TopicRecomBigModelFragment() {
	}

	/**
	 * The topic is saved in the arguments bundle because the no-argument constructor leaves mTopic
	 * unset until onAttach reads it back.
	 */
	public TopicRecomBigModelFragment(Topic topic) {
		this.mTopic = topic;
		Bundle args = new Bundle();
		args.putSerializable("topic", topic);
		setArguments(args);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// The cast assumes the "topic" entry is a Topic, as the topic constructor stores it.
		mTopic = (Topic) getArguments().getSerializable("topic");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layer_topic_recom_big_model, null);
		mListView = (AutoPlayListView) view.findViewById(R.id.v_list);
		mStatusView = (LoadStatusView) view.findViewById(R.id.v_status);
		// Creating the adapter once keeps loaded videos across view rebuilds, and only that first
		// creation triggers a fetch.
		if (mAdapter == null) {
			mAdapter = new TopicVideoListBigModelAdapter(mContext, "ptr");
			requestData(REQUEST_FIRST);
		}
		// Repeated for each new view so the adapter refers to the current list rather than a
		// discarded one.
		mAdapter.setAbsView(mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnPullDownListener(this);
		mStatusView.setLoadErrorListener(this);
		return view;
	}

	/**
	 * Pull-down refresh has no effect here.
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
		// The retry keeps mVideosContent, so its cursor, if any, is still sent.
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
	 * Like the pause hook, this does nothing before the view is created.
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
			
			// On the first request start is absent. Once a page is parsed, start takes its
			// last_post, while the cid sits in the path rather than in a parameter.
			if (mVideosContent != null) {
				pb.append("start", mVideosContent.last_post);
			} 
			
			return WaquAPI.parseGetUrl(pb.getParamList(), String.format(WaquAPI.TOPIC_VIDEOS, mTopic.cid));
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
			System.out.println("topic videos url = " + url);
			return ServiceManager.getNetworkService().getSync(url);
		}

		@Override
		protected void onPostExecute(String result) {
			// This runs before parsing, so the loading state ends whatever the reply holds.
			if (mLoadType == REQUEST_FIRST) {
				mStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
			} else if (mLoadType == REQUEST_MORE) {
				mListView.loadMoreComplete();
			}

			mVideosContent = JsonUtil.fromJson(result, VideosContent.class);

			// Items are appended after earlier pages; with 10 per page, three successful loads
			// give 30 items.
			if (mVideosContent != null && !CommonUtil.isEmpty(mVideosContent.datas)) {
				mAdapter.addAll(mVideosContent.datas);
				mAdapter.notifyDataSetChanged();
				mListView.setShowFooter();
			} else {
				// A first load that yields nothing shows the network-error status; a later one
				// only hides the footer and keeps the shown list.
				if (mLoadType == REQUEST_FIRST) {
					mStatusView.setStatus(LoadStatusView.Status.STATUS_NET_ERROR);
				} 
				mListView.setHideFooter();
			}

		}
	}
}
