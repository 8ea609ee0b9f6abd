/*
 * Top menu popup that drops below an anchor view and opens other screens. The constructor builds a
 * PopupMenuView from a layout and wraps it in a focusable window that is 68dp shorter than the
 * screen. showPopMenu shows the window, then runs its own fade on the background and slide on the
 * menu area, because the window animation is switched off. Each tap in PopupMenuView, including
 * one on the background, opens a screen or nothing, then dismisses the window and reports to the
 * owning activity through onPopupWindowAction(false).
 */
package com.belvilor.android.general_women.popwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.ui.BaseActivity;
import com.belvilor.android.general_women.ui.BlutoothShareActivity;
import com.belvilor.android.general_women.ui.DownloadActivity;
import com.belvilor.android.general_women.ui.FavoriteActivity;
import com.belvilor.android.general_women.ui.FeedbackCenterActivity;
import com.belvilor.android.general_women.ui.HistoryActivity;
import com.belvilor.android.general_women.ui.OfflineActivity;
import com.belvilor.android.general_women.ui.SettingsActivity;
import com.belvilor.android.general_women.ui.TransportNearActivity;

/**
 * 菜单窗口
 */
public class MenuPopupWindow {

	private BaseActivity mContext;
	private PopupWindow mMenuPopupWindow;
	private PopupMenuView mPopupView;

	public MenuPopupWindow(BaseActivity context) {
		this.mContext = context;
		mPopupView = new PopupMenuView(mContext);
		// The height is ScreenUtil's screen height minus 68dp converted to pixels.
		mMenuPopupWindow = new PopupWindow(mPopupView, ViewGroup.LayoutParams.MATCH_PARENT,
				ScreenUtil.HEIGHT - ScreenUtil.dip2px(context, 68), true);
		mMenuPopupWindow.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap) null));
		// Style 0 turns off the window's own animation, so only the view animations in showPopMenu
		// run.
		mMenuPopupWindow.setAnimationStyle(0);
	}

	public void showPopMenu(View anchor) {
		// Both parts are hidden before the window appears so neither flashes in its final state
		// before its animation starts.
		mPopupView.mMenuArea.setVisibility(View.GONE);
		mPopupView.mMenuBg.setVisibility(View.GONE);
		mMenuPopupWindow.showAsDropDown(anchor, 0, 0);

		// The background fades in over 260 ms while the menu area slides in from the right over
		// 300 ms, moving by the parent's width.
		AlphaAnimation alphaAn = new AlphaAnimation(0.0f, 1.0f);
		alphaAn.setDuration(260);
		mPopupView.mMenuBg.setVisibility(View.VISIBLE);
		mPopupView.mMenuBg.startAnimation(alphaAn);

		TranslateAnimation transAn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		transAn.setDuration(300);
		mPopupView.mMenuArea.setVisibility(View.VISIBLE);
		mPopupView.mMenuArea.startAnimation(transAn);
	}

	/**
	 * An inner class, so clicks can reach the outer window and activity; showPopMenu reads its
	 * public fields.
	 */
	public class PopupMenuView extends LinearLayout implements View.OnClickListener {

		public View mMenuBg;
		public View mMenuArea;
		public ViewGroup mViewFavorite;
		public ViewGroup mViewHistory;
		public ViewGroup mViewTransport;
		public ViewGroup mViewSettings;
		public ViewGroup mViewFeedback;
		public ViewGroup mViewDownload;
		public ViewGroup mViewOffline;
		public ViewGroup mViewShare;


		public PopupMenuView(Context context) {
			super(context);
			init();
		}

		private void init() {
			LayoutInflater.from(getContext()).inflate(R.layout.include_popup_menu, this);
			mMenuBg = findViewById(R.id.v_bg);
			mMenuArea = findViewById(R.id.v_menu_area);
			mViewFavorite = (ViewGroup) findViewById(R.id.v_favorite);
			mViewHistory = (ViewGroup) findViewById(R.id.v_history);
			mViewTransport = (ViewGroup) findViewById(R.id.v_transport);
			mViewSettings = (ViewGroup) findViewById(R.id.v_settings);
			mViewFeedback = (ViewGroup) findViewById(R.id.v_feedback);
			mViewDownload = (ViewGroup) findViewById(R.id.v_download);
			mViewOffline = (ViewGroup) findViewById(R.id.v_offline);
			mViewShare = (ViewGroup) findViewById(R.id.v_share);


			mViewFavorite.setOnClickListener(this);
			mViewHistory.setOnClickListener(this);
			mViewTransport.setOnClickListener(this);
			mViewSettings.setOnClickListener(this);
			mViewFeedback.setOnClickListener(this);
			mViewDownload.setOnClickListener(this);
			mViewOffline.setOnClickListener(this);

			// A click on the background is routed to onClick too, so it dismisses the menu without
			// opening anything.
			mMenuBg.setOnClickListener(this);
			mViewFeedback.setOnClickListener(this);
			mViewShare.setOnClickListener(this);
			
			((TextView)this.findViewById(R.id.tv_version)).setText("V" + Application.getInstance().getVersionName());
		}

		@Override
		public void onClick(View v) {
			// Each target opens its screen and logs a "tmic" event whose refer tag names that
			// screen. Any other view with this listener falls through to dismissal.
			if (v == mViewFavorite) {
				FavoriteActivity.invoke(mContext);
				Analytics.getInstance().event("tmic", "refer:pfav");
			}else if(v == mViewHistory) {
				HistoryActivity.invoke(mContext);
				Analytics.getInstance().event("tmic", "refer:phis");
			}else if(v == mViewTransport){
				TransportNearActivity.invoke(mContext);
				Analytics.getInstance().event("tmic", "refer:pnts");
			}else if (v == mViewSettings) {
				SettingsActivity.invoke(MenuPopupWindow.this.mContext);
				Analytics.getInstance().event("tmic", "refer:psettings");
			}else if(v == mViewFeedback){
				FeedbackCenterActivity.invoke(mContext);
				Analytics.getInstance().event("tmic", "refer:pfbc");
			}else if(v == mViewDownload){
				DownloadActivity.invoke(mContext);
				Analytics.getInstance().event("tmic", "refer:pdownload");
			}else if(v == mViewOffline){
				OfflineActivity.invoke(mContext);
				Analytics.getInstance().event("tmic", "refer:pfo");
			}else if(v == mViewShare){
				BlutoothShareActivity.invoke(mContext);
				Analytics.getInstance().event("tmic", "refer:psfa");
			}
			// Runs for every click, so the window always closes and the activity is told the menu
			// is gone.
			mMenuPopupWindow.dismiss();
			MenuPopupWindow.this.mContext.onPopupWindowAction(false);
		}
	}
}
