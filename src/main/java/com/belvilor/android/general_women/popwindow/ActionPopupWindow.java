/*
 * Builds a full-screen popup that lists menu rows for an item and animates them in. The
 * constructor inflates the layout, creates the four text rows, and lets resetMenuContainer put
 * them all, hidden, into the container. Subclasses may then trim mMenuItemViews or override
 * resetMenuContainer before show. show() displays the window over the activity content, fades in
 * the menu area, and posts each row to mHandler on a staggered delay so the rows slide in one
 * after another. A click delivered to the menu area itself dismisses the window.
 */
package com.belvilor.android.general_women.popwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 动作弹窗
 */
public abstract class ActionPopupWindow {

	protected Context mContext;
	protected PopupWindow mPopupWindow;
	
	protected ViewGroup mMenuArea;
	protected ViewGroup mMenuContainer;
	
	protected TextView mTvFavorite;
	protected TextView mTvDelete;
	protected TextView mTvShare;
	protected TextView mTvHate;
	
	/**
	 * Rows that show will reveal, in order. The container holds the same views, so a row removed
	 * from this list stays in the container but remains GONE.
	 */
	protected List<View> mMenuItemViews;

	/**
	 * Each message carries one row as msg.obj. The handler makes that row visible and slides it in
	 * from the right over 200 ms, moving it by the parent's width to its resting place.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			View view = (View) msg.obj;
			view.setVisibility(View.VISIBLE);
			TranslateAnimation transAn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			transAn.setDuration(200);
			view.setAnimation(transAn);
			transAn.start();
		}
		
	};

	public ActionPopupWindow(Context ctx){
		this.mContext = ctx;
		
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.include_item_menu, null);
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable());
		
		mMenuContainer = (ViewGroup) view.findViewById(R.id.v_menu_container);
		mMenuArea = (ViewGroup) view.findViewById(R.id.v_menu_area);
		mMenuArea.setOnClickListener(new ExOnclickListener());
		
		mTvFavorite = createMenuView(R.string.action_favorite_down, R.drawable.ic_item_fav);
		mTvShare = createMenuView(R.string.action_share, R.drawable.ic_item_share);
		mTvDelete = createMenuView(R.string.action_delete, R.drawable.ic_item_delete);
		mTvHate = createMenuView(R.string.action_hate, R.drawable.ic_item_hate);
		
		mMenuItemViews = new ArrayList<View>();
		
		// Runs after the list is created, because resetMenuContainer clears and fills it. A
		// subclass override also runs here, before the subclass constructor body.
		resetMenuContainer();
	}
	
	/**
	 * Rebuilds the default order (favorite, share, delete, hate) and re-adds each view hidden.
	 * removeAllViews comes first because adding a view that already has a parent throws.
	 */
	protected void resetMenuContainer(){
		mMenuItemViews.clear();
		mMenuItemViews.add(mTvFavorite);
		mMenuItemViews.add(mTvShare);
		mMenuItemViews.add(mTvDelete);
		mMenuItemViews.add(mTvHate);
		
		mMenuContainer.removeAllViews();
		for(View v : mMenuItemViews){
			v.setVisibility(View.GONE);
			mMenuContainer.addView(v);
		}
	}

	/**
	 * 弹出菜单动画
	 */
	private void startMenuAnimation(){
		
		mMenuArea.setVisibility(View.GONE);
		AlphaAnimation alphaAn = new AlphaAnimation(0.0f, 1.0f);
		alphaAn.setDuration(260);
		mMenuArea.setVisibility(View.VISIBLE);
		mMenuArea.setAnimation(alphaAn);
		alphaAn.start();
		
		// Rows start 160 ms after the fade begins and each later row waits 50 ms more, so four
		// rows appear at 160, 210, 260 and 310 ms.
		int delayTime = 160;
		for (View view : mMenuItemViews) {
			// Each row stays GONE until its own message arrives.
			view.setVisibility(View.GONE);
			Message msg = new Message();
			msg.obj = view;
			mHandler.sendMessageDelayed(msg, delayTime);
			delayTime += 50;
		}
	}
	
	public void show() {
		// Requires mContext to be a BaseActivity; the window is placed at the top-left of its
		// content view and fills the screen.
		View parent  = ((BaseActivity) mContext).findViewById(android.R.id.content);
		mPopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
		startMenuAnimation();
	}
	
	/**
	 * Builds a hidden row with the icon to the right of the label, an 18dp top margin and a 20dp
	 * right margin. The text size is read in pixels from a dimension resource, so COMPLEX_UNIT_PX
	 * keeps it from being scaled a second time.
	 */
	protected TextView createMenuView(int strRes, int imageRes){
		LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pm.setMargins(0, ScreenUtil.dip2px(mContext, 18), ScreenUtil.dip2px(mContext, 20), 0);
		TextView tv = new TextView(mContext);
		tv.setLayoutParams(pm);
		// 字体样式
		tv.setTextColor(mContext.getResources().getColor(R.color.text_a1));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_mid));
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageRes, 0);
        tv.setCompoundDrawablePadding(ScreenUtil.dip2px(mContext, 10));
		tv.setGravity(Gravity.CENTER);
		tv.setText(strRes);
		tv.setVisibility(View.GONE);
		return tv;
	}

	/**
	 * Dismisses on clicks that reach the menu area itself; rows get their own listeners in
	 * subclasses.
	 */
	private class ExOnclickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			if(mPopupWindow != null){
				mPopupWindow.dismiss();
			}
		}
	}
}
