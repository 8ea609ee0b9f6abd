/*
 * Base for list screens with a search box, a delete area, a sliding top tip and an embedded
 * player. Subclasses call initView after onCreate to bind the layer_owner views and create the
 * player. onResume and onPause then forward to the player, so initView must have run by then.
 * Typing in the search box schedules a LOCAL_SEARCH message. The single handler runs loadData,
 * animates the tip, or minimizes the player and seeks after playerMini.
 */
package com.belvilor.android.general_women.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.player.WrapperPlayer;
import com.belvilor.android.general_women.share.sina.SinaAgent;

import java.util.ArrayList;

public class BaseOwnerActivity extends BaseActivity implements TextWatcher {
	/**
	 * Message codes switched on in mHandler; they must stay distinct.
	 */
	protected static final int SHOW_TIP = 1000;
	protected static final int HIDE_TIP = 1001;
	protected static final int LOCAL_SEARCH = 1002;
	protected static final int PLAYER_MINI = 1003;
	
	protected ListView mListView;
	protected ViewGroup mDeleteContainer;
	protected TextView mSelectTv;
	protected TextView mDeleteTv;
	protected TextView mTopTip;
	protected EditText mSearchEt;
	protected WrapperPlayer mPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate so BaseActivity can find the title bar inside
		// it.
		setContentView(R.layout.layer_owner);
		super.onCreate(savedInstanceState);
	}
	
	protected void initView() {
		mTopTip = (TextView) findViewById(R.id.v_fav_tip);
		mListView = (ListView) findViewById(R.id.sov_favorite_list);
		mSearchEt = (EditText) findViewById(R.id.et_search_fav);
		mSearchEt.addTextChangedListener(this);
		mDeleteContainer = (ViewGroup) findViewById(R.id.v_delete_area);
		mSelectTv = (TextView) findViewById(R.id.tv_select);
		mDeleteTv = (TextView) findViewById(R.id.tv_delete);
		mPlayer = new WrapperPlayer(this);
	}
	
	/**
	 * Empty by default; subclasses refill their list from the keyword, which is the search box
	 * text when the handler calls it.
	 */
	protected void loadData(String keyword) {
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
		// super.onBackPressed runs only when the player's onBackPressed returns true.
		if(mPlayer.getPlayer().onBackPressed(true)) {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Drops pending tip, search and seek messages so none runs after the activity is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to SinaAgent's SSO handler; the framework's onActivityResult is not
		// called here.
		SinaAgent.getInstance().shareSsoHandler(requestCode, resultCode, data);
	}
	
	protected void playerMini(Video video, long skipPos) {
		ArrayList<Video> videos = new ArrayList<Video>(1);
		videos.add(video);
		// Plays a one-item list from index 0. The minimize and seek run 150 ms later through
		// PLAYER_MINI, with skipPos boxed as a Long in msg.obj.
		mPlayer.playVideos(videos, 0, "ppls", "");
		mHandler.sendMessageDelayed(mHandler.obtainMessage(PLAYER_MINI, skipPos), 150);
	}
	
	protected void showTopTip() {
		mHandler.sendEmptyMessage(SHOW_TIP);
		// The tip slides in now and slides back out 5000 ms later; each animation lasts 1000 ms.
		mHandler.sendEmptyMessageDelayed(HIDE_TIP, 5*1000);
	}
	
	
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_TIP:
					// Moves from minus the tip height to 0, so the tip slides down from above into
					// place; HIDE_TIP runs the reverse.
					ObjectAnimator.ofFloat(mTopTip, "translationY", 
							new float[]{-getResources().getDimension(R.dimen.top_tip_height), 0f}).setDuration(1000).start();
					break;
				case HIDE_TIP:
					ObjectAnimator.ofFloat(mTopTip, "translationY", 
							new float[]{0, -getResources().getDimension(R.dimen.top_tip_height)}).setDuration(1000).start();
					break;
				case LOCAL_SEARCH:
					loadData((String) msg.obj);
					break;
				case PLAYER_MINI:
					mPlayer.minimize();
					// msg.obj is the Long boxed by playerMini.
					mPlayer.getPlayer().getPlayFragment().seekToPos((Long) msg.obj);
					break;
			}
		};
	};
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// delay the search so typing does not trigger a query on every key
		Message msg = new Message();
		msg.what = LOCAL_SEARCH;
		msg.obj = s.toString();
		// Removing the pending search first means only the last text within 500 ms is searched.
		// For example, three letters typed 200 ms apart run loadData once, 500 ms after the last
		// one.
		mHandler.removeMessages(LOCAL_SEARCH);
		mHandler.sendMessageDelayed(msg, 500);
	}
}
