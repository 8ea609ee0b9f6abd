/*
 * Lists feedback sessions, one row per FbMessageSession. Each row shows the session's date,
 * message, selected presets, an avatar picked by type and a badge with the count of new messages.
 * Rows are reused through a ViewHolder kept in the view tag.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilor.android.framework.utils.DateUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.feedback.FbMessageSession;

public class FbSessionAdapter extends AbsListAdapter<FbMessageSession> {

	public FbSessionAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FbMessageSession ms = getList().get(position);
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_fb_session, null);
			holder.dataTv = (TextView) convertView.findViewById(R.id.tv_date);
			holder.titleTv = (TextView) convertView.findViewById(R.id.tv_title);
			holder.msgInfoTv = (TextView) convertView.findViewById(R.id.tv_msg_info);
			holder.vatarIv = (ImageView) convertView.findViewById(R.id.iv_feedback_avatar);
			holder.tipCountTv = (TextView) convertView.findViewById(R.id.tv_tip_size);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.dataTv.setText(DateUtil.formatDate(ms.createTime, "MM-dd"));
		holder.titleTv.setText(ms.message);
		holder.msgInfoTv.setText(ms.selectedPresets);
		// Types 1 and 2 have their own avatars; any other type, 0 included, shows the system tip
		// avatar.
		switch (ms.type) {
		case 1:
			holder.vatarIv.setImageResource(R.drawable.ic_feedback_vatar_app);
			break;
		case 2:
			holder.vatarIv.setImageResource(R.drawable.ic_feedback_vatar_video);
			break;
		default:
			holder.vatarIv.setImageResource(R.drawable.ic_feedback_vatar_systip);
			break;
		}
		// The badge shows only for a positive newCount; zero or a negative count hides it. It is
		// hidden explicitly because the row may be reused from one that showed a count.
		if(ms.newCount > 0) {
			holder.tipCountTv.setText(String.valueOf(ms.newCount));
			holder.tipCountTv.setVisibility(View.VISIBLE);
		}else {
			holder.tipCountTv.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Holds one inflated row's views, stored as its tag.
	 */
	class ViewHolder{
		TextView dataTv;
		TextView titleTv;
		TextView msgInfoTv;
		ImageView vatarIv;
		TextView tipCountTv;
	}
}
