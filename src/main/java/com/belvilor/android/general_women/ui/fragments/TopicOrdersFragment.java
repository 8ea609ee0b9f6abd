/*
 * Shows a topic's ranking list in a plain pull-to-load list, ten videos per request. The adapter
 * is built once in onCreateView, which also starts the first RequestDataTask. onMore and the
 * status view's retry (onError) start further tasks. Each task fetches synchronously in the
 * background, then on the main thread parses the reply into mVideosContent and appends its videos.
 * That reply's last_post is the start cursor of the next request.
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
import com.belvilor.android.general_women.ui.adapters.TopicVideoListAdapter;
import com.belvilor.android.general_women.ui.extendviews.LoadStatusView;
import com.belvilor.android.general_women.ui.widget.ScrollOverListView;

/**
 * 排行榜
 * 
 */
public class TopicOrdersFragment extends BaseFragment implements ScrollOverListView.OnPullDownListener, LoadStatusView.OnLoadErrorListener {

	/**
	 * REQUEST_FIRST drives the loading, done and error states of mStatusView, while REQUEST_MORE
	 * ends the list's load-more state.
	 */
	private static final int REQUEST_FIRST = 0;
	private static final int REQUEST_MORE = 1;
	
	private TopicVideoListAdapter mAdapter;
	private ScrollOverListView mListView;
	private LoadStatusView mStatusView;
	
	private Context mContext;
	/**
	 * Overwritten by every reply, with null when parsing fails, which drops the paging cursor.
	 */
	private VideosContent mVideosContent;
	private Topic mTopic;

	public static TopicOrdersFragment getInstance(Topic topic) {
		return new TopicOrdersFragment(topic);
	}
	
	/**
	 * For the system, which recreates the fragment with its arguments.
	 */
	public TopicOrdersFragment() {
	}

	/**
	 * The topic is kept in the arguments so onAttach can restore it after the system recreates the
	 * fragment.
	 */
	public TopicOrdersFragment(Topic topic) {
		this.mTopic = topic;
		Bundle args = new Bundle();
		args.putSerializable("topic", topic);
		setArguments(args);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// This relies on the arguments being set, which the topic constructor does.
		mTopic = (Topic) getArguments().getSerializable("topic");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layer_topic_recom, null);
		mListView = (ScrollOverListView) view.findViewById(R.id.v_list);
		mStatusView = (LoadStatusView) view.findViewById(R.id.v_status);
		// A view rebuilt after the first creation keeps the existing adapter and items and starts
		// no new request.
		if (mAdapter == null) {
			mAdapter = new TopicVideoListAdapter(mContext, "pto");
			requestData(REQUEST_FIRST);
		}
		mListView.setAdapter(mAdapter);
		mListView.setOnPullDownListener(this);
		mStatusView.setLoadErrorListener(this);
		return view;
	}

	/**
	 * Pull-down does nothing; data comes only from the first load, paging and retry.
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
		// mVideosContent is not cleared here, so a retry after a parsed but empty reply still
		// sends that reply's start.
		requestData(REQUEST_FIRST);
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
			
			// The first request omits start. A later one, e.g. after a page of 10, adds start
			// equal to that page's last_post beside sid, size=10 and cid.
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
			// Both states are settled before parsing, so the spinner and load-more end even on a
			// failed fetch.
			if (mLoadType == REQUEST_FIRST) {
				mStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
			} else if (mLoadType == REQUEST_MORE) {
				mListView.loadMoreComplete();
			}

			mVideosContent = JsonUtil.fromJson(result, VideosContent.class);

			// New items are added after the old ones and the footer is shown, so paging can
			// continue.
			if (mVideosContent != null && !CommonUtil.isEmpty(mVideosContent.datas)) {
				mAdapter.addAll(mVideosContent.datas);
				mAdapter.notifyDataSetChanged();
				mListView.setShowFooter();
			} else {
				// On failure or an empty page, only a first load switches to the error status
				// whose retry calls onError; a load-more keeps the list and hides the footer.
				if (mLoadType == REQUEST_FIRST) {
					mStatusView.setStatus(LoadStatusView.Status.STATUS_NET_ERROR);
				} 
				mListView.setHideFooter();
			}

		}
	}
}
