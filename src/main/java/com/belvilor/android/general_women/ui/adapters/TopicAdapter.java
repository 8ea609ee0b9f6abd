package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.general_women.R;

/**
 * Topic chips of the search result page; HListView asks for every row with no convertView and
 * no parent, and recolours the TextView tv_tag of each row itself.
 */
public class TopicAdapter extends AbsListAdapter<Topic> {

	public TopicAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With a null parent, the row root's layout_* attributes are ignored; HListView's own
		// layout applies.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_topic, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_tag)).setText(mList.get(position).name);
		return convertView;
	}
}
