/*
 * Hosts the app's main screen: three fragment tabs (good, recommended, local) in a ViewPager with
 * a tab indicator and underline, plus a search button and a feedback floating window. onCreate
 * reads the launch extras, builds the fragment array, wires the pager, registers a receiver for
 * local video changes and computes the local tab's badge; if a notification supplied a video wid,
 * it then runs the requested action. The counts mZeromVideoCount and mOfflineVideoCount are shared
 * by tipLocalNewVideos, clearLocalTip, the receiver and the page listener, which together drive
 * the local tab badge. Results from the play, settings and topic screens refresh the affected
 * fragments.
 */
package com.belvilor.android.general_women.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ScanVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.UpdateUtil;
import com.belvilor.android.general_women.WaquApplication;
import com.belvilor.android.general_women.components.Downloader;
import com.belvilor.android.general_women.components.OfflineSpaceDialog;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.feedback.FbFloatingWindowService;
import com.belvilor.android.general_women.share.sina.SinaAgent;
import com.belvilor.android.general_women.ui.fragments.BaseFragment;
import com.belvilor.android.general_women.ui.fragments.GoodFragment;
import com.belvilor.android.general_women.ui.fragments.LocalFragment;
import com.belvilor.android.general_women.ui.fragments.RecomFragment;
import com.belvilor.android.general_women.ui.widget.pageindicator.TabPageIndicator;
import com.belvilor.android.general_women.ui.widget.pageindicator.TitleProvider;
import com.belvilor.android.general_women.ui.widget.pageindicator.UnderlineIndicator;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * These indices are also the positions in mFragments, in the pager and in the title array, so
	 * they must stay 0..2 in the order initData fills them.
	 */
	public static final int TAB_GOOD = 0;
	public static final int TAB_RECOM = 1;
	public static final int TAB_LOCAL = 2;

	private String[] mIndicatorTitles;
	private UnderlineIndicator mUnderLineIndicator;
	private TabPageIndicator mPageIndicator;
	private BaseFragment[] mFragments;
	private LocalVideoTipReceiver mLocalVideoTipReceiver;
	/**
	 * Time of the last back press that showed the exit toast; 0 means there has been none yet.
	 */
	private long mBackPressedTime;

	/**
	 * Counts of downloaded but unscanned zerom and offline videos behind the local tab badge; they
	 * are reset when the local tab is shown or when clearLocalTip runs.
	 */
	public int mZeromVideoCount;
	private int mOfflineVideoCount;

	private ViewPager mViewPager;
	private IndicatorAdapter mIndicatorAdapter;
	private FbFloatingWindowService mFloatingWin;

	/**
	 * Set by initExtra from a notification; a non-empty wid makes onCreate run doPollVideoAction.
	 */
	private String mPollVideoWid;
	private String mPollVideoAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layer_main);
		super.onCreate(savedInstanceState);
		// Extras are read first so mPollVideoWid is ready for the check below, and
		// tipLocalNewVideos must follow initView because it uses mPageIndicator.
		initExtra();
		initData();
		initView();
		registReceivers();
		tipLocalNewVideos();
		OfflineSpaceDialog.check(this);
		UpdateUtil.checkBackgroundDate(this, false);
		if (!TextUtils.isEmpty(mPollVideoWid)) {
			doPollVideoAction();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent lets initExtra read the new extras, but on this path
		// doPollVideoAction is not called, so only the fields are updated.
		setIntent(intent);
		initExtra();
	}

	private void initExtra() {
		if (getIntent().getBooleanExtra("extra_entry_topics", false)) {
			TopicsActivity.invoke(mContext);
		}
		String wid = getIntent().getStringExtra("notification_extra");
		// Only a non-null wid overwrites the pending wid and action, so an intent without one
		// leaves earlier values in place.
		if(!StringUtil.isNull(wid)){
			mPollVideoWid = wid;
			mPollVideoAction = getIntent().getStringExtra("notification_action_key");
			Analytics.getInstance().event("lvc", "wid:" + wid);
		}
	}

	private void initData() {
		mFragments = new BaseFragment[3];
		mFragments[TAB_GOOD] = GoodFragment.getInstance();
		mFragments[TAB_RECOM] = RecomFragment.getInstance();
		mFragments[TAB_LOCAL] = LocalFragment.getInstance();
		mIndicatorTitles = getResources().getStringArray(R.array.main_fragment_name);
	}

	private void initView() {
		mTitleBar.setTitleBackInvalid();
		mTitleBar.mImageLogo.setImageResource(R.drawable.ic_title_icon);
		mTitleBar.mImageSearch.setOnClickListener(this);
		mFloatingWin = new FbFloatingWindowService(MainActivity.this, "phome");
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mPageIndicator = (TabPageIndicator) findViewById(R.id.page_indicator);
		mUnderLineIndicator = (UnderlineIndicator) findViewById(R.id.v_underline_indicator);

		mIndicatorAdapter = new IndicatorAdapter(this.getSupportFragmentManager());
		mViewPager.setAdapter(mIndicatorAdapter);
		mUnderLineIndicator.setViewPager(mViewPager);
		mPageIndicator.setTabViewBackgroundRes(R.color.color_24);
		mPageIndicator.setViewPager(mViewPager);
		mPageIndicator.setUnderline(mUnderLineIndicator);
		mPageIndicator.setOnPageChangeListener(new TabPageChangeListener());
		
		// The first launch opens the good tab and clears the flag; every later launch opens the
		// recommended tab.
		if(PrefsUtil.getBooleanPrefs("flag_first_use", true)){
			PrefsUtil.saveBooleanPrefs("flag_first_use", false);
			mPageIndicator.setCurrentItem(TAB_GOOD);
		}else{
			mPageIndicator.setCurrentItem(TAB_RECOM);
		}
	}

	@Override
	public void onPopupWindowAction(boolean isOpen) {
		super.onPopupWindowAction(isOpen);
		if (mFloatingWin != null) {
			// The floating window is hidden while a popup is open and shown again when it closes.
			mFloatingWin.setVisibility(isOpen ? View.GONE : View.VISIBLE);
		}
	}

	private void doPollVideoAction() {
		// Looks the wid up in the offline, then zerom, then scanned stores, keeping the first
		// match; DownloadVideoDao is only consulted for the play branch.
		Video video = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", mPollVideoWid);
		if (video == null) {
			video = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", mPollVideoWid);
		}
		if (video == null) {
			video = ScanVideoDao.getInstance().getForEq(ScanVideo.class, "wid", mPollVideoWid);
		}

		// The offline and save actions need a stored video, so they stop here when none of the
		// three lookups found one.
		if (video == null && ("ac_offline".equals(mPollVideoAction) || "ac_save".equals(mPollVideoAction))) {
			return;
		}

		// "ac_offline" stores an OfflineVideo copy with its topics and queues it for download, and
		// "ac_save" hands the video to Downloader. Any other action plays it: for example, a null
		// action with a wid found only in DownloadVideoDao opens PlayActivity on a one-item list
		// at index 0.
		if ("ac_offline".equals(mPollVideoAction)) {
			OfflineVideo oVideo = new OfflineVideo(video);
			OfflineVideoDao.getInstance().save(oVideo);
			TopicDao.getInstance().saveTopics(video.wid, video.getTopics());
			DownloadHelper.getInstance().download(oVideo);
		}else if ("ac_save".equals(mPollVideoAction)) {
			Downloader.localDownload(mContext, video, true, "");
		} else {
			if (video == null) {
				video = DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", mPollVideoWid);
				if(video == null)
					return;
			}
			ArrayList<Video> videos = new ArrayList<Video>(1);
			videos.add(video);
			PlayActivity.invoke(this, videos, 0, "ppv", "");
		}
	}

	/**
	 * 刷新私人订制数据
	 */
	public void refreshRecomData(){
		mFragments[TAB_RECOM].refreshData();
	}

	/**
	 * 播放视频
	 * @param videos
	 * @param position
	 * @param from
	 * @param channelWid
	 */
	public void play(List<? extends Video> videos, int position, String from, String channelWid) {
		PlayActivity.invoke(this, videos, position, from, channelWid);
	}

	/**
	 * Pager adapter that reads mFragments and mIndicatorTitles directly; the titles from
	 * R.array.main_fragment_name are indexed by the same position as the fragments.
	 */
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
			// Returns 0 until initData has filled the array.
			return mFragments == null ? 0 : mFragments.length;
		}

		@Override
		public String getTitle(int position) {
			return mIndicatorTitles[position];
		}

		/**
		 * Called from onDestroy so that each tab fragment can release its resources.
		 */
		public void destroy() {
			for (BaseFragment bf : mFragments) {
				bf.destroy();
			}
		}
	}

	/**
	 * 获取当前选择Tab
	 * @return
	 */
	public int getSelectTab() {
		return mViewPager.getCurrentItem();
	}

	/**
	 * 设置当前Tab
	 * @param tab
	 */
	public void setSelectTab(int tab) {
		mPageIndicator.setCurrentItem(tab);
	}

	private class TabPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int currentPosition) {
			// Resumes the selected fragment and pauses its neighbours on each side; with three
			// tabs, this reaches every other fragment.
			mFragments[currentPosition].onFragmentResume();
			if (currentPosition - 1 >= 0) mFragments[currentPosition - 1].onFragmentPause();
			if (currentPosition + 1 < mFragments.length) mFragments[currentPosition + 1].onFragmentPause();

			// When the local tab is entered, its list moves to the top if both counts are non-zero
			// or only the offline count is, and to the zerom section if only the zerom count is;
			// the badge is then set from mOfflineVideoCount. For example, zerom 2 and offline 3
			// give a count of 2, so row 0 is selected and setTabViewTip gets 2. Zerom 2 and
			// offline 0 scroll to the zeroms and pass 0.
			if (currentPosition == TAB_LOCAL) {
				if (mZeromVideoCount == 0 && mOfflineVideoCount == 0) {
					return;
				}
				if(mZeromVideoCount != 0 && mOfflineVideoCount != 0) {
					mOfflineVideoCount = mZeromVideoCount;
					((LocalFragment)mFragments[TAB_LOCAL]).mListView.setSelection(0);
				}else{
					if (mZeromVideoCount != 0) {
						((LocalFragment)mFragments[TAB_LOCAL]).smoothScrollToZeroms();
					}else {
						((LocalFragment)mFragments[TAB_LOCAL]).mListView.setSelection(0);
					}
					mOfflineVideoCount = 0;
				}

				mPageIndicator.setTabViewTip(mOfflineVideoCount, TAB_LOCAL);
				mOfflineVideoCount = 0;
			}
			StringBuilder fomCurrent = new StringBuilder();
			fomCurrent.append("from:");
			// The "from" value is 1 when moving to tab 0 and 0 otherwise; "to" is the new index.
			fomCurrent.append((currentPosition == 0 ? 1 : 0));
			Analytics.getInstance().event("hts", fomCurrent.toString(), "to:" + currentPosition);

		}

	}

	//双击退出
	@Override
	public void onBackPressed() {
		// The app exits only on a second press within 2000 ms of the toast; a later press shows
		// the toast again and restarts the window. Exiting sets flag_app_exit before finishing.
		if (mBackPressedTime == 0 || System.currentTimeMillis() - mBackPressedTime > 2000) {
			mBackPressedTime = System.currentTimeMillis();
			CommonUtil.showToast(this, "再按一次退出", Toast.LENGTH_SHORT);
		} else {
			PrefsUtil.saveBooleanPrefs("flag_app_exit", true);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//新浪微博SSO授权回调
		SinaAgent.getInstance().shareSsoHandler(requestCode, resultCode, data);
		switch (requestCode) {
		case Constants.REQUEST_FLAG_PLAY:
			// Returning from playback resumes the current tab. The extras tell whether an offline
			// download or a page action happened; either refreshes the recommended data, and an
			// action also redraws the local list.
			mFragments[mViewPager.getCurrentItem()].onFragmentResume();
			boolean offline = data.getBooleanExtra("extra_play_offline", false);
			if (offline) {
				mFragments[TAB_RECOM].refreshData();
			}
			boolean action = data.getBooleanExtra("extra_play_page_action", false);
			if(action) {
				mFragments[TAB_RECOM].refreshData();
				((LocalFragment) mFragments[TAB_LOCAL]).refreshAdapter();
			}
			break;
		case Constants.REQUEST_FLAG_SETTINGS:
			if(data != null){
				boolean hasClear =  data.getBooleanExtra("has_clear", false);
				if(hasClear){
					mFragments[TAB_LOCAL].refreshData();
				}
			}
			break;
		// Topic screens can change what all three tabs show, so each tab's adapter is redrawn.
		case Constants.REQUEST_FLAG_TOPIC_VIDEOS:
			((LocalFragment) mFragments[TAB_LOCAL]).refreshAdapter();
			((RecomFragment) mFragments[TAB_RECOM]).refreshAdapter();
			((GoodFragment) mFragments[TAB_GOOD]).refreshAdapter();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unRegistReceivers();
		// DownloadHelper.start runs after the receiver is unregistered and before the fragments
		// are destroyed.
		DownloadHelper.getInstance().start();
		mIndicatorAdapter.destroy();
		Analytics.getInstance().event("et");
		// Reports the number of downloaded zerom videos and the size of the offline directory as
		// exit analytics.
		Analytics.getInstance().event("zsc", "s:" + ZeromVideoDao.getInstance().getDownloadedList().size(), "c:" + FileHelper.getDirSize(new File(FileHelper.getOfflineDir())));
		super.onDestroy();
	}

	@Override
	public void finish() {
		// The floating window is removed in finish so it does not outlive the activity.
		if (mFloatingWin != null) {
			mFloatingWin.remove();
		}
		super.finish();
	}

	@Override
	public void onClick(View view) {
		if (view == mTitleBar.mImageSearch) {
			String refer = "phome";
			// The search referrer is "pzerom" from the local tab and "phome" from any other tab.
			if (mViewPager.getCurrentItem() == TAB_RECOM) {
				refer = "phome";
			}else if (mViewPager.getCurrentItem() == TAB_LOCAL) {
				refer = "pzerom";
			}
			SearchActivity.invoke(this, refer);
		}
	}

	public void tipLocalNewVideos(){
		// The badge shows the sum of unscanned zerom and offline downloads; for example, 2 and 3
		// give 5.
		mZeromVideoCount = ZeromVideoDao.getInstance().getDownloadUnScanedList().size();
		mOfflineVideoCount = OfflineVideoDao.getInstance().getDownloadUnScanedList().size();
		mPageIndicator.setTabViewTip((mZeromVideoCount + mOfflineVideoCount), TAB_LOCAL);
	}

	public void clearLocalTip(){
		mOfflineVideoCount = 0;
		mZeromVideoCount = 0;
		mPageIndicator.setTabViewTip(0, TAB_LOCAL);
	}

	private void registReceivers(){
		mLocalVideoTipReceiver = new LocalVideoTipReceiver();
		IntentFilter localFilter = new IntentFilter();
		//下载视频完成
		localFilter.addAction(VideoDownloader.ACTION_LOCAL_TO_ADD);
		localFilter.addAction(VideoDownloader.ACTION_LOCAL_TO_REDUCE);
		// Registered on the application context, so onDestroy must unregister this same receiver
		// object there.
		WaquApplication.getInstance().registerReceiver(mLocalVideoTipReceiver, localFilter);
	}

	private void unRegistReceivers() {
		if(mLocalVideoTipReceiver != null){
			WaquApplication.getInstance().unregisterReceiver(mLocalVideoTipReceiver);
		}
	}

	private class LocalVideoTipReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String packageName = intent.getStringExtra("package");
			// Broadcasts whose "package" extra is not this app's package are ignored. Otherwise
			// the local and recommended data are refreshed, and the badge is recounted only when
			// the user is not on the local tab and the extra video is a ZeromVideo or
			// OfflineVideo.
			if(context.getPackageName().equals(packageName)){
				mFragments[TAB_LOCAL].refreshData();
				mFragments[TAB_RECOM].refreshData();
				if (mViewPager.getCurrentItem() != TAB_LOCAL) {
					Serializable obj = intent.getSerializableExtra("waqu_extra_video");
					if (obj != null && (obj instanceof ZeromVideo || obj instanceof OfflineVideo)) {
						tipLocalNewVideos();
					}
				}
			}
		}
	}
}
