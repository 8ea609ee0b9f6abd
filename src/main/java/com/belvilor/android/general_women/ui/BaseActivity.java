/*
 * Shared base for the app's screens. On creation it fills in the analytics client info if none is
 * set, registers the activity with the application's activity stack, and attaches one click
 * listener to the title bar's menu, search and like icons. Popup windows are rebuilt on every
 * resume. The listener opens the matching popup or the search screen, and calls
 * onPopupWindowAction first so subclasses can react. Subclasses set their content view before
 * calling super.onCreate, because the title bar lookup searches the current layout.
 */
package com.belvilor.android.general_women.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.general_women.AnalyticsInfo;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.WaquApplication;
import com.belvilor.android.general_women.popwindow.MenuPopupWindow;
import com.belvilor.android.general_women.popwindow.TopicLikePopupWindow;
import com.belvilor.android.general_women.ui.extendviews.BaseTitleBar;

public class BaseActivity extends FragmentActivity {
	/**
	 * These popups are recreated in each onResume, so they are null until the first resume; the
	 * click listener expects that resume to have happened.
	 */
	public MenuPopupWindow mMenuPopupWindow;
	public TopicLikePopupWindow mTopicPopupWindow;
	
	protected BaseActivity mContext;
	protected BaseTitleBar mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkAnalytics();
		mContext = this;
		WaquApplication.getInstance().pushActivity(this);
		// Null when the layout has no title_bar view, in which case no icon listeners are
		// attached.
		mTitleBar = (BaseTitleBar) findViewById(R.id.title_bar);
		if(mTitleBar != null) {
			OnActionClickListener ls = new OnActionClickListener();
			mTitleBar.mImageMenu.setOnClickListener(ls);
			mTitleBar.mImageSearch.setOnClickListener(ls);
			mTitleBar.mImageLike.setOnClickListener(ls);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMenuPopupWindow = new MenuPopupWindow(mContext);
		mTopicPopupWindow = new TopicLikePopupWindow(mContext);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Balances the pushActivity call made in onCreate.
		WaquApplication.getInstance().popActivity(this);
		super.onDestroy();
	}
	
	private void checkAnalytics() {
		if(Analytics.getInstance().getClientInfo() == null) {
			Analytics.getInstance().setClientInfo(new AnalyticsInfo(this));
		}
	}
	
	/**
	 * Has an empty body; it is called with true just before either popup is shown, for subclasses
	 * to override.
	 */
	public void onPopupWindowAction(boolean isOpen){
		
	}
	
	private class OnActionClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if(mTitleBar == null) {
				return;
			}
			if(view == mTitleBar.mImageMenu) {
				onPopupWindowAction(true);
				mMenuPopupWindow.showPopMenu(mTitleBar);
				Analytics.getInstance().event("tmc");
			} else if(view == mTitleBar.mImageSearch) {
				SearchActivity.invoke(mContext, "");
				Analytics.getInstance().event("hsc");
			} else if(view == mTitleBar.mImageLike){
				onPopupWindowAction(true);
				mTopicPopupWindow.showPopLikeListView(mTitleBar);
			}
		}
	}
}
