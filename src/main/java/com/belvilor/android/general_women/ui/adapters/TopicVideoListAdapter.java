/*
 * Renders one topic-list video row and wires its clicks. setVideoInfo fills the text and images,
 * shows the first topic with a liked marker, and sets favourite and offline-cache badges from
 * records looked up by wid. Clicking the cache icon creates an offline record, saves the video's
 * topics, starts the download and rebinds, so the next bind finds the record and shows its status.
 * Topic clicks open that topic's screen, and a row click plays the whole list from this position.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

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
import com.belvilor.android.general_women.ui.BaseActivity;
import com.belvilor.android.general_women.ui.PlayActivity;
import com.belvilor.android.general_women.ui.TopicVideosActivity;

import io.vov.vitamio.utils.StringUtils;

public class TopicVideoListAdapter extends VideoListAdapter<ScanVideo> {

	/**
	 * Caller's source tag, sent with the analytics events, the scanned-wid report and playback;
	 * the item menu gets the fixed tag "ptr" instead.
	 */
	private String mRefer;
    
	public TopicVideoListAdapter(Context context, String refer) {
		super(context);
		this.mRefer = refer;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setVideoInfo(View convertView, final int position, ViewHolder viewHolder) {
		// Final so the anonymous listeners can capture it; every bind replaces all of the row's
		// listeners, so they refer to the video bound last.
		final Video video = getList().get(position);

		ImageUtil.loadVideoImg(video, viewHolder.videoIv);
		viewHolder.titleTv.setText(Html.fromHtml(video.title));
		viewHolder.watchCountTv.setText(String.valueOf(video.watchCount));
		viewHolder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		viewHolder.pubTimeTv.setText(DateHelper.transTimeToString(video.createTime));
		if (CommonUtil.isEmpty(video.getTopics())) {
			viewHolder.topicTv.setVisibility(View.GONE);
			viewHolder.topicImg.setVisibility(View.GONE);
		} else {
			viewHolder.topicTv.setVisibility(View.VISIBLE);
			viewHolder.topicImg.setVisibility(View.VISIBLE);
			// Only the first topic is shown, and its cid also names the topic image; a liked topic
			// gets a tag icon in the text's right-hand drawable slot, and 0 clears it.
			Topic topic = video.getTopics().get(0);
			viewHolder.topicTv.setText(topic.name);
			ImageUtil.loadImage(String.format("http://kss.ksyun.com/com.belvilor.img/topic/%s.jpg", topic.cid), viewHolder.topicImg);
			
			boolean isLiked = TopicLike.topicIsLiked(topic.cid);
			viewHolder.topicTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLiked ? R.drawable.ic_like_tag : 0, 0);
		}
		
		// Both lookups run on each bind, so the badges follow the stores at bind time; ov is also
		// captured by the cache click handler.
		final OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);
		FavVideo fv = FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", video.wid);
		boolean isOfflineing = false;
		
		viewHolder.sourceType.setVisibility(View.VISIBLE);
		if(fv != null) {
			viewHolder.sourceType.setImageResource(R.drawable.bg_video_fav);
		} else {
			// Resource 0 clears a favourite badge left on a recycled row.
			viewHolder.sourceType.setImageResource(0);
		}
		if (ov != null) {
			// Any status other than 3 or 1 falls to the last branch, and only status 1 starts the
			// spinner below.
			if (ov.downloadStatus == 3) { //已缓存
				isOfflineing = false;
				viewHolder.mOfflineImg.setImageResource(R.drawable.ic_offlined);
				// The label gets the time left, which DateHelper computes from the record's
				// updateTime and the expiry preference (0 when unset).
				viewHolder.mOfflineTv.setText(mContext.getString(R.string.video_offlined, DateHelper.leavingTime(ov.updateTime, PrefsUtil.getLongPrefs("flag_offline_expire", 0L))));
			} else if (ov.downloadStatus == 1) { //缓存中
				isOfflineing = true;
				viewHolder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
				viewHolder.mOfflineTv.setText(R.string.video_offlining);
			} else { //等待缓存
				isOfflineing = false;
				viewHolder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
				viewHolder.mOfflineTv.setText(R.string.video_wait_offline);
			}
		} else {
			isOfflineing = false;
			viewHolder.mOfflineImg.setImageResource(R.drawable.ic_offline);
			viewHolder.mOfflineTv.setText(R.string.video_offline);
		}
		
		// A fresh rotation is attached on each bind while downloading; otherwise it is detached
		// and hidden so a recycled row stops spinning.
		if(isOfflineing) {
			Animation loadAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_animation);
			loadAnimation.setInterpolator(new LinearInterpolator());
			viewHolder.mOfflineAniImg.setVisibility(View.VISIBLE);
			viewHolder.mOfflineAniImg.setAnimation(loadAnimation);
		} else {
			viewHolder.mOfflineAniImg.setAnimation(null);
			viewHolder.mOfflineAniImg.setVisibility(View.GONE);
		}
		
		//视频菜单
		viewHolder.videoMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer("ptr");
				mItemMenuPopWindow.show();
			}
		});
		
		//离线缓存
		viewHolder.mOfflineImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Acts only when no record existed at bind time, so once the rebind captures a
				// record, further clicks do nothing. Saving first lets the rebind from
				// notifyDataSetChanged find the record and show its status.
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
		
		viewHolder.topicTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// get(0) is reached only through a visible topic view, and both topic views are
				// GONE when the topic list is empty, so a click implies at least one topic.
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc",
						"wid:" + video.wid,
						"cid:" + video.getTopics().get(0).cid,
						"refer:" + mRefer);
			}
		});
		viewHolder.topicImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc",
						"wid:" + video.wid,
						"cid:" + video.getTopics().get(0).cid,
						"refer:" + mRefer);
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				// The cast requires the adapter to be built with a BaseActivity context; the full
				// list and position let playback start at this row.
				PlayActivity.invoke((BaseActivity)mContext, getList(), position, mRefer, "");
			}
		});
		analyticsScanedWids(video, mRefer);
	}
}
