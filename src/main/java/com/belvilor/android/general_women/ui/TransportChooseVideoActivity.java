/*
 * Lets the user pick a local video to send and filters the list by title while they type. onCreate
 * loads every local video once into mDataList. Each keystroke schedules a filter 500 ms later
 * through mHandler, which rebuilds the adapter's list from mDataList. Tapping an item stops any
 * playing video and opens PlayActivity with the adapter's current list.
 */
package com.belvilor.android.general_women.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.LocalVideoUtils;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.player.WrapperPlayer;
import com.belvilor.android.general_women.ui.adapters.TransportableVideosAdapter;
import com.belvilor.android.general_women.ui.widget.ScrollOverListView;

import java.util.List;

/**
 * 离线传输选择发送的视频
 */
public class TransportChooseVideoActivity extends BaseActivity implements AdapterView.OnItemClickListener, TextWatcher {
	/**
	 * Message code for the delayed filter. Code 1002 in mHandler is a separate message.
	 */
	private final static int ATTACH_FILTER = 1000;
	
	private TransportableVideosAdapter mAdapter;
	private ScrollOverListView mListView;
	
	private WrapperPlayer mPlayer;
	private List<Video> mDataList;
	
	public static void invoke(Context activity) {
		Intent intent = new Intent(activity, TransportChooseVideoActivity.class);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layer_search_local_transport);
		super.onCreate(savedInstanceState);
		
		mPlayer = new WrapperPlayer(this);
		
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(R.string.app_near_transport);
		
		EditText searchEt = (EditText) findViewById(R.id.et_search_transport);
		mListView = (ScrollOverListView) findViewById(R.id.sov_local_transportable_list);
		
		mAdapter = new TransportableVideosAdapter(this);
		mListView.setAdapter(mAdapter);
		
		showTransportableVideos("");
		
		mListView.setOnItemClickListener(this);
		searchEt.addTextChangedListener(this);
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
		if (mPlayer.getPlayer().onBackPressed(true)) {
			super.onBackPressed();
		}
	}
	
	private void showTransportableVideos(String key) {
		// Called only from onCreate. It fills mDataList with all local videos and adds them to the
		// adapter.
		mDataList = LocalVideoUtils.getAllLocalVideos();
		mAdapter.addAll(mDataList);
		mAdapter.notifyDataSetChanged();
	}
	
	private void filterData(String key) {
		// The adapter's list is rebuilt in place while mDataList keeps the full set for later
		// filters. contains is case-sensitive, so "Ab" matches "Abc" but not "abc".
		mAdapter.getList().clear();
		for (int i = 0; i < mDataList.size(); i++) {
			Video video = mDataList.get(i);
			if (video.title.contains(key)) {
				mAdapter.getList().add(video);
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mPlayer.isPlaying()) {
			mPlayer.getPlayer().stopPlayVideo(true);
		}
		// Header rows are subtracted so the tap maps to an adapter index. With one header,
		// position 3 becomes index 2.
		PlayActivity.invoke(this, mAdapter.getList(), position - mListView.getHeaderViewsCount(), 
				"pstd", "");
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK){
			if (requestCode == Constants.REQUEST_FLAG_PLAY) {
				// Redraws only when playback returns RESULT_OK.
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {		
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Drops any pending filter before scheduling a new one. Typing "abc" quickly therefore
		// filters once, with "abc".
		mHandler.removeMessages(ATTACH_FILTER);
		Message msg = new Message();
		msg.what = ATTACH_FILTER;
		msg.obj = s.toString();
		mHandler.sendMessageDelayed(msg, 500L);
	}
	
	/**
	 * Built on the UI thread, so filterData runs there. Message 1002 minimizes the player and
	 * seeks to msg.obj, which must be a Long.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == ATTACH_FILTER) {
				filterData((String) msg.obj);
			} else if (msg.what == 1002) {
				mPlayer.minimize();
				mPlayer.getPlayer().getPlayFragment().seekToPos((Long) msg.obj);
			}
		};
	};
}
