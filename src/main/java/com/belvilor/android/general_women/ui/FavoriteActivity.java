/*
 * Shows the user's favorite videos in a searchable list and opens a chosen video for playback.
 * loadData queries favorites whose title matches the search key, refills the adapter and rewrites
 * the search box hint with the current count. onCreate builds the views, loads with an empty key
 * and then calls showSpaceTip, which reads the count that loadData has just filled in. Tapping a
 * row stops any inline playback before handing the whole list to PlayActivity.
 */
package com.belvilor.android.general_women.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.ui.adapters.FavoriteAdapter;

/**
 * 收藏夹
 */
public class FavoriteActivity extends BaseOwnerActivity implements  AdapterView.OnItemClickListener, TextWatcher{

	/**
	 * Holds the favorite rows from the last loadData call; showSpaceTip and the item click both
	 * read the same list.
	 */
	private FavoriteAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		loadData("");
		showSpaceTip();
	}

	public static void invoke(Context context) {
		Intent intent = new Intent(context, FavoriteActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void initView(){
		super.initView();
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(R.string.menu_favorite);
		mAdapter = new FavoriteAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void loadData(String key){
		// Each call replaces the whole list with the rows whose title matches key, so an empty key
		// from onCreate lists every favorite.
		mAdapter.setList(FavVideoDao.getInstance().getVideosForTitleLike(key));
		mAdapter.notifyDataSetChanged();
		StringBuilder hintHtml = new StringBuilder();
		hintHtml.append("<font color='#7c7c7c'>快速查寻已收藏的</font>");
		// With 3 favorites the hint reads, in gray, blue and gray, "快速查寻已收藏的" "3个" "视频". With
		// none, the count part is left out.
		if(mAdapter.getCount() > 0){
			hintHtml.append("<font color='#2aa7e7'>");
			hintHtml.append(mAdapter.getCount()).append("个");
			hintHtml.append("</font>");
		}
		hintHtml.append("<font color='#7c7c7c'>视频</font>");
		mSearchEt.setHint(Html.fromHtml(hintHtml.toString()));
		// Only non-empty searches are logged, so the initial load from onCreate sends no event.
		if(!TextUtils.isEmpty(key)) {
			Analytics.getInstance().event("ffht", "key:" + key);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mPlayer.isPlaying()){
			mPlayer.getPlayer().stopPlayVideo(true);
		}
		// Positions from the ListView include header rows, so the header count is subtracted to
		// index into the adapter list.
		PlayActivity.invoke(this,mAdapter.getList(),position - mListView.getHeaderViewsCount(),"pfav","");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This only redraws the current rows and does not query the store again.
		if(requestCode == Constants.REQUEST_FLAG_TOPIC_VIDEOS){
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	public void showSpaceTip(){
		// The tip is shown once for each distinct text. If 5 favorites gives "已收藏5个视频", that text
		// is saved under flag_fav_tip and stays hidden on later visits until the count changes,
		// say to 6.
		if(mAdapter.getCount() == 0){
			mTopTip.setVisibility(View.GONE);
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("已收藏").append(mAdapter.getCount()).append("个视频");
			mTopTip.setText(sb.toString());
			if (sb.toString().equals(PrefsUtil.getStringPrefs("flag_fav_tip",""))) {
				mTopTip.setVisibility(View.GONE);
			} else {
				showTopTip();
				PrefsUtil.saveStringPrefs("flag_fav_tip", sb.toString());
			}
		}
	}
}
