/*
 * Browses hot topics fetched from the network and drills into child topics as panels stacked
 * inside one container. The stack pairs each panel with its title-bar title: the root panel is
 * pushed in initData, childTopics pushes and slides in a child, and back pops and slides one out,
 * reporting the panel's scanned topic ids to analytics. A leaf topic opens TopicVideosActivity,
 * and on its return every stacked panel redraws so like states match. The title-bar action likes
 * every topic in the top panel.
 */
package com.belvilor.android.general_women.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.TopicLike;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.TopicContent;
import com.belvilor.android.general_women.ui.adapters.TopicsAdapter;
import com.belvilor.android.general_women.ui.extendviews.LoadStatusView;
import com.belvilor.android.general_women.ui.extendviews.TopicsView;

import java.util.List;
import java.util.Stack;

public class TopicsActivity extends BaseActivity implements LoadStatusView.OnLoadErrorListener,
														AdapterView.OnItemClickListener, TopicsAdapter.OnExpandListener, View.OnClickListener {

	private TopicsView mTopicsView;
	private LoadStatusView mStatusView;
	private ViewGroup mListContent;
	/**
	 * Bottom entry is the root panel; each deeper entry is a child level whose first value becomes
	 * the title-bar text while it is on top.
	 */
	private Stack<Pair<String, TopicsView>> mStack;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layer_topics);
		super.onCreate(savedInstanceState);
		initView();
		// initView must run first, since initData registers a listener on the mStatusView it looks
		// up.
		initData();
		requestData();
	}
	
	public static void invoke(Context context) {
		Intent intent = new Intent(context, TopicsActivity.class);
		context.startActivity(intent);
	}

	public void initView() {
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText("热门主题");
		mListContent = (ViewGroup) findViewById(R.id.v_list_content);
		mStatusView = (LoadStatusView) findViewById(R.id.v_status);
	}

	public void initData() {
		mTopicsView = new TopicsView(this);
		mStack = new Stack<Pair<String, TopicsView>>();
		mStack.push(new Pair<String, TopicsView>("热门主题", mTopicsView));
		mStatusView.setLoadErrorListener(this);
		mTopicsView.mAdapter.setOnExpandListener(this);
		mTopicsView.mListView.setOnItemClickListener(this);
		mTitleBar.mBackView.setOnClickListener(this);
		mTitleBar.mAction.setOnClickListener(this);
	}

	private void requestData() {
		new RequestDataTask().execute();
	}

	private class RequestDataTask extends AsyncTask<Void, Void, String> {
		public String getRequestUrl() {
			ParamBuilder pb = new ParamBuilder();
			// The device is identified to the server by its MAC address as sid.
			pb.append("sid", DeviceUtil.getMacAddress());
			return WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.HOTS_TOPICS);
		}

		@Override
		protected void onPreExecute() {
			mStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = getRequestUrl();
			return ServiceManager.getNetworkService().getSync(url);
		}

		@Override
		protected void onPostExecute(String response) {
			// Completion is set first and then replaced by the network-error state when the reply
			// does not parse or has no datas; that state's retry comes back through onError.
			mStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
			TopicContent content = JsonUtil.fromJson(response, TopicContent.class);
			if (content == null || CommonUtil.isEmpty(content.datas)) {
				mStatusView.setStatus(LoadStatusView.Status.STATUS_NET_ERROR);
				return;
			}
			mTopicsView.setListData(content.datas);
			// The root panel enters the container only after a successful load.
			mListContent.addView(mTopicsView);
		}
	}

	private boolean back() {
		// With two or more entries the top child panel is popped and true returned: for root plus
		// one child, the child leaves and the root title returns. With one entry the root is
		// popped, its scan ids reported, and false returned so the caller closes the screen; an
		// empty stack also gives false.
		if (!mStack.isEmpty() && mStack.size() != 1) {
			Pair<String, TopicsView> p = mStack.pop();
			if (p != null) {
				// Slides the panel from its place rightward by its own width.
				TranslateAnimation transAn = new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				transAn.setDuration(400);
				// After the pop, peek gives the title of the level now shown.
				mTitleBar.mTitleContent.setText(mStack.peek().first);
				TopicsView topicsView = p.second;
				topicsView.startAnimation(transAn);
				if(topicsView.mAdapter != null && !TextUtils.isEmpty(topicsView.mAdapter.getScanedCids())) {
					Analytics.getInstance().event("ldc", "cids:" + topicsView.mAdapter.getScanedCids(), "refer:topics");
					topicsView.mAdapter.clearScanedCids();;
				}
				mListContent.removeView(topicsView);
				mTitleBar.mAction.setVisibility(View.GONE);
			}
			return true;
		}
		
		if(mStack.size() == 1) {//主题页的数据
			TopicsView topicsView = mStack.pop().second;
			if(topicsView.mAdapter != null && !TextUtils.isEmpty(topicsView.mAdapter.getScanedCids())) {
				Analytics.getInstance().event("ldc", "cids:" + topicsView.mAdapter.getScanedCids(), "refer:topics");
				topicsView.mAdapter.clearScanedCids();;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == mTitleBar.mBackView) {
			if (!back()) {
				finish();
			}
		} else if(v == mTitleBar.mAction){ // 喜欢全部
			Pair<String, TopicsView> p = mStack.peek();
			if (p != null) {
				List<Topic> list = p.second.mAdapter.getList();
				// Each topic's liked flag is set and its MyTopic row saved before TopicLike
				// records the whole list, then the panel redraws.
				for (int i = 0; list != null && i < list.size(); i++) {
					list.get(i).liked = true; // the popup draws the stored flag, as after any other like
					MyTopicDao.getInstance().saveOrUpdate(new MyTopic(list.get(i)));
				}
				TopicLike.doLikeList(list);
				p.second.mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (!back()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onError() {
		requestData();
	}

	@Override
	public void onExpand(int index, Topic topic) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		// The topic is looked up through the clicked list's own adapter, so the same listener
		// serves the root and every child panel.
		Topic topic = ((TopicsAdapter) adapterView.getAdapter()).getList().get(index);
		if(!CommonUtil.isEmpty(topic.children)) {
			childTopics(topic); // 子主题
		} else {
			TopicVideosActivity.invoke(mContext, topic);
			Analytics.getInstance().event("ldcc", "cid:" + topic.cid, "refer:topics");
		}
	}
	
	private void childTopics(Topic topic) {
		mTitleBar.mTitleContent.setText(topic.name);
		mTitleBar.mAction.setText("喜欢全部");
		mTitleBar.mAction.setVisibility(View.VISIBLE);
		TopicsView tvs = new TopicsView(this);
		tvs.setListData(topic.children);
		tvs.mAdapter.setOnExpandListener(this);
		tvs.mListView.setOnItemClickListener(this);
		// Slides the new panel in from one parent width to the right to its resting place.
		TranslateAnimation transAn = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		transAn.setDuration(400);
		tvs.startAnimation(transAn);
		// Added over the earlier panels, which stay in the container beneath it until back removes
		// the top one.
		mListContent.addView(tvs);
		mStack.push(new Pair<String, TopicsView>(topic.name, tvs));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // Runs whatever the result code, so like changes made on the video screen show in every
		 // stacked panel.
		 if (requestCode == Constants.REQUEST_FLAG_TOPIC_VIDEOS) {
			int count = mStack != null && mStack.size() > 0 ? mStack.size() : 0;
            // Stack extends Vector, so get walks the panels from root to top.
            for (int index = 0; index < count; index++) {
            	TopicsView view = mStack.get(index).second;
            	if (view.mAdapter != null) {
            		view.mAdapter.notifyDataSetChanged();
            	}
            }
		 }
	}
}
