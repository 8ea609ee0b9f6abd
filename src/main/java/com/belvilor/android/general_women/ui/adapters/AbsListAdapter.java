package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters: holds the rows in a list of its own, never null, and the list view
 * that shows them; subclasses only build the row views.
 */
public abstract class AbsListAdapter<T> extends BaseAdapter {

	protected Context mContext;
	/**
	 * Not private: FeedbackActivity's inner adapter must find this field before the activity's own.
	 */
	protected LayoutInflater mInflater;
	protected List<T> mList = new ArrayList<T>();
	protected AbsListView mView;

	public AbsListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The live list: callers remove, add and clear rows through it.
	 */
	public List<T> getList() {
		return mList;
	}

	/**
	 * Copies the rows, so later changes to the given list (or an immutable one) do not reach the
	 * adapter; null leaves it empty.
	 */
	public void setList(List<? extends T> list) {
		mList = new ArrayList<T>();
		if (list != null) {
			mList.addAll(list);
		}
	}

	/**
	 * Appends a copy of the rows after the present ones.
	 */
	public void addAll(List<? extends T> list) {
		if (list != null) {
			mList.addAll(new ArrayList<T>(list));
		}
	}

	/**
	 * Clears in place, so a list obtained earlier from getList empties too.
	 */
	public void clean() {
		mList.clear();
	}

	/**
	 * Only stored here; it is read back through getAbsView.
	 */
	public void setAbsView(AbsListView view) {
		mView = view;
	}

	public AbsListView getAbsView() {
		return mView;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		// A position out of range throws IndexOutOfBoundsException.
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change when rows are added or removed.
		return position;
	}
}
