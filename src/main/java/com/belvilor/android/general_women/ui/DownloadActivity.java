/*
 * Lists downloaded videos, filtered by title through the search box, and lets the user play or
 * delete them. onCreate builds the views with initView, loads every entry with an empty keyword,
 * and shows a tip with the size of the downloaded list. The title bar action toggles an edit mode,
 * in which the delete area offers select-all and delete. The adapter calls select after each
 * selection change. Deleting asks for confirmation, then removes each chosen video through
 * Downloader and from the adapter list.
 */
package com.belvilor.android.general_women.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.Downloader;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.ui.adapters.DownloadVideoListAdapter;
import com.belvilor.android.general_women.ui.adapters.VideoListAdapter;

import java.util.List;

public class DownloadActivity extends BaseOwnerActivity implements AdapterView.OnItemClickListener, View.OnClickListener, VideoListAdapter.OnSelectDeleteListener {
	private DownloadVideoListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView runs after super.onCreate, which sets the layout, and before loadData, which
		// needs mAdapter.
		initView();
		loadData("");
		showSpaceTip();
	}

	public static void invoke(Context context) {
		Intent intent = new Intent(context, DownloadActivity.class);
		context.startActivity(intent);
	}

	public void initView() {
		super.initView();
		mTitleBar.setNaviViewHide();
		mTitleBar.setActionVisible(true);
		mTitleBar.mAction.setOnClickListener(this);
		mTitleBar.mTitleContent.setText(R.string.menu_download);

		mAdapter = new DownloadVideoListAdapter(this);
		mAdapter.setAbsView(mListView);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(this);
		mDeleteTv.setOnClickListener(this);
		mSelectTv.setOnClickListener(this);
		mAdapter.setOnSelectDeleteListener(this);
	}
	
	@Override
	public void loadData(String keyword) {
		// The empty keyword from onCreate loads the full list; the analytics event below is sent
		// only for a non-empty keyword.
		mAdapter.setList(DownloadVideoDao.getInstance().getVideosForTitleLike(keyword, false));
		mAdapter.notifyDataSetChanged();
		showSearchTip();
		if(!TextUtils.isEmpty(keyword)) {
			Analytics.getInstance().event("ffht", "key:" + keyword);
		}
	}
	
	private void showSearchTip(){
		// Builds an HTML hint. The blue count appears only when the list is non-empty; for
		// example, 3 items puts 3 between the two gray parts.
		StringBuilder hintHtml = new StringBuilder("<font color='#7c7c7c'>快速查寻已下载的</font>");
		if (mAdapter.getCount() > 0) {
			hintHtml.append("<font color='#2aa7e7'>").append(mAdapter.getCount()).append("个</font>");
		}
		hintHtml.append("<font color='#7c7c7c'>视频</font>");
		mSearchEt.setHint(Html.fromHtml(hintHtml.toString()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// A video playing in the embedded player is stopped before the full player opens.
		if(mPlayer.isPlaying()) {
			mPlayer.getPlayer().stopPlayVideo(true);
		}
		// Header views shift list positions, so subtracting their count gives the list index; with
		// one header, pos 3 plays item 2.
		PlayActivity.invoke(this, mAdapter.getList(), pos - mListView.getHeaderViewsCount(), 
				"pdownload", "");
	}
	
	public void showSpaceTip() {
		StringBuilder sb = new StringBuilder();
		// The tip stays hidden when the list is empty or the downloaded list is empty; otherwise
		// it shows that count and slides in for 5 seconds.
		if (mAdapter.getCount() == 0) {
			mTopTip.setVisibility(View.GONE);
			return;
		}
		List<DownloadVideo> dv = DownloadVideoDao.getInstance().getDownloadedList();
		if (dv.size() == 0) {
			mTopTip.setVisibility(View.GONE);
			return;
		} else {
			sb.append("新下载").append(dv.size()).append("个视频");
			mTopTip.setText(sb.toString());
		}
		showTopTip();
	}

	@Override
	public void onBackPressed() {
		// In edit mode, back only leaves edit mode and hides the delete area; the activity stays
		// open.
		if (mAdapter != null && mAdapter.getEditModel()) {
			mAdapter.setEditModel(false);
			mTitleBar.mAction.setText(R.string.action_delete);
			mDeleteContainer.setVisibility(View.GONE);

		} else
			super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == mTitleBar.mAction) {
			if (mAdapter.getEditModel()) {
				mAdapter.setEditModel(false);
				mTitleBar.mAction.setText(R.string.action_delete);
				mDeleteContainer.setVisibility(View.GONE);
			} else {
				mAdapter.setEditModel(true);
				// Edit mode starts with nothing selected, so the labels reset to select all and a
				// plain delete.
				mAdapter.unSelectAll();
				mSelectTv.setText(R.string.action_select_all);
				mDeleteTv.setText(R.string.action_delete);
				mDeleteContainer.setVisibility(View.VISIBLE);
				mTitleBar.mAction.setText(R.string.action_cancel);
			}
		} else if (view == mSelectTv) {
			// Equal sizes mean everything is selected, so the button acts as unselect all.
			// Otherwise it selects all and puts the count on delete; with 4 items the label
			// carries 4.
			if (mAdapter.getEditList().size() == mAdapter.getList().size()) {
				mAdapter.unSelectAll();
				mDeleteTv.setText(R.string.action_delete);
				mSelectTv.setText(R.string.action_select_all);
			} else {
				mAdapter.selectAll();
				mSelectTv.setText(R.string.action_un_select_all);
				mDeleteTv.setText(mContext.getString(R.string.action_delete_count, mAdapter
						.getEditList().size()));
			}
		} else if (view == mDeleteTv) {
			/*删除功能*/
			delete(mAdapter.getEditList());
			// Edit mode and the delete area close as soon as the confirmation dialog is shown,
			// before the user answers.
			mAdapter.setEditModel(false);
			mDeleteTv.setText(R.string.action_delete);
			mTitleBar.mAction.setText(R.string.action_delete);
			mDeleteContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void select() {
		// The labels track the selection; for example, 2 of 5 selected shows select all and a
		// delete label carrying 2.
		if (mAdapter.getEditList().size() == mAdapter.getList().size()) {
			mSelectTv.setText(R.string.action_un_select_all);
		} else {
			mSelectTv.setText(R.string.action_select_all);
		}
		if (mAdapter.getEditList().size() > 0) {
			mDeleteTv.setText(mContext.getString(R.string.action_delete_count, mAdapter
					.getEditList().size()));
		} else {
			mDeleteTv.setText(R.string.action_delete);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for the topic videos request refresh the list; super first hands every
		// result to SinaAgent.
		if (requestCode == Constants.REQUEST_FLAG_TOPIC_VIDEOS && mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void delete(final List<Video> list) {
		// A null or empty selection returns without showing a dialog.
		if (CommonUtil.isEmpty(list)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定删除?");
		builder.setPositiveButton(getString(R.string.action_confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each video is undownloaded and then removed from the adapter list; the
						// cancel button has no listener, so cancelling leaves both unchanged.
						for (Video v : list) {
							Downloader.unDownload(mContext, v, "pdownload");
							mAdapter.getList().remove(v);
						}
						mAdapter.notifyDataSetChanged();
						// The hint is rebuilt so its count matches the shorter list; the top tip
						// is not changed.
						showSearchTip();
					}
				});
		builder.setNegativeButton(getString(R.string.action_cancel), null);
		builder.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
