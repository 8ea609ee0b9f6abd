/*
 * Shows the videos of one topic in two pager tabs, recommended and ranking, and lets the user like
 * or unlike the topic from the title bar. The fragment variants are picked once, in initData, from
 * whether the topic is liked when the screen opens; a like toggle updates TopicLike, the stored
 * MyTopic row and both fragments' adapters. An embedded WrapperPlayer is resumed and paused with
 * the activity and can veto the back key. Every finish reports RESULT_OK to the caller that
 * started it with REQUEST_FLAG_TOPIC_VIDEOS.
 */
package com.belvilor.android.general_women.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.TopicLike;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.dialog.MAlertDialog;
import com.belvilor.android.general_women.player.WrapperPlayer;
import com.belvilor.android.general_women.share.sina.SinaAgent;
import com.belvilor.android.general_women.ui.fragments.BaseFragment;
import com.belvilor.android.general_women.ui.fragments.TopicOrdersBigModelFragment;
import com.belvilor.android.general_women.ui.fragments.TopicOrdersFragment;
import com.belvilor.android.general_women.ui.fragments.TopicRecomBigModelFragment;
import com.belvilor.android.general_women.ui.fragments.TopicRecomFragment;
import com.belvilor.android.general_women.ui.widget.pageindicator.TabPageIndicator;
import com.belvilor.android.general_women.ui.widget.pageindicator.TitleProvider;
import com.belvilor.android.general_women.ui.widget.pageindicator.UnderlineIndicator;

import java.util.List;

