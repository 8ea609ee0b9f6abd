/*
 * Shows one feedback session's messages as a chat. Each row shows a date and one bubble. A message
 * with owner 1 gets a right-hand bubble; any other message gets a left-hand bubble with an avatar
 * chosen by the session type. Rows are reused through a ViewHolder kept in the view tag.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvilor.android.framework.utils.DateUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.feedback.FbMessage;
import com.belvilor.android.general_women.feedback.FbMessageSession;
import com.belvilor.android.general_women.ui.FeedbackSessionActivity;

public class FbReplyListAdapter extends AbsListAdapter<FbMessage>{
	
	/**
	 * Supplies the fallback text, selectedPresets, for an owner-1 message whose own text is null
	 * or empty by StringUtil.isNull.
	 */
	private FbMessageSession mMessageSession;

	public FbReplyListAdapter(Context context, FbMessageSession ms) {
		super(context);
		mMessageSession = ms;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FbMessage msg = getList().get(position);
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_fb_his, null);
			holder.replyDate = (TextView) convertView.findViewById(R.id.tv_fb_reply_date);
			holder.leftRl = (RelativeLayout) convertView.findViewById(R.id.rl_left_msg);
			holder.rightRl = (RelativeLayout) convertView.findViewById(R.id.rl_right_msg);
			holder.leftVatar = (ImageView) convertView.findViewById(R.id.iv_left_avatar);
			holder.leftContent = (TextView) convertView.findViewById(R.id.tv_left_fb_reply_content);
			holder.rightContent = (TextView) convertView.findViewById(R.id.tv_right_fb_reply_content);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.replyDate.setText(DateUtil.formatDate(msg.createTime, "MM\u6708dd\u65e5"));
		// Only one bubble is visible per row. Both visibilities are set each time because a reused
		// row may have shown the other side.
		if(msg.owner == 1) {
			holder.leftRl.setVisibility(View.GONE);
			holder.rightRl.setVisibility(View.VISIBLE);
			holder.rightContent.setText(StringUtil.isNull(msg.message) ? mMessageSession.selectedPresets : msg.message);
		}else {
			holder.rightRl.setVisibility(View.GONE);
			holder.leftRl.setVisibility(View.VISIBLE);
			holder.leftContent.setText(msg.message);
			// The type is read from the hosting FeedbackSessionActivity rather than
			// mMessageSession, so mContext must be that activity or the cast throws
			// ClassCastException. Types 1 and 2 get their own avatars; any other value shows the
			// system tip avatar.
			switch (((FeedbackSessionActivity)mContext).getMessageSession().type) {
			case 1:
				holder.leftVatar.setImageResource(R.drawable.ic_feedback_vatar_app);
				break;
			case 2:
				holder.leftVatar.setImageResource(R.drawable.ic_feedback_vatar_video);
				break;
			default:
				holder.leftVatar.setImageResource(R.drawable.ic_feedback_vatar_systip);
				break;
			}
		}
		return convertView;
	}
	
	/**
	 * Caches a row's views once when it is inflated, so reused rows skip findViewById.
	 */
	class ViewHolder{
		TextView replyDate;
		RelativeLayout leftRl;
		RelativeLayout rightRl;
		ImageView leftVatar;
		TextView leftContent;
		TextView rightContent;
	}
	
}
