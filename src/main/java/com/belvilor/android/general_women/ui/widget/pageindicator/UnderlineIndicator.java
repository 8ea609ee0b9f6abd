package com.belvilor.android.general_women.ui.widget.pageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.belvilor.android.general_women.R;

/**
 * Bar under the tabs, one page wide (its width divided by the page count), that follows the
 * pager's scroll offset.
 */
public class UnderlineIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private int mScrollState;
	private int mCurrentPage;
	private float mPositionOffset;

	public UnderlineIndicator(Context context) {
		super(context);
		init();
	}

	public UnderlineIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint.setColor(getResources().getColor(R.color.default_underline_indicator_selected_color));
	}

	/**
	 * Listens to the pager until another listener replaces it; TabPageIndicator then forwards the
	 * pager's events here.
	 */
	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// Replaces any page listener; a later TabPageIndicator.setViewPager replaces this one and
		// forwards the events here.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = viewPager.getCurrentItem();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		int count = mViewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		// A width of 300 with no padding and 3 pages gives a 100px bar; page 1 at offset 0.5 puts
		// its left edge at 150.
		float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
		float left = getPaddingLeft() + pageWidth * (mCurrentPage + mPositionOffset);
		canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), mPaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// position is the page on the left of the two that show mid-scroll, and the offset runs
		// from 0 to 1.
		mCurrentPage = position;
		mPositionOffset = positionOffset;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		// While dragging or settling, onPageScrolled already moves the bar.
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mPositionOffset = 0;
			invalidate();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Kept only so onPageSelected knows whether a scroll is under way.
		mScrollState = state;
	}
}
