package com.belvilor.android.general_women.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.general_women.R;

/**
 * ListView that loads more pages: while setShowFooter is in force, reaching the last row or
 * clicking the footer asks the listener for more, once, until loadMoreComplete.
 */
public class ScrollOverListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Without a listener loadMore does nothing, and the footer stays in its idle text.
	 */
	private OnPullDownListener mOnPullDownListener;
	/**
	 * The inflated footer sits in a wrapper so that hiding it leaves a row of no height.
	 */
	private View mFooterView;
	private TextView mFooterTextView;
	private View mFooterLoadingView;
	private boolean mEnableMore;
	/**
	 * Keeps onScroll, which fires again and again while the end is in view, from asking more than
	 * once; cleared only by loadMoreComplete, setShowFooter or setHideFooter.
	 */
	private boolean mIsLoadingMore;

	public ScrollOverListView(Context context) {
		super(context);
		init();
	}

	public ScrollOverListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOnScrollListener(this);
		LinearLayout wrapper = new LinearLayout(getContext());
		// The wrapper is passed only for layout params; the view is added to it on the next line.
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.pull_down_footer, wrapper, false);
		wrapper.addView(mFooterView);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.pulldown_footer_text);
		mFooterLoadingView = mFooterView.findViewById(R.id.pulldown_footer_loading);
		mFooterView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		mFooterView.setVisibility(View.GONE);
		// Not selectable, so a click on it never reaches the list's own item click listener.
		addFooterView(wrapper, null, false);
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mOnPullDownListener = listener;
	}

	/**
	 * A page has arrived and more may follow: the footer shows and the end of the list loads them.
	 * It also ends a load still marked as running, since a caller whose request was replaced by
	 * another one never calls loadMoreComplete.
	 */
	public void setShowFooter() {
		mEnableMore = true;
		mFooterView.setVisibility(View.VISIBLE);
		loadMoreComplete();
	}

	/**
	 * No more data: the footer goes and the end of the list asks for nothing.
	 */
	public void setHideFooter() {
		mEnableMore = false;
		mIsLoadingMore = false;
		mFooterView.setVisibility(View.GONE);
	}

	public void loadMoreComplete() {
		mIsLoadingMore = false;
		showLoading(false);
	}

	private void showLoading(boolean loading) {
		// The idle text is set again each time, so it is the same after every load.
		mFooterTextView.setText(R.string.pull_or_click_load_more);
		mFooterTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
		mFooterLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	private void loadMore() {
		if (!mEnableMore || mIsLoadingMore || mOnPullDownListener == null) {
			return;
		}
		// Set before onMore runs, so scroll events during that call ask for nothing.
		mIsLoadingMore = true;
		showLoading(true);
		mOnPullDownListener.onMore();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a list that holds rows of its own beside the footer counts as reaching its end.
		if (totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public interface OnPullDownListener {
		void onRefresh();
		void onMore();
	}
}
