/*
 * Shows one topic as a card with a round image, name, like icon and like count, and toggles the
 * user's like when the card is tapped. setTopic fills the card from a Topic and reads the like
 * state from TopicLike by cid. onClick reads that state again, so both the icon and the chosen
 * action follow TopicLike rather than topic.liked. A like applies at once and saves the topic
 * through MyTopicDao. An unlike first asks for confirmation in a dialog, then deletes the stored
 * topic.
 */
package com.belvilor.android.general_women.ui.extendviews;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.TopicLike;
import com.belvilor.android.general_women.dialog.MAlertDialog;
import com.belvilor.android.general_women.ui.widget.roundimage.CircularImage;

public class HorizontalPlayTopicView extends LinearLayout implements View.OnClickListener{

	public CircularImage mTopicImg;
	/**
	 * 喜欢图片
	 */
	public ImageView mTopicLikeImg;
	/**
	 * 名称TextView
	 */
	public TextView mTopicName;
	/**
	 * 喜欢数
	 */
	public TextView mTopicLikeCount;
	
	/**
	 * May be null, in which case a tap does nothing.
	 */
	public Topic mTopic;

	public HorizontalPlayTopicView(Context context) {
		super(context);
		init();
	}
	
	public HorizontalPlayTopicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Inflating with this as root adds the layout's children to this LinearLayout; the four
		// ids below must exist in that layout.
		LayoutInflater.from(getContext()).inflate(R.layout.include_horizontal_play_topic_view, this);
		mTopicImg = (CircularImage) findViewById(R.id.iv_topic_img);
		mTopicLikeImg = (ImageView) findViewById(R.id.iv_topic_like);
		mTopicName = (TextView) findViewById(R.id.tv_topic_name);
		mTopicLikeCount = (TextView) findViewById(R.id.tv_topic_like);
		// The whole card is the click target, so a tap anywhere on it toggles the like.
		this.setOnClickListener(this);
	}
	
	/**
	 * 设置名称
	 * 
	 * @param tag
	 */
	public void setTopicName(String tag) {
		mTopicName.setText(tag);
	}
	
	
	/**
	 * 设置like数
	 */
	public void setTopicLikeCount(int count) {
		// Shows the count as decimal text, e.g. 12 becomes "12".
		mTopicLikeCount.setText(count + "");
	}

	
	/**
	 * 设置喜欢图标
	 */
	public void setTopicLike(boolean isLiked) {
		int likeRes =  isLiked ? R.drawable.ic_big_liked : R.drawable.ic_big_like;
		mTopicLikeImg.setImageResource(likeRes);
	}

	public void setTopic(Topic topic) {
		mTopic = topic;
		// A null topic leaves the previous name, count and image on screen, yet it clears mTopic,
		// which turns taps into no-ops.
		if (topic != null) {
			setTopicName(topic.name);
			setTopicLike(TopicLike.topicIsLiked(mTopic.cid));
			setTopicLikeCount(topic.likeCount);
			// The image address is built by putting the topic's cid into a fixed URL pattern.
			ImageUtil.loadImage(String.format("http://kss.ksyun.com/com.belvilor.img/topic/%s.jpg", topic.cid), this.mTopicImg);
		}
	}

	@Override
	public void onClick(View v) {
		if (mTopic != null) {
			boolean isLiked = TopicLike.topicIsLiked(mTopic.cid);
			
			if (isLiked) {
				MAlertDialog.showAlert(getContext(), "", R.string.app_cancel_unlike_topic,
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs only when the user confirms; the count drops by one (5 becomes 4),
						// the views are refreshed, and then the stored MyTopic is deleted.
						TopicLike.doUnlike(mTopic.cid);
						mTopic.liked = false;
						mTopic.likeCount--;
						setTopicLike(mTopic.liked);
						setTopicLikeCount(mTopic.likeCount);
						
						MyTopicDao.getInstance().delete(new MyTopic(mTopic));
					}
				});
			}else {
				// A like needs no confirmation: the count rises by one (5 becomes 6) and the topic
				// is saved or updated in MyTopicDao.
				TopicLike.doLike(mTopic.cid);
				mTopic.liked = true;
				mTopic.likeCount++;
				setTopicLike(mTopic.liked);
				setTopicLikeCount(mTopic.likeCount);
				
				MyTopicDao.getInstance().saveOrUpdate(new MyTopic(mTopic));
			}
		}
	}
}
