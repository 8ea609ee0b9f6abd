/*
 * Adds every item view of an adapter as a direct child of this LinearLayout, with no scrolling or
 * view recycling. It forwards item clicks together with their position. The position travels in
 * each item view's tag, and onClick reads it back.
 */
package com.belvilor.android.general_women.ui.extendviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * ListView 封装
 */
public class LinearListView extends LinearLayout implements View.OnClickListener{

	private BaseAdapter mAdapter;
	private OnItemClickListener mItemListener;
	private int mSpacing;
	
	public LinearListView(Context context) {
		super(context);
	}
	
	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setSpacing(int px) {
		mSpacing = px;
	}
	
	/**
	 * The adapter must not be null because getCount is called on it, and the listener must be set
	 * beforehand for clicks to be wired.
	 */
	public void setAdapter(BaseAdapter adapter) {
		if (getChildCount() > 0) {
			this.removeAllViews();
		}
		this.mAdapter = adapter;
		
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, null);
			LayoutParams lp = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Every item, including the first, gets mSpacing pixels of left margin, so setSpacing
			// must come before setAdapter.
			lp.setMargins(mSpacing, 0, 0, 0);
			view.setLayoutParams(lp);
			
			if (mItemListener != null) {
				// The boxed position replaces any tag the adapter set, and onClick casts it back
				// to Integer.
				view.setTag(i);
				view.setOnClickListener(this);
			}
			addView(view);
		}
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemListener = listener;
	}
	
	public interface OnItemClickListener {
		public void onItemClick(View parent, View view, int position);
	}

	@Override
	public void onClick(View v) {
		mItemListener.onItemClick(this, v, (Integer) v.getTag());
	}
}