public class TopicVideosActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Indexes into both mFragments and mIndicatorTitles, so they also fix the tab order.
	 */
	private static final int TAB_REC = 0;//推荐
	private static final int TAB_RANK = 1;//排行
	
	private Topic mTopic;

	private ViewPager mViewPager;
	private TabPageIndicator mPageIndicator;
	private UnderlineIndicator mUnderLineIndicator;
	
	/**
	 * Liked state at creation, later flipped by the like button; the fragment classes chosen from
	 * it in initData are never replaced, so after a toggle this flag and the fragment type can
	 * disagree.
	 */
	private boolean mInitLiked;
	private BaseFragment[] mFragments;
	private String[] mIndicatorTitles;
	private IndicatorAdapter mAdapter;

	private WrapperPlayer mPlayer;
	
	/**
	 * Started for result so the caller's onActivityResult runs with REQUEST_FLAG_TOPIC_VIDEOS when
	 * this screen finishes.
	 */
	public static void invoke(Activity context, Topic topic) {
		Intent intent = new Intent(context, TopicVideosActivity.class);
		intent.putExtra("topic", topic);
        context.startActivityForResult(intent, Constants.REQUEST_FLAG_TOPIC_VIDEOS);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layer_topic_videos);
		super.onCreate(savedInstanceState);
		// Order matters: initData reads mTopic, and initView reads mInitLiked and the fragments
		// that initData builds.
		initExtra();
		initData();
		initView();
		
		Analytics.getInstance().event("ec", "cid:" + mTopic.cid);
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
		// The screen closes only when the player's onBackPressed(true) returns true; on false the
		// key is left to the player.
		if (mPlayer.getPlayer().onBackPressed(true)) {
			super.onBackPressed();
		}
	}
	
	private void initExtra() {
		// Written by invoke; onCreate and initData read mTopic.cid right after this, so the extra
		// must be present.
		mTopic = (Topic) getIntent().getSerializableExtra("topic");
	}

	
	/**
	 * Any playback in the embedded player is stopped before PlayActivity opens, so the two players
	 * never play together.
	 */
	public void play(List<? extends Video> list, int position, String refer, String channelWid) {
		if (mPlayer.isPlaying()) {
			mPlayer.getPlayer().stopPlayVideo(true);
		}
		PlayActivity.invoke(this, list, position, refer, channelWid);
	}
	
	private void initData() {
		mFragments = new BaseFragment[2];
		// Both tabs take the same variant: big-model fragments when the topic is already liked,
		// normal ones otherwise.
		mInitLiked = TopicLike.topicIsLiked(mTopic.cid);
		if(mInitLiked) {
			mFragments[TAB_REC] = TopicRecomBigModelFragment.getInstance(mTopic);
			mFragments[TAB_RANK] = TopicOrdersBigModelFragment.getInstance(mTopic);
		} else {
			mFragments[TAB_REC] = TopicRecomFragment.getInstance(mTopic);
			mFragments[TAB_RANK] = TopicOrdersFragment.getInstance(mTopic);
		}
		
		// getTitle indexes this array by page position, so it needs one entry per fragment.
		mIndicatorTitles = getResources().getStringArray(R.array.topic_fragment_name);
	}
	
	private void initView() {
		// Created here, during onCreate, so mPlayer is set before onResume and onPause use it.
		mPlayer = new WrapperPlayer(this);
		mTitleBar.setTitleBgResource(R.color.color_33);
		mTitleBar.mTitleContent.setText(mTopic.name);
		mTitleBar.mImageMenu.setVisibility(View.GONE);
		mTitleBar.mImageLike.setOnClickListener(this);
		if(mInitLiked) {
			mTitleBar.mImageLike.setImageResource(R.drawable.ic_big_liked);
		} else {
			mTitleBar.mImageLike.setImageResource(R.drawable.ic_title_like_sel);
		}
		
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mPageIndicator = (TabPageIndicator) findViewById(R.id.page_indicator);
		mUnderLineIndicator = (UnderlineIndicator) findViewById(R.id.v_underline_indicator);
		// The adapter serves the mFragments array directly; both indicators follow the same pager,
		// and the tab indicator also carries the page listener.
		mAdapter = new IndicatorAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mUnderLineIndicator.setViewPager(mViewPager);
		mPageIndicator.setTabViewBackgroundRes(R.color.color_24);
		mPageIndicator.setViewPager(mViewPager);
		mPageIndicator.setUnderline(mUnderLineIndicator);
		
		mPageIndicator.setOnPageChangeListener(new TabPageChangeListener());
	}

	private class TabPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Only big-model fragments get explicit resume and pause; testing the TAB_REC slot
			// covers both, since initData picks both variants together. Selecting page 1 resumes
			// fragment 1 and pauses fragment 0; page 2 does not exist, so that check is skipped.
			if(mFragments[TAB_REC] instanceof TopicRecomBigModelFragment) {
				mFragments[position].onFragmentResume();
				if(position-1 >= 0) {
					mFragments[position-1].onFragmentPause();
				}
				
				if (position+1 < mFragments.length) {
					mFragments[position+1].onFragmentPause();
				}
			}
		}
	}

	public class IndicatorAdapter extends FragmentPagerAdapter implements TitleProvider {

		public IndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments[position];
		}

		@Override
		public int getCount() {
			return mFragments == null ? 0 : mFragments.length;
		}

		@Override
		public String getTitle(int position) {
			return mIndicatorTitles[position];
		}
		
		/**
		 * Called from onDestroy, before super, to tear down each fragment.
		 */
		public void destory() {
			for(BaseFragment bf : mFragments) {
				bf.destroy();
			}
		}
	}
	@Override
	public void onClick(View v) {
		if(v == mTitleBar.mImageLike) {
			if(mInitLiked) {
				// Unliking asks for confirmation first; liking below applies at once.
				MAlertDialog.showAlert(mContext, "",
						R.string.app_cancel_unlike_topic, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TopicLike.doUnlike(mTopic.cid);
						mTitleBar.mImageLike.setImageResource(R.drawable.ic_title_like_sel);
						MyTopicDao.getInstance().delete(new MyTopic(mTopic));
						refreshTopicStatus();
						mTopic.liked = false;
						mInitLiked = false;
					}
				});
			} else {
				mInitLiked = true;
				mTopic.liked = true;
				TopicLike.doLike(mTopic.cid);
				mTitleBar.mImageLike.setImageResource(R.drawable.ic_big_liked);
				MyTopicDao.getInstance().saveOrUpdate(new MyTopic(mTopic));
				refreshTopicStatus();
			}
		}
	}
	
	public void refreshTopicStatus() {
		// The casts follow whichever variant initData stored in each slot.
		if(mFragments[TAB_REC] instanceof TopicRecomBigModelFragment) {
			((TopicRecomBigModelFragment) mFragments[TAB_REC]).refreshAdapter();
		} else {
			((TopicRecomFragment) mFragments[TAB_REC]).refreshAdapter();
		}
		
		if(mFragments[TAB_RANK] instanceof TopicOrdersBigModelFragment) {
			((TopicOrdersBigModelFragment) mFragments[TAB_RANK]).refreshAdapter();
		} else {
			((TopicOrdersFragment) mFragments[TAB_RANK]).refreshAdapter();
		}
	}
	
	/**
	 * On message 1002 the player is minimized and seeked to the position carried as a Long in
	 * msg.obj.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1002:// mini
				mPlayer.minimize();
				mPlayer.getPlayer().getPlayFragment().seekToPos((Long)msg.obj);
				break;
			}
		};
	};
	
	@Override
	protected void onDestroy() {
		mAdapter.destory();
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Any exit, back key included, reports RESULT_OK, so the list screen always refreshes on
		// return.
		setResult(RESULT_OK);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For REQUEST_FLAG_PLAY with RESULT_OK, the current tab reloads when the player reports
		// the video went offline; if the topic is liked the method returns there and the Sina
		// handler below is skipped. Every other code or result reaches the Sina handler.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.REQUEST_FLAG_PLAY://刷新数据
				// data is read without a null check on this path.
				boolean offline = data.getBooleanExtra("extra_play_offline", false);
				if(offline) {//下线了需要刷新数据
					mFragments[mViewPager.getCurrentItem()].refreshData();
				} 
				
				if(mInitLiked) {
					return;
				}
				break;
			}
		}
		SinaAgent.getInstance().shareSsoHandler(requestCode, resultCode, data);
	}
	
}
