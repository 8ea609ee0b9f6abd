/*
 * Lays out the item views of an adapter side by side in a horizontally scrolling strip. setAdapter
 * builds each item view once and wraps it in its own LinearLayout, with a left margin of mDivider
 * on every item but the first. It adds the wrappers to the single horizontal container created in
 * init. The unwrapped views are kept in mItemList in adapter order, so checkedItem can restyle
 * them by position and the click listener reports that same position. The strip is rebuilt only
 * when setAdapter is called again.
 */
package com.belvilor.android.general_women.ui.extendviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.general_women.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 类似于ListView的控件，常用于需要横向滚动的ListView上
 */
public class HListView extends HorizontalScrollView {
	
	private BaseAdapter mAdapter;
	private LinearLayout.LayoutParams mLayoutParams;
	private LinearLayout mViewItemContainer;
	private OnItemClickListener mOnItemClickListener;
	/**
	 * Unwrapped item views, where index i holds the view built for adapter position i; setAdapter
	 * clears it together with the container so the two stay in step.
	 */
	private List<View> mItemList;
	/**
	 * Gap in pixels placed before every item except the first; init sets it to 10dp converted
	 * through ScreenUtil.
	 */
	private int mDivider;

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HListView(Context context) {
		super(context);
		init();
	}

	/**
	 * A HorizontalScrollView hosts a single direct child, so every item goes into
	 * mViewItemContainer rather than into this view.
	 */
	public void init() {
		mDivider = ScreenUtil.dip2px(getContext(), 10);
		mItemList = new ArrayList<View>();
		// One params object is shared by all wrappers: wrap-content width, full height, vertically
		// centred.
		this.mLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
		this.mLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		
		this.mViewItemContainer = new LinearLayout(this.getContext());
		this.mViewItemContainer.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(this.mViewItemContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Takes pixels and affects only items built by a later setAdapter call.
	 */
	public void setDivider(int divider) {
		mDivider = divider;
	}
	
	/**
	 * Every item other than index gets the unchecked background and text colour, so an
	 * out-of-range index leaves all items unchecked; each item view must contain a TextView with
	 * id tv_tag.
	 */
	public void checkedItem(int index) {
		for (int i = 0; i < mItemList.size(); i++) {
			View view = mItemList.get(i);
			if (i != index) {
				view.setBackgroundResource(R.drawable.bg_topic_item);
				((TextView)view.findViewById(R.id.tv_tag)).setTextColor(getContext().getResources().getColor(R.color.text_color_back));
			} else {
				view.setBackgroundResource(R.drawable.bg_topic_item_checked);
				((TextView)view.findViewById(R.id.tv_tag)).setTextColor(getContext().getResources().getColor(R.color.white));
			}
		}
	}
	
	/**
	 * 增加Adapter
	 * 
	 * @param adapter
	 */
	public void setAdapter(BaseAdapter adapter) {
		this.mItemList.clear();
		this.mViewItemContainer.removeAllViews();
		this.mAdapter = adapter;
		
		// A null adapter leaves the strip empty after the clearing above.
		if(this.mAdapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				// No convertView and no parent are passed, so each position gets a freshly built
				// view.
				View view = adapter.getView(i, null, null);
				LinearLayout wrapperLayout;
				// With three items and a divider of 10px, the left margins come out as 0, 10 and
				// 10.
				if (i == 0) {
					wrapperLayout = wrapItem(view, 0, 0);
				} else {
					wrapperLayout = wrapItem(view, mDivider, 0);
				}
				mItemList.add(view);
				this.mViewItemContainer.addView(wrapperLayout, mLayoutParams);
				// The copied index makes each listener report its own position;
				// mOnItemClickListener is read at click time, so a listener set after setAdapter
				// still receives clicks.
				final int index = i;
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mOnItemClickListener != null) {
							mOnItemClickListener.onItemClick(v, index);
						}
					}
				});
			}
		}
	}
	
	/**
	 * The margins go on the item view inside its wrapper, so the gap lies within the wrapper;
	 * every caller passes 0 for marginRight.
	 */
	private LinearLayout wrapItem(View view, int marginLeft, int marginRight) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(marginLeft, 0, marginRight, 0);
		view.setLayoutParams(layoutParams);
		LinearLayout layout = new LinearLayout(getContext());
		layout.addView(view);
		return layout;
	}

	public interface OnItemClickListener {
		public void onItemClick(View view, int index);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}
}
