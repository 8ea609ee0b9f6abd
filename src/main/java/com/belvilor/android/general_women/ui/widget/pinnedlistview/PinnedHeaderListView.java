/*
 * Draws the header of the first visible row's section over the top of the list. onScroll asks the
 * adapter which section that row is in, fetches and measures a header view when the section
 * changes, and works out how far the next visible header pushes it up. dispatchDraw then paints it
 * over the rows at that offset. A data change drops the cached header, so the next scroll fetches
 * it again.
 */
package com.belvilor.android.general_women.ui.widget.pinnedlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List of sections whose current section header stays drawn at the top while its rows scroll
 * under it; the next header pushes it up and out.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * The list's adapter must implement this, since setAdapter casts to it.
	 */
	public interface PinnedSectionedHeaderAdapter {
		boolean isSectionHeader(int position);

		int getSectionForPosition(int position);

		View getSectionHeaderView(int section, View convertView, ViewGroup parent);

		int getCount();
	}

	private PinnedSectionedHeaderAdapter mAdapter;
	private View mCurrentHeader;
	/**
	 * -1 until a header has been fetched.
	 */
	private int mCurrentSection = -1;
	/**
	 * 0, or negative while the next section's header pushes the pinned one up.
	 */
	private float mHeaderOffset;

	/**
	 * After a data change no header is drawn until the next onScroll, since dispatchDraw skips a
	 * null header.
	 */
	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The header is asked for again, as its section may have changed.
			mCurrentHeader = null;
		}

		@Override
		public void onInvalidated() {
			mCurrentHeader = null;
		}
	};

	public PinnedHeaderListView(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer is taken off the old adapter before the new one gets it.
		if (mAdapter instanceof ListAdapter) {
			((ListAdapter) mAdapter).unregisterDataSetObserver(mDataObserver);
		}
		mCurrentHeader = null;
		// The adapter must implement PinnedSectionedHeaderAdapter, or this cast throws.
		mAdapter = (PinnedSectionedHeaderAdapter) adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataObserver);
		}
		super.setAdapter(adapter);
	}

	/**
	 * Lets callers pass the sectioned listener below, which needs a SectionedBaseAdapter.
	 */
	public void setOnItemClickListener(PinnedHeaderListView.OnItemClickListener listener) {
		super.setOnItemClickListener(listener);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty list, no visible rows or a first row past the adapter's count leave no header
		// to pin.
		if (mAdapter == null || mAdapter.getCount() == 0 || visibleItemCount == 0
				|| firstVisibleItem >= mAdapter.getCount()) {
			mCurrentHeader = null;
			invalidate();
			return;
		}
		int section = mAdapter.getSectionForPosition(firstVisibleItem);
		if (mCurrentHeader == null || section != mCurrentSection) {
			// A fresh view is asked for, with none to reuse, each time the section changes.
			mCurrentHeader = mAdapter.getSectionHeaderView(section, null, this);
			mCurrentSection = section;
		}
		// Measured on every scroll, so the header follows the list's current width.
		measureHeader();
		mHeaderOffset = 0;
		// The first header below the top pushes the pinned one up as it reaches it.
		for (int i = 1; i < visibleItemCount && firstVisibleItem + i < mAdapter.getCount(); i++) {
			if (mAdapter.isSectionHeader(firstVisibleItem + i)) {
				// Child i is the row at firstVisibleItem + i. With a header 40 px tall and the
				// next header's top at 25, the offset is -15, so the pinned header is drawn 15 px
				// higher.
				float top = getChildAt(i).getTop();
				float height = mCurrentHeader.getMeasuredHeight();
				if (top < height) {
					mHeaderOffset = top - height;
				}
				// Only the first header below the top row counts.
				break;
			}
		}
		invalidate();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private void measureHeader() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		ViewGroup.LayoutParams lp = mCurrentHeader.getLayoutParams();
		// A positive height from the layout params is used exactly; otherwise the header takes its
		// own natural height.
		int heightSpec = lp != null && lp.height > 0
				? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mCurrentHeader.measure(widthSpec, heightSpec);
		mCurrentHeader.layout(0, 0, mCurrentHeader.getMeasuredWidth(), mCurrentHeader.getMeasuredHeight());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The header is drawn after the rows, so it covers them.
		super.dispatchDraw(canvas);
		if (mCurrentHeader == null) {
			return;
		}
		int saveCount = canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + mHeaderOffset);
		// The clip keeps drawing within the header's measured box.
		canvas.clipRect(0, 0, mCurrentHeader.getMeasuredWidth(), mCurrentHeader.getMeasuredHeight());
		mCurrentHeader.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	/**
	 * Turns a click on a list row into a click on a row of a section, or on a section header.
	 */
	public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int rawPosition, long id) {
			// The list's adapter must be a SectionedBaseAdapter. A header row goes to
			// onSectionClick, and any other row to onItemClick with its position within its
			// section.
			SectionedBaseAdapter adapter = (SectionedBaseAdapter) adapterView.getAdapter();
			int section = adapter.getSectionForPosition(rawPosition);
			int position = adapter.getPositionInSectionForPosition(rawPosition);
			if (adapter.isSectionHeader(rawPosition)) {
				onSectionClick(adapterView, view, section, id);
			} else {
				onItemClick(adapterView, view, section, position, id);
			}
		}

		public abstract void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id);

		public abstract void onSectionClick(AdapterView<?> adapterView, View view, int section, long id);
	}
}
