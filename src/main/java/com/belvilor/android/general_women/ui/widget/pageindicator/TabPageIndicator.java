/*
 * Builds a row of tabs from a ViewPager's adapter and keeps their selected state in step with the
 * pager. setViewPager makes this view the pager's page change listener and creates one tab per
 * page. Pager events then select the matching tab and are passed on to the UnderlineIndicator and
 * then to the outside listener. Tab clicks turn the pager, and setTabViewTip writes a count badge
 * into a tab that already exists. The tab background must be set before setViewPager, while the
 * underline and listener are read at each event.
 */
package com.belvilor.android.general_women.ui.widget.pageindicator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.general_women.R;

/**
 * One tab of equal width per page, titled by the adapter's TitleProvider. It stays the pager's
 * page change listener and passes every event on to the underline and to the listener set by
 * setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private UnderlineIndicator mUnderline;
	/**
	 * 0 means no background resource is put on the tabs.
	 */
	private int mTabBackgroundRes;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Fill viewport stretches the tab row to the scroll view's width when the tabs would be
		// narrower.
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Applies to the tabs that setViewPager builds afterwards.
	 */
	public void setTabViewBackgroundRes(int resId) {
		mTabBackgroundRes = resId;
	}

	public void setUnderline(UnderlineIndicator underline) {
		mUnderline = underline;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = viewPager;
		// Replaces any listener on the pager, including the one UnderlineIndicator.setViewPager
		// sets; the underline then hears events only through this view.
		viewPager.setOnPageChangeListener(this);
		// Rebinding rebuilds all tabs, so badges set earlier are lost.
		mTabLayout.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The adapter must implement TitleProvider, otherwise this cast throws.
			addTab(i, ((TitleProvider) adapter).getTitle(i));
		}
		// Only the tab of the pager's current page is marked selected.
		selectTab(viewPager.getCurrentItem());
		requestLayout();
	}

	private void addTab(final int index, String title) {
		Context context = getContext();
		TextView titleTv = new TextView(context);
		titleTv.setText(title);
		titleTv.setGravity(Gravity.CENTER);
		titleTv.setSingleLine();
		titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_mid));
		titleTv.setTextColor(getResources().getColorStateList(R.color.tab_text_color));

		// The count badge sits at the top right of the title and stays hidden until setTabViewTip.
		TextView tipTv = new TextView(context);
		// The id lets setTabViewTip find the badge inside the tab.
		tipTv.setId(R.id.tv_tab_tip);
		tipTv.setGravity(Gravity.CENTER);
		tipTv.setTextColor(getResources().getColor(R.color.white));
		tipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
		int padding = ScreenUtil.dip2px(context, 4);
		tipTv.setPadding(padding, 0, padding, 0);
		tipTv.setMinWidth(ScreenUtil.dip2px(context, 16));
		GradientDrawable tipBg = new GradientDrawable();
		tipBg.setColor(getResources().getColor(R.color.red_normal));
		tipBg.setCornerRadius(ScreenUtil.dip2px(context, 8));
		tipTv.setBackgroundDrawable(tipBg);
		tipTv.setVisibility(View.GONE);

		LinearLayout content = new LinearLayout(context);
		content.addView(titleTv);
		LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tipLp.gravity = Gravity.TOP;
		tipLp.leftMargin = ScreenUtil.dip2px(context, 2);
		content.addView(tipTv, tipLp);

		FrameLayout tab = new FrameLayout(context);
		tab.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		if (mTabBackgroundRes != 0) {
			tab.setBackgroundResource(mTabBackgroundRes);
		}
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// index is fixed per tab when it is built; the pager's onPageSelected then updates
				// the tab states.
				mViewPager.setCurrentItem(index);
			}
		});
		// Width 0 with weight 1 gives every tab an equal share of the row.
		mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
	}

	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mViewPager.setCurrentItem(item);
		// Marks the tab at once instead of waiting for the pager callback.
		selectTab(item);
	}

	private void selectTab(int item) {
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			mTabLayout.getChildAt(i).setSelected(i == item);
		}
	}

	/**
	 * Shows count on the tab's badge; 0 or less hides it.
	 */
	public void setTabViewTip(int count, int tabIndex) {
		// An index outside the tabs gives null, and the call does nothing.
		View tab = mTabLayout.getChildAt(tabIndex);
		if (tab == null) {
			return;
		}
		TextView tipTv = (TextView) tab.findViewById(R.id.tv_tab_tip);
		// Counts of 0 or below hide the badge rather than showing "0".
		if (count > 0) {
			tipTv.setText(String.valueOf(count));
			tipTv.setVisibility(View.VISIBLE);
		} else {
			tipTv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mUnderline != null) {
			mUnderline.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Tab states change before either listener hears of the new page.
		selectTab(position);
		if (mUnderline != null) {
			mUnderline.onPageSelected(position);
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mUnderline != null) {
			mUnderline.onPageScrollStateChanged(state);
		}
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
