package com.belvilor.android.general_women.ui.widget.pinnedlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of sections, each a header row followed by its rows. Subclasses answer by section and
 * position in section; this class maps the flat list positions onto them.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedSectionedHeaderAdapter {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		int count = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			// The extra 1 is the section's header row: sections of 2 and 3 rows give 7 positions.
			count += getCountForSection(i) + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		if (isSectionHeader(position)) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		// Must stay equal to the number of TYPE_ constants, which run from 0 to 1.
		return 2;
	}

	/**
	 * Headers and rows are recycled apart, so a row never gets a header view to reuse.
	 */
	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public boolean isSectionHeader(int position) {
		return getPositionInSectionForPosition(position) == -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		int start = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			int end = start + getCountForSection(i) + 1;
			// With sections of 2 and 3 rows, positions 0 to 2 are section 0 and position 3 starts
			// section 1.
			if (position < end) {
				return i;
			}
			start = end;
		}
		// A position past the end counts as section 0.
		return 0;
	}

	/**
	 * The position within its section, or -1 for a section header.
	 */
	public int getPositionInSectionForPosition(int position) {
		int start = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			int end = start + getCountForSection(i) + 1;
			if (position < end) {
				// Position 3 above gives 3-3-1 = -1, the header; position 4 gives row 0.
				return position - start - 1;
			}
			start = end;
		}
		// A position past the end gives 0, a row, not a header.
		return 0;
	}
}
