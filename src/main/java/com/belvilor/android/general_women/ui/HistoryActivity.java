/*
 * Lists watched videos from the history store in the inherited list view, filtered by a keyword,
 * and opens the player on the tapped one. onCreate builds the list first and then loads it with an
 * empty key. Each loadData call replaces the rows, shows the row count in the search box hint and
 * logs any non-empty key. A tap stops a video already playing in the page before it hands the
 * whole list to PlayActivity.
 */
package com.belvilor.android.general_women.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.ui.adapters.HistoryVideoListAdapter;

/**
 * 观看历史
 */
public class HistoryActivity extends BaseOwnerActivity implements AdapterView.OnItemClickListener {

	private HistoryVideoListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		loadData("");
	}

	public static void invoke(Context context) {
		Intent intent = new Intent(context, HistoryActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void initView() {
		super.initView();
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(R.string.menu_history);
		mTopTip.setVisibility(View.GONE);
		mAdapter = new HistoryVideoListAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void loadData(String key) {
		// Replaces every row with the DAO result for key; the adapter only copies the list, so
		// notifyDataSetChanged must follow for the view to redraw.
		mAdapter.setList(HisVideoDao.getInstance().getVideosForTitleLike(key, false));
		mAdapter.notifyDataSetChanged();
		StringBuilder hintHtml = new StringBuilder("<font color='#7c7c7c'>快速查寻看过的</font>");
		// With no rows the count is left out and the hint is only grey text; with 5 rows a blue
		// "5个" sits between the two grey parts.
		if (mAdapter.getCount() > 0) {
			hintHtml.append("<font color='#2aa7e7'>").append(mAdapter.getCount()).append("个</font>");
		}
		hintHtml.append("<font color='#7c7c7c'>视频</font>");
		mSearchEt.setHint(Html.fromHtml(hintHtml.toString()));
		if (!TextUtils.isEmpty(key)) {
			Analytics.getInstance().event("ffht", "key:" + key);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mPlayer.isPlaying()) {
			mPlayer.getPlayer().stopPlayVideo(true);
		}
		// List positions count the header views; with one header, a tap on the first video gives
		// position 1 and index 0.
		PlayActivity.invoke(this, mAdapter.getList(), position - mListView.getHeaderViewsCount(), "phis", "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 103 only redraws the rows.
		if (requestCode == Constants.REQUEST_FLAG_TOPIC_VIDEOS && mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
