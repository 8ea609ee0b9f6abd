/*
 * Binds rows of MainActivity's Local tab, where each entry is a DownloadableVideo shown in the
 * large-player layout of VideoListBigModelAdapter. For every row it marks the record as scanned on
 * first sight, fills title, counts and topic, and shows the favourite badge. It also shows an
 * offline status taken from file presence and the record's downloadStatus, with a spinning icon
 * while downloading. Play, mute, replay and click-play controls drive the AutoPlayListView held in
 * mView, and full playback and tips go through MainActivity. mContext must therefore be a
 * MainActivity and mView an AutoPlayListView, or the casts throw.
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
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.DateHelper;
import com.belvilor.android.general_women.components.Downloader;
import com.belvilor.android.general_women.components.TopicLike;
import com.belvilor.android.general_women.ui.MainActivity;
import com.belvilor.android.general_women.ui.TopicVideosActivity;
import com.belvilor.android.general_women.ui.extendviews.AutoPlayListView;

import io.vov.vitamio.utils.StringUtils;

public class LocalVideoListAdapter extends VideoListBigModelAdapter<Video> {

	public LocalVideoListAdapter(Context context) {
		super(context);
	}

	@Override
	public void setViewInfo(final int index, final ViewHolder holder, View view, Video video) {
		// Every list entry must be a DownloadableVideo, or this cast throws ClassCastException.
		final DownloadableVideo downloadableVideo = (DownloadableVideo) video;
		// Only rows bound while the Local tab is selected are seen: the pager also lays this tab
		// out beside the selected one.
		boolean seen = ((MainActivity) mContext).getSelectTab() == MainActivity.TAB_LOCAL;
		//清除本地视频提示
		if(seen && index > 0 && ((MainActivity)mContext).mZeromVideoCount > 0 && downloadableVideo instanceof ZeromVideo){
			((MainActivity)mContext).clearLocalTip();
		}
		// The first bind on the Local tab marks the record as scanned and saves it through the
		// matching DAO; a plain DownloadableVideo is marked only in memory.
		if (seen && downloadableVideo.scaned == 0) {
			downloadableVideo.scaned = 1;
			if (downloadableVideo instanceof OfflineVideo) {
				OfflineVideoDao.getInstance().update((OfflineVideo) downloadableVideo);
			}
			if (downloadableVideo instanceof ZeromVideo) {
				ZeromVideoDao.getInstance().update((ZeromVideo) downloadableVideo);
			}
		}
		
		ImageUtil.loadVideoImg(video, holder.mCtrlAttr.mVideoImage);
		holder.mCtrlAttr.mVideoDesc.setText(Html.fromHtml(video.title));
		holder.mCtrlAttr.mPlayCount.setText(String.valueOf(video.watchCount));
		holder.mCtrlAttr.mDurationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		// Publish time is hidden for local rows.
		holder.mCtrlAttr.mPubTimeTv.setVisibility(View.GONE);
		final FavVideo fv = FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", video.wid);

		holder.mCtrlAttr.mSourceTypeTv.setVisibility(View.VISIBLE);
		if (fv != null) {
			holder.mCtrlAttr.mSourceTypeTv.setImageResource(R.drawable.bg_video_fav);
		} else {
			// Resource 0 clears a favourite badge left on a recycled row.
			holder.mCtrlAttr.mSourceTypeTv.setImageResource(0);
		}

		// Status stays 0 and the zerom flag stays false for any entry that is neither an
		// OfflineVideo nor a ZeromVideo, which shows it as waiting when no file exists.
		int downLoadStatus = 0;
		boolean isZeromVideo = false;
		if (video instanceof OfflineVideo) {
			OfflineVideo ofv = (OfflineVideo) video;
			downLoadStatus = ofv.downloadStatus;
		} else if (video instanceof ZeromVideo) {
			ZeromVideo zv = (ZeromVideo) video;
			downLoadStatus = zv.downloadStatus;
			isZeromVideo = true;
		}

		boolean isDownloading = false;
		if (FileHelper.downloadVideo(video.wid)) {
			// The offline icon is the default when the file exists; a DownloadVideo record
			// switches it to the downloaded icon with file size.
			holder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
			DownloadVideo downloadVideo = DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", video.wid);
			if (downloadVideo != null) {
				holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded,
						FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
			} else if (isZeromVideo) {
				holder.mOfflineTv.setText(R.string.video_offlined_delete);
			} else {
				// Remaining time is derived from the video's updateTime and the
				// "flag_offline_expire" preference, read as 0 when unset.
				holder.mOfflineTv.setText(mContext.getString(R.string.video_offlined,
						DateHelper.leavingTime(video.updateTime, PrefsUtil.getLongPrefs("flag_offline_expire",0L))));
			}
		} else {
			// Without a file, status 1 means downloading and turns on the spinner below; any other
			// status shows the waiting text with the same icon.
			if (downLoadStatus == 1) {
				isDownloading = true;
				holder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
				holder.mOfflineTv.setText(R.string.video_offlining);
			} else {
				isDownloading = false;
				holder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
				holder.mOfflineTv.setText(R.string.video_wait_offline);
			}
		}

		if (isDownloading) {
			// A new rotation animation is loaded per bind and a linear interpolator keeps the spin
			// at a steady speed.
			Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_animation);
			anim.setInterpolator(new LinearInterpolator());
			holder.mOfflineAniImg.setVisibility(View.VISIBLE);
			holder.mOfflineAniImg.setAnimation(anim);  
		} else {
			// Clearing the animation and hiding the view stops a spinner left on a recycled row.
			holder.mOfflineAniImg.setAnimation(null);
			holder.mOfflineAniImg.setVisibility(View.GONE);
		}

		if (CommonUtil.isEmpty(video.getTopics())) {
            holder.mTopicTv.setVisibility(View.GONE);
            holder.mTopicImg.setVisibility(View.GONE);
        } else {
            holder.mTopicTv.setVisibility(View.VISIBLE);
            holder.mTopicImg.setVisibility(View.VISIBLE);
            Topic topic = video.getTopics().get(0);
            holder.mTopicTv.setText(topic.name);

            ImageUtil.loadImage(String.format("http://kss.ksyun.com/com.belvilor.img/topic/%s.jpg", topic.cid), holder.mTopicImg);

            boolean isLiked = TopicLike.topicIsLiked(topic.cid);
            // Passing 0 for the right drawable removes a like tag from a recycled row.
            holder.mTopicTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLiked ? R.drawable.ic_like_tag : 0, 0);
        }
		
		holder.mCtrlAttr.mVideoMute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon is picked from the state before the toggle: a row that was muted shows
				// ic_mute after unmuting.
				boolean isMute = ((AutoPlayListView) mView).isMute();
				((AutoPlayListView) mView).setVideoMute(!isMute);
				((ImageView) v).setImageResource(isMute ? R.drawable.ic_mute : R.drawable.ic_unmute);
			}
		});

		// The inline player is stopped before MainActivity plays the whole list from this index,
		// so the inline video does not keep running.
		holder.mCtrlAttr.mVideoPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AutoPlayListView) mView).stopPlayVideo();
				((MainActivity)mContext).play(mList, index, "pzerom", "");
			}
		});

		// A tap anywhere on the control area has the same effect as the play button.
		holder.mCtrlAttr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AutoPlayListView) mView).stopPlayVideo();
				((MainActivity)mContext).play(mList, index, "pzerom", "");
			}
		});

		holder.mCtrlAttr.mVideoReplay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((AutoPlayListView) mView).playCurrentVideo();
				// Replay restarts the inline video and logs an "lpp" event with this wid.
				Analytics.getInstance().event("lpp", "wid:" + video.wid, "refer:" + "pzerom");
			}
		});
		
		
		holder.mCtrlAttr.mVideoClickPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((AutoPlayListView) mView).clickPlayCurrentVideo();
				// Click-play starts the inline video and logs the same "lpp" event as replay.
				Analytics.getInstance().event("lpp", "wid:" + video.wid, "refer:" + "pzerom");
			}
		});

		holder.mOfflineImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button acts only when the file exists, calling localDownload with false,
				// then redraws this list and asks MainActivity to refresh its recommendations.
				if (FileHelper.downloadVideo(video.wid)) {
					Downloader.localDownload(mContext, video, false, "pzerom");
					LocalVideoListAdapter.this.notifyDataSetChanged();
					((MainActivity)mContext).refreshRecomData();
				}
			}
		});
		holder.mActionImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared popup menu is pointed at this row's video with the "pzerom" refer
				// before it is shown.
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer("pzerom");
				mItemMenuPopWindow.show();
			}
		});

		holder.mTopicTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These topic handlers read the first topic; with no topics the topic views are
				// hidden above, so they cannot be tapped.
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "cid:" + video.getTopics().get(0).cid, "refer:" + "pzerom");
			}
		});

		holder.mTopicImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "cid:" + video.getTopics().get(0).cid, "refer:" + "pzerom");
			}
		});
		// Reports this wid as seen in the list under the "pzerom" refer.
		analyticsScanedWids(video, "pzerom");
	}

}
