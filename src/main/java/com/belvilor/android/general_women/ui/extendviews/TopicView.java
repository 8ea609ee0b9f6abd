/*
 * Shows one topic as a round image, a name, a like count and a like icon, inflated in init and
 * filled by setTopic. Tapping the view opens TopicVideosActivity for the current topic. Tapping
 * the icon likes the topic at once, or unlikes it after confirmation. Each path updates TopicLike,
 * the topic's fields, the icon, the count and the stored MyTopic record.
 */
package com.belvilor.android.general_women.ui.extendviews;

import android.app.Activity;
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
import com.belvilor.android.general_women.ui.TopicVideosActivity;
import com.belvilor.android.general_women.ui.widget.roundimage.CircularImage;

public class TopicView extends LinearLayout implements View.OnClickListener {

	public CircularImage mTopicImg;
	public TextView mTopicName;
	public TextView mTopicLikeCount;
	public ImageView mTopicLikeImg;
	public Topic mTopic;

	public TopicView(Context context) {
		super(context);
		init();
	}

	public TopicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.include_topic_view, this);

		mTopicImg = (CircularImage)findViewById(R.id.img_topic);
		mTopicName = (TextView)findViewById(R.id.tv_topic_name);
		mTopicLikeCount = (TextView)findViewById(R.id.tv_like);
		mTopicLikeImg = (ImageView)findViewById(R.id.img_like);
		mTopicLikeImg.setOnClickListener(this);

		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The context must be an Activity, and mTopic is passed as it is, null included.
				TopicVideosActivity.invoke((Activity)getContext(),mTopic);
			}
		});

	}

	public void setTopicName(String name){
		mTopicName.setText(name);
	}

	public void setTopicLikeCount(int count){
		mTopicLikeCount.setText(String.valueOf(count));
	}

	public void setTopicLike(boolean isLiked){
		int resId = isLiked?R.drawable.ic_big_liked :R.drawable.ic_big_like;
		mTopicLikeImg.setImageResource(resId);
	}

	public void setTopic(Topic topic){
		mTopic = topic;
		// A null topic leaves the previous texts and image on screen.
		if(mTopic != null){
			setTopicName(topic.name);
			setTopicLikeCount(topic.likeCount);
			setTopicLike(TopicLike.topicIsLiked(mTopic.cid));

			// The image address is built from the topic's cid.
			ImageUtil.loadImage(String.format("http://kss.ksyun.com/com.belvilor.img/topic/%s.jpg", topic.cid), mTopicImg);
		}
	}

	public void onClick(View v) {
		if(mTopic != null){
			// The current state is read from TopicLike, not from mTopic.liked.
			boolean isLiked = TopicLike.topicIsLiked(mTopic.cid);

			if(isLiked){

				MAlertDialog.showAlert(getContext(), "", R.string.app_cancel_unlike_topic, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						TopicLike.doUnlike(mTopic.cid);
						mTopic.liked = false;
						// The count drops only after the dialog's button is pressed. Dismissing
						// the dialog changes nothing.
						mTopic.likeCount--;
						setTopicLike(mTopic.liked);
						setTopicLikeCount(mTopic.likeCount);

						MyTopicDao.getInstance().delete(new MyTopic(mTopic));
					}
				});
			}else{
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
