/*
 * Binds one row of the large, auto-playing topic video list and wires its controls. setViewInfo
 * fills the video details, favourite badge, offline-cache status and first-topic label. Mute,
 * replay and in-place play act on the host AutoPlayListView held in mView. Play clicks stop the
 * inline player and hand mList to TopicVideosActivity. Caching, topic and menu clicks behave as in
 * the small topic list, so mContext must be a TopicVideosActivity and mView an AutoPlayListView
 * for the casts to succeed.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.DateHelper;
import com.belvilor.android.general_women.components.TopicLike;
import com.belvilor.android.general_women.ui.TopicVideosActivity;
import com.belvilor.android.general_women.ui.extendviews.AutoPlayListView;

import io.vov.vitamio.utils.StringUtils;

public class TopicVideoListBigModelAdapter extends VideoListBigModelAdapter<ScanVideo> {

	/**
	 * Caller's source tag for the analytics, the scanned-wid report and playback; the item menu
	 * gets the fixed tag "pto" instead.
	 */
	private String mRefer;

	public TopicVideoListBigModelAdapter(Context context, String refer) {
		super(context);
		this.mRefer = refer;
	}
    
	@Override
	public void setViewInfo(final int index, ViewHolder holder, View view, final Video video) {
		ImageUtil.loadVideoImg(video, holder.mCtrlAttr.mVideoImage);
		holder.mCtrlAttr.mVideoDesc.setText(Html.fromHtml(video.title));
		holder.mCtrlAttr.mPlayCount.setText(String.valueOf(video.watchCount));
		holder.mCtrlAttr.mDurationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		holder.mCtrlAttr.mPubTimeTv.setText(DateHelper.transTimeToString(video.createTime));
		
		boolean isOfflineing = false;
		// Looked up by wid on each bind; ov stays final for the cache click handler, which acts
		// only when it was null here.
		final OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);
        FavVideo fv = FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", video.wid);
        
        holder.mCtrlAttr.mSourceTypeTv.setVisibility(View.VISIBLE);
		if(fv != null) {
			holder.mCtrlAttr.mSourceTypeTv.setImageResource(R.drawable.bg_video_fav);
		} else {
			// Resource 0 clears a favourite badge left on a recycled row.
			holder.mCtrlAttr.mSourceTypeTv.setImageResource(0);
		}
		if (ov != null) {
			// Only status 1 sets isOfflineing; any value other than 3 or 1 shows the waiting
			// label.
			if (ov.downloadStatus == 3) { //已缓存
				isOfflineing = false;
				holder.mOfflineImg.setImageResource(R.drawable.ic_offlined);
				// Time left comes from updateTime and the expiry preference, which is 0 when never
				// stored.
				holder.mOfflineTv.setText(mContext.getString(R.string.video_offlined, DateHelper.leavingTime(ov.updateTime, PrefsUtil.getLongPrefs("flag_offline_expire", 0L))));
			} else if (ov.downloadStatus == 1) { //缓存中
				isOfflineing = true;
				holder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
				holder.mOfflineTv.setText(R.string.video_offlining);
			} else { //等待缓存
				isOfflineing = false;
				holder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
				holder.mOfflineTv.setText(R.string.video_wait_offline);
			}
		} else {
			isOfflineing = false;
			holder.mOfflineImg.setImageResource(R.drawable.ic_offline);
			holder.mOfflineTv.setText(R.string.video_offline);
		}
		
		// The explicit clear is needed because a recycled row would otherwise keep the spinner of
		// the row it replaced.
		if(isOfflineing) {
			Animation loadAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_animation);
			loadAnimation.setInterpolator(new LinearInterpolator());
			holder.mOfflineAniImg.setVisibility(View.VISIBLE);
			holder.mOfflineAniImg.setAnimation(loadAnimation);
		} else {
			holder.mOfflineAniImg.setAnimation(null);
			holder.mOfflineAniImg.setVisibility(View.GONE);
		}
		
		if (CommonUtil.isEmpty(video.getTopics())) {
			holder.mTopicTv.setVisibility(View.GONE);
			holder.mTopicImg.setVisibility(View.GONE);
		} else {
			holder.mTopicTv.setVisibility(View.VISIBLE);
			holder.mTopicImg.setVisibility(View.VISIBLE);
			// The topic views are hidden when the list is empty, so the get(0) calls in the topic
			// handlers run only when a topic exists.
			Topic topic = video.getTopics().get(0);
			holder.mTopicTv.setText(topic.name);
			ImageUtil.loadImage(String.format("http://kss.ksyun.com/com.belvilor.img/topic/%s.jpg", topic.cid), holder.mTopicImg);
			
			boolean isLiked = TopicLike.topicIsLiked(topic.cid);
			holder.mTopicTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLiked ? R.drawable.ic_like_tag : 0, 0);
		}
		
		holder.mCtrlAttr.mVideoMute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The state is read before toggling: a muted view becomes unmuted and shows
				// ic_mute, and an unmuted one becomes muted and shows ic_unmute.
				boolean isMute = ((AutoPlayListView)mView).isMute();
				((AutoPlayListView)mView).setVideoMute(!isMute);
				((ImageView)view).setImageResource(isMute ? R.drawable.ic_mute : R.drawable.ic_unmute);
			}
		});
		
		// The whole-control click and the play button do the same thing: stop inline playback,
		// then have the activity play mList from index.
		holder.mCtrlAttr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				((AutoPlayListView)mView).stopPlayVideo();
				((TopicVideosActivity)mContext).play(mList, index, mRefer, "");
			}
		});
		
		holder.mCtrlAttr.mVideoPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				((AutoPlayListView)mView).stopPlayVideo();
				((TopicVideosActivity)mContext).play(mList, index, mRefer, "");
			}
		});
		
		// Replay and click-play both stay inside the list view and log the same event; they differ
		// only in which AutoPlayListView method they call.
		holder.mCtrlAttr.mVideoReplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				((AutoPlayListView)mView).playCurrentVideo();
				Analytics.getInstance().event("lpp",
						"wid:" + video.wid,
						"refer:" + mRefer);
			}
		});
		
		holder.mCtrlAttr.mVideoClickPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				((AutoPlayListView)mView).clickPlayCurrentVideo();
				Analytics.getInstance().event("lpp",
						"wid:" + video.wid,
						"refer:" + mRefer);
			}
		});
		
		//离线缓存
		holder.mOfflineImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Does nothing once a record existed at bind time; saving before
				// notifyDataSetChanged lets the rebind show the new status, and the event logs the
				// duration times 1000.
				if (ov == null) {
					OfflineVideo oVideo = new OfflineVideo(video);
					OfflineVideoDao.getInstance().save(oVideo);
					//保存话题
					TopicDao.getInstance().saveTopics(video.wid, video.getTopics());
					DownloadHelper.getInstance().download(oVideo);
					notifyDataSetChanged();
					Analytics.getInstance().event("loc",
							"wid:" + video.wid,
							"refer:" + mRefer,
							"d:" + video.duration * 1000L);
				}
			}
		});
		
		//视频菜单
		holder.mActionImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer("pto");
				mItemMenuPopWindow.show();
			}
		});
		
		holder.mTopicTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc",
						"wid:" + video.wid,
						"cid:" + video.getTopics().get(0).cid,
						"refer:" + mRefer);
			}
		});
		holder.mTopicImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc",
						"wid:" + video.wid,
						"cid:" + video.getTopics().get(0).cid,
						"refer:" + mRefer);
			}
		});
		analyticsScanedWids(video, mRefer);
	}
	
}
