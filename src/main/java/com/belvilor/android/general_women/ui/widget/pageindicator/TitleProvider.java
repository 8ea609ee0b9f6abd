package com.belvilor.android.general_women.ui.widget.pageindicator;

/**
 * A pager adapter that names its pages, for the tabs of TabPageIndicator.
 */
public interface TitleProvider {

	/**
	 * Called once for each page by setViewPager; the title is shown on a single line.
	 */
	String getTitle(int position);
}
