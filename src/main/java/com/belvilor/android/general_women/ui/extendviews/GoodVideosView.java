/*
 * Vertical white card showing one topic group: a header row for the topic followed by up to three
 * of its videos, each preceded by a divider. setTVideos rebuilds all children. A null group leaves
 * the current content, while a group with no videos clears the card without being stored. The
 * inner view classes handle clicks: the header opens the topic screen or toggles its like, and
 * each video row opens the player or an item menu.
 */
package com.belvilor.android.general_women.ui.extendviews;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.DateHelper;
import com.belvilor.android.general_women.components.TopicLike;
import com.belvilor.android.general_women.content.GoodVideosContent;
import com.belvilor.android.general_women.dialog.MAlertDialog;
import com.belvilor.android.general_women.popwindow.ItemMenuPopupWindow;
import com.belvilor.android.general_women.ui.BaseActivity;
import com.belvilor.android.general_women.ui.PlayActivity;
import com.belvilor.android.general_women.ui.TopicVideosActivity;

import io.vov.vitamio.utils.StringUtils;

import java.util.ArrayList;

public class GoodVideosView extends LinearLayout{
	private static final int MAX_SHOW = 3;
	private GoodVideosContent.TVideo mTVideo;
	
	private LayoutInflater mInflater;
	private NavigationView mNavigationView;
	public GoodVideosView(Context context) {
		super(context);
		init();
	}
	
