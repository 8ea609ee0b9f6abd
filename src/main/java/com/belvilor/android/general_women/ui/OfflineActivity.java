/*
 * Lists offline videos from OfflineVideoDao, filtered by a title keyword, in the list provided by
 * BaseOwnerActivity, and plays the tapped one. onCreate builds the view, loads with an empty
 * keyword, then shows a top tip with the count of downloaded videos. Back first leaves the
 * adapter's edit mode and only then closes the screen.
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
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.ui.adapters.OfflineVideoListAdapter;
import com.belvilor.android.general_women.ui.adapters.VideoListAdapter;

import java.util.List;

public class OfflineActivity extends BaseOwnerActivity implements AdapterView.OnItemClickListener, View.OnClickListener, VideoListAdapter.OnSelectDeleteListener{

	private OfflineVideoListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		// The list must be loaded before showSpaceTip reads the adapter count.
		loadData("");
		showSpaceTip();
	}

	public static void invoke(Context context) {
		Intent intent = new Intent(context, OfflineActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void initView() {
		super.initView();
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(R.string.menu_offline);
		mAdapter = new OfflineVideoListAdapter(this);
		mAdapter.setAbsView(mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mDeleteTv.setOnClickListener(this);
		mSelectTv.setOnClickListener(this);
		mAdapter.setOnSelectDeleteListener(this);
	}

	@Override
	public void loadData(String keyword) {
		// Called with the search text as well; only a non-empty keyword is logged.
		mAdapter.setList(OfflineVideoDao.getInstance().getVideosForTitleLike(keyword, false));
		mAdapter.notifyDataSetChanged();
		showSearchTip();
		if (!TextUtils.isEmpty(keyword)) {
			Analytics.getInstance().event("ffht", "key:" + keyword);
		}
	}

	private void showSearchTip() {
		StringBuilder hintHtml = new StringBuilder("<font color='#7c7c7c'>快速查寻离线的</font>");
		// The count appears in the hint only when there are results; for example, 4 videos put
		// "4个" in blue between the two grey parts.
		if(mAdapter.getCount() > 0)
			hintHtml.append("<font color='#2aa7e7'>").append(mAdapter.getCount()).append("个</font>");
		hintHtml.append("<font color='#7c7c7c'>视频</font>");
		mSearchEt.setHint(Html.fromHtml(hintHtml.toString()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mPlayer.isPlaying()) {
			mPlayer.getPlayer().stopPlayVideo(true);
		}
		// Header rows are subtracted so that the play index matches the adapter list, and any
		// running preview is stopped first.
		PlayActivity.invoke(this, mAdapter.getList(), position - mListView.getHeaderViewsCount(), "pfo", "");
	}

	/**
	 * 显示新离线视频数
	 */
	public void showSpaceTip(){
		StringBuilder sb = new StringBuilder();
		// The tip is hidden when the list is empty or no downloaded DownloadVideo exists;
		// otherwise it shows the DownloadVideoDao downloaded count, not the list size.
		if (mAdapter.getCount() == 0) {
			mTopTip.setVisibility(View.GONE);
		} else {
			List<DownloadVideo> dv = DownloadVideoDao.getInstance().getDownloadedList();
			if (dv.size() == 0) {
				mTopTip.setVisibility(View.GONE);
			}else {
				sb.append("新离线").append(dv.size()).append("个视频");
				mTopTip.setText(sb.toString());
				showTopTip();
			}
		}
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public void onBackPressed() {
		// In edit mode, back restores the delete label and hides the delete bar instead of
		// leaving.
		if (mAdapter != null && mAdapter.getEditModel()) {
			mAdapter.setEditModel(false);
			mTitleBar.mAction.setText(R.string.action_delete);
			mDeleteContainer.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void select() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from a topic screen only redraws the rows; the list is not reloaded.
		if (requestCode == Constants.REQUEST_FLAG_TOPIC_VIDEOS 
				&& mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
