/*
 * Lists topics with a like toggle, and shows a more marker instead of the like button when a topic
 * has children. Liking takes effect at once through TopicLike and the stored topic list, while
 * unliking waits for a confirmation dialog. Each change sets the Topic's liked flag and calls
 * notifyDataSetChanged, so all rows rebind from the new like state. Each bound cid is recorded
 * once in a "~"-terminated string, which callers read or clear.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.TopicLike;
import com.belvilor.android.general_women.dialog.MAlertDialog;
import com.belvilor.android.general_women.ui.widget.roundimage.CircularImage;

public class TopicsAdapter extends AbsListAdapter<Topic> {

	public static interface OnExpandListener {
		public void onExpand(int position, Topic topic);
	}
	
	public OnExpandListener mExpandListener;
	
	/**
	 * Each cid appears once, followed by "~": binding cids 12, 7 and then 12 again leaves "12~7~";
	 * the string lasts until clearScanedCids empties it.
	 */
	private StringBuilder scanedCids = new StringBuilder();
	
	public TopicsAdapter(Context context) {
		super(context);
	}

	/**
	 * 清除已经扫描过的cids
	 */
	public void clearScanedCids() {
		// Empties the builder in place, so the same builder goes on collecting after the call.
		this.scanedCids.delete(0, scanedCids.length());
	}
	
	/**
	 * get scaned cids
	 */
	public String getScanedCids() {
		return this.scanedCids.toString();
	}
	
	public void setOnExpandListener(OnExpandListener ls) {
		this.mExpandListener = ls;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			// Inflated without a parent; the holder is kept in the tag so recycled rows skip the
			// view lookups.
			convertView = mInflater.inflate(R.layout.list_item_topics, null);
			mHolder = new ViewHolder();
			mHolder.topicImg = (CircularImage) convertView.findViewById(R.id.img_topic);
			mHolder.topicName = (TextView) convertView.findViewById(R.id.tv_topic_name);
			mHolder.topicLikeImg = (ImageView) convertView.findViewById(R.id.img_like);
			mHolder.topicMoreImg = (ImageView) convertView.findViewById(R.id.img_more);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		final Topic mTopic = mList.get(position);
		mHolder.topicName.setText(mTopic.name);
		ImageUtil.loadImage(String.format("http://kss.ksyun.com/com.belvilor.img/topic/%s.jpg", mTopic.cid), mHolder.topicImg);
		
		boolean isLiked = TopicLike.topicIsLiked(mTopic.cid);
		if (isLiked) {
			mHolder.topicLikeImg.setImageResource(R.drawable.ic_big_liked);
		} else {
			mHolder.topicLikeImg.setImageResource(R.drawable.ic_big_like);
		}
		
		// Exactly one of the two icons is visible, and both are set on every bind because rows are
		// recycled.
		if(CommonUtil.isEmpty(mTopic.children)) {
			mHolder.topicMoreImg.setVisibility(View.GONE);
			mHolder.topicLikeImg.setVisibility(View.VISIBLE);
		} else {
			mHolder.topicMoreImg.setVisibility(View.VISIBLE);
			mHolder.topicLikeImg.setVisibility(View.GONE);
		}
		
		mHolder.topicLikeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Read again at click time instead of using the bind-time value, so a change made
                // since binding is respected.
                boolean isLiked = TopicLike.topicIsLiked(mTopic.cid);
                if (isLiked) {
                	// The unlike happens only in the dialog callback, so nothing changes until
                	// that callback runs.
                	MAlertDialog.showAlert(mContext, "", R.string.app_cancel_unlike_topic, new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface dialog, int which) {
                            ((ImageView)view).setImageResource(R.drawable.ic_big_like);
                            TopicLike.doUnlike(mTopic.cid);
                            mTopic.liked = false;
                            MyTopicDao.getInstance().delete(new MyTopic(mTopic));
                        	notifyDataSetChanged();
                		}
                	});
                } else {
                    ((ImageView)view).setImageResource(R.drawable.ic_big_liked);
                    // Liking needs no confirmation; the icon switches at once, and the rebind
                    // redraws it from TopicLike.
                    TopicLike.doLike(mTopic.cid);
                    mTopic.liked = true;
                    MyTopicDao.getInstance().saveOrUpdate(new MyTopic(mTopic));
                    notifyDataSetChanged();
                }
            }
		});
		// A cid is matched whole, between "~" marks, so "2" is still recorded after "12~".
		if(!("~" + scanedCids).contains("~" + mTopic.cid + "~")) {
			scanedCids.append(mTopic.cid).append("~");
		}
		return convertView;
	}
	
	/**
	 * Holds one row's views and is reused through the row's tag.
	 */
	class ViewHolder {
		CircularImage topicImg;
		TextView topicName;
		ImageView topicLikeImg;
		ImageView topicMoreImg;
	}
}