	public GoodVideosView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.color.white);
		mInflater = LayoutInflater.from(getContext());
		mNavigationView = new NavigationView();
	}
	
	public void setTVideos(GoodVideosContent.TVideo tVideo) {
		if(tVideo != null) {
		    removeAllViews();
			layoutViews(tVideo);
		}
	}
	
	private void layoutViews() {
		removeAllViews();
		int max = MAX_SHOW;
		// Caps the row count, so 5 videos give 3 rows and 2 videos give 2.
		if(mTVideo.videos.size() <= MAX_SHOW) {
		    max = mTVideo.videos.size();
		}    
		// Adds the header first, then a divider and a row for each video, giving 1 + 2 * max
		// children.
		addView(new TopTopicView(mTVideo.getTopic()).getView());
		for(int i = 0; i < max; i++) {
			addView(createLine());	
			addView(new TopicVideosView(mTVideo.videos.get(i)).getView());
		}
	}
	
	private void layoutViews(GoodVideosContent.TVideo tVideo) {
		// Only groups with videos replace mTVideo, so layoutViews() can rely on it being set.
		if(tVideo != null && !CommonUtil.isEmpty(tVideo.videos)) {
			mTVideo = tVideo;
			layoutViews();
		}
	}
	
	private View createLine() {
		// The divider is 1 dp tall with 10 dp side margins, both converted to pixels.
		int padding = ScreenUtil.dip2px(getContext(), 10);
		LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(getContext(), 1));
		pm.setMargins(padding, 0, padding, 0);
		View v = new View(getContext());
		v.setBackgroundResource(R.color.gray_light);
		v.setLayoutParams(pm);
		return v;
	}
	
	/**
	 * A 50 dp text row whose label is set only by setStatus. In the expand state, a tap sets the
	 * group's expand flag and rebuilds the card; otherwise it opens the topic's video screen.
	 */
	public class NavigationView implements OnClickListener {

	    private static final int STATUS_EXPAND = 0;
	    private static final int STATUS_MORE = 1;

	    private TextView mContentView;
	    private int mStatus = STATUS_EXPAND;

	    public NavigationView() {
	    	LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
	    			ScreenUtil.dip2px(getContext(), 50));
	        mContentView = new TextView(getContext());
	        mContentView.setGravity(Gravity.CENTER);
	        mContentView.setTextColor(getResources().getColor(R.color.text_color_back));
	        mContentView.setLayoutParams(pm);
	        mContentView.setOnClickListener(this);
	    }
	    public void setStatus(int status) {
	        this.mStatus = status;
	        if (mStatus == STATUS_EXPAND) {
	            mContentView.setText("展开");
	        } else {
	            mContentView.setText("更多");
	        }
	    }

	    public TextView getView() {
	        return mContentView;
	    }

	    @Override
	    public void onClick(View v) {
	        if (mStatus == STATUS_EXPAND) {
	            mTVideo.expand = true;
	            layoutViews();
	        } else {
	        	TopicVideosActivity.invoke((BaseActivity)getContext(), mTVideo.getTopic());
	        }
	    }
	}
	
	public class TopTopicView implements OnClickListener{
		private Topic mTopic;
		private View mContentView;
		private ImageView mTopicImg;
		private ImageView mLikedImg;
		private TextView mTopicText;
		
		/**
		 * Inflates the header, loads the topic image by cid, shows the name and picks the like
		 * icon from TopicLike's current state.
		 */
		public TopTopicView(Topic topic) {
			mTopic = topic;
			mContentView = mInflater.inflate(R.layout.include_top_topic, null);
			mTopicImg = (ImageView) mContentView.findViewById(R.id.img_topic);
			mLikedImg = (ImageView) mContentView.findViewById(R.id.img_like);
			mTopicText = (TextView) mContentView.findViewById(R.id.tv_name);
			ImageUtil.loadImage(String.format("http://img.example/topic/%s.jpg", topic.cid), mTopicImg);
			mTopicText.setText(topic.name);
			boolean isLiked = TopicLike.topicIsLiked(topic.cid);
			if(isLiked) {
				mLikedImg.setImageResource(R.drawable.ic_big_liked);
			} else {
				mLikedImg.setImageResource(R.drawable.ic_big_like);
			}
			mLikedImg.setOnClickListener(this);
			mContentView.setOnClickListener(this);
		}
		
		public View getView() {
			return mContentView;
		}

		@Override
		public void onClick(View v) {
			// Tapping the whole row opens the topic. Unliking asks for confirmation first, while
			// liking applies at once; both update TopicLike, the liked flag, the icon and the
			// stored MyTopic record.
			if(v == mContentView) {
				TopicVideosActivity.invoke((BaseActivity)getContext(), mTopic);
			} else if(v == mLikedImg) {
				boolean isLiked = TopicLike.topicIsLiked(mTopic.cid);
				if(isLiked) {
					MAlertDialog.showAlert(getContext(), "", R.string.app_cancel_unlike_topic, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TopicLike.doUnlike(mTopic.cid);
							mTopic.liked = false;
							mLikedImg.setImageResource(R.drawable.ic_big_like);
							MyTopicDao.getInstance().delete(new MyTopic(mTopic));
						}
					});
				} else {
					TopicLike.doLike(mTopic.cid);
					mTopic.liked = true;
					mLikedImg.setImageResource(R.drawable.ic_big_liked);
					MyTopicDao.getInstance().saveOrUpdate(new MyTopic(mTopic));
				}
			}
		}
	}
	
	public class TopicVideosView implements OnClickListener{
		
		private Video mVideo;
		private ItemMenuPopupWindow mPopupWindow;
		private View mContentView;
		private ImageView mVideoImg;
		private TextView mVideoTitle;
		private TextView mVideoDuration;
		private TextView mVideoWatchCount;
		private TextView mVideoPubTime;
		private ImageView mVideoAction;
		
		/**
		 * Binds the cover, the title parsed as HTML, the duration converted from seconds to
		 * milliseconds, the watch count and the publish time.
		 */
		public TopicVideosView(Video video) {
			mVideo = video;
			mPopupWindow = new ItemMenuPopupWindow(getContext());
			mContentView = mInflater.inflate(R.layout.include_topic_video, null);
			mVideoImg = (ImageView) mContentView.findViewById(R.id.video_list_thumbnail);
			mVideoTitle = (TextView) mContentView.findViewById(R.id.video_title);
			mVideoDuration = (TextView) mContentView.findViewById(R.id.tv_duration);
			mVideoWatchCount = (TextView) mContentView.findViewById(R.id.tv_watch_count);
			mVideoPubTime = (TextView) mContentView.findViewById(R.id.tv_pub_time);
			mVideoAction = (ImageView) mContentView.findViewById(R.id.img_item_action);
			//视频封面
			ImageUtil.loadImage(video.bigImgUrl, mVideoImg);
			mVideoTitle.setText(Html.fromHtml(video.title));
			mVideoDuration.setText(StringUtils.generateTime(video.duration * 1000L));
			//观看数
			mVideoWatchCount.setText(String.valueOf(video.watchCount));
			//发布时间
			mVideoPubTime.setText(DateHelper.transTimeToString(video.createTime));
			
			mContentView.setOnClickListener(this);
			mVideoAction.setOnClickListener(this);
		}
		
		public View getView() {
			return mContentView;
		}
		
		@Override
		public void onClick(View v) {
			// Tapping the row plays a one-item list from index 0 with refer "pgtopic". Any other
			// click, from the action icon, shows the item menu for this video.
			if(v == mContentView) {
				ArrayList<Video> videos = new ArrayList<Video>(1);
        		videos.add(mVideo);
        		PlayActivity.invoke((BaseActivity)getContext(), videos, 0, "pgtopic", "");		        		
			} else {
				mPopupWindow.setVideo(mVideo);
				mPopupWindow.setRefer("pgtopic");
				mPopupWindow.show();
			}
		}
		
	}

}
