/*
 * Fills itself with a ListView backed by a TopicsAdapter: init sets the background and
 * match-parent params, inflates the list layout and binds the adapter.
 */
package com.belvilor.android.general_women.ui.extendviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.ui.adapters.TopicsAdapter;

import java.util.List;

public class TopicsView extends RelativeLayout {

	public ListView mListView;

	public TopicsAdapter mAdapter;

	public TopicsView(Context context) {
		super(context);
		init();
	}

	public TopicsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init(){
		this.setBackgroundResource(R.color.bg_main);
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LayoutInflater.from(getContext()).inflate(R.layout.include_topics, this);

		mListView = (ListView)findViewById(R.id.v_list);
		mAdapter = new TopicsAdapter(getContext());
		mListView.setAdapter(mAdapter);

	}

	public void setListData(List<Topic> topics){
		// setListData hands the new list to the adapter, and notifyDataSetChanged then makes the
		// ListView redraw with it.
		mAdapter.setList(topics);
		mAdapter.notifyDataSetChanged();
	}

}
