/*
 * Binds rows of the home recommendation list, built on a big-card adapter whose rows hold an
 * inline autoplay area. Each bind fills the card from the video and reads its favourite, offline
 * and download records by wid. It sets the offline icon, status text and spinner by the same rules
 * as the offline list. Card listeners send mute, replay and tap-to-play to the AutoPlayListView
 * this adapter feeds. Play hands the list and index to MainActivity for full playback, and the
 * offline icon starts, pauses, resumes or requeues downloads before rebinding.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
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

/**
 * Items are ScanVideo, but setViewInfo receives each one as a Video.
 */
public class RecomVideoListAdapter extends VideoListBigModelAdapter<ScanVideo> {

	public RecomVideoListAdapter(Context context) {
		super(context);
	}


	@Override
	public void setViewInfo(final int index, final ViewHolder holder, View convertView, final Video video) {
		ImageUtil.loadVideoImg(video, holder.mCtrlAttr.mVideoImage);
		holder.mCtrlAttr.mVideoDesc.setText(Html.fromHtml(video.title));
		holder.mCtrlAttr.mPlayCount.setText(String.valueOf(video.watchCount));
		holder.mCtrlAttr.mDurationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		// These cards hide the publish time.
		holder.mCtrlAttr.mPubTimeTv.setVisibility(View.GONE);

		FavVideo fv = FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", video.wid);
		final OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);
		final DownloadVideo dv = DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", video.wid);

		// The marker view is made visible on every bind; resource 0 clears the image when the
		// video is not a favourite.
		holder.mCtrlAttr.mSourceTypeTv.setVisibility(View.VISIBLE);
		if (fv != null) {
			holder.mCtrlAttr.mSourceTypeTv.setImageResource(R.drawable.bg_video_fav);
		} else {
			holder.mCtrlAttr.mSourceTypeTv.setImageResource(0);
		}

		boolean showOfflineAni = false;
		// 已下载到本地
		if (FileHelper.downloadVideo(video.wid)) {
			// Default icon for a local file; a download entry replaces it below.
			holder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
			// 已缓存到下载列表
			if (dv != null) {
				holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				// The text shows the local file size with a download entry, time left from the
				// offline entry's update time and the stored expiry setting (default 0) with only
				// an offline entry, and a deleted notice otherwise.
				holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded, 
							FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
			} else if (ov != null) {
				// 已收藏到下载列表
				holder.mOfflineTv.setText(mContext.getString(R.string.video_offlined, 
							DateHelper.leavingTime(ov.updateTime,
						PrefsUtil.getLongPrefs("flag_offline_expire", 0L))));
			} else {
				holder.mOfflineTv.setText(R.string.video_offlined_delete);
			}
		} else {
			if (dv != null) {
				// Status 1 shows the pause icon and spinner, 2 the paused state, 4 the failed
				// state, and any other value the waiting state.
				if (dv.downloadStatus == 1) {
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_pause);
					holder.mOfflineTv.setText(R.string.video_downing);
					showOfflineAni = true;
				} else if (dv.downloadStatus == 2) {
					holder.mOfflineImg.setImageResource(R.drawable.ic_download);
					holder.mOfflineTv.setText(R.string.video_download_pause);
				}  else if (dv.downloadStatus == 4) {
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_resume);
					holder.mOfflineTv.setText(R.string.video_download_failed);
				} else {
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_waiting);
					holder.mOfflineTv.setText(R.string.video_wait_down);
				}
			} else if (ov != null) {
				// Status 1 shows the spinner, but this adapter registers no progress view, so the
				// text stays fixed.
				if (ov.downloadStatus == 1) { // 收藏时缓存
					holder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
					holder.mOfflineTv.setText(R.string.video_offlining);
					showOfflineAni = true;
				} else {
					holder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
					holder.mOfflineTv.setText(R.string.video_wait_offline);
				}
			} else {
				holder.mOfflineImg.setImageResource(R.drawable.ic_offline);
				holder.mOfflineTv.setText(R.string.video_offline);
			}

		}

		if (showOfflineAni) {
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_animation);
			animation.setInterpolator(new LinearInterpolator());
			holder.mOfflineAniImg.setVisibility(View.VISIBLE);
			holder.mOfflineAniImg.setAnimation(animation);
		} else {
			// The spinner is cleared because a recycled card may still carry one from an earlier
			// row.
			holder.mOfflineAniImg.setAnimation(null);
			holder.mOfflineAniImg.setVisibility(View.GONE);
		}

		if (CommonUtil.isEmpty(video.getTopics())) {
			holder.mTopicTv.setVisibility(View.GONE);
			holder.mTopicImg.setVisibility(View.GONE);
		} else {
			holder.mTopicTv.setVisibility(View.VISIBLE);
			holder.mTopicImg.setVisibility(View.VISIBLE);

			// Only the first topic is shown; its image address is built from the cid and the like
			// mark follows TopicLike.
			Topic topic = video.getTopics().get(0);
			holder.mTopicTv.setText(topic.name);
			boolean isLiked = TopicLike.topicIsLiked(topic.cid);
			ImageUtil.loadImage(String.format("http://kss.ksyun.com/com.belvilor.img/topic/%s.jpg", topic.cid), holder.mTopicImg);
			holder.mTopicTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLiked ? R.drawable.ic_like_tag : 0, 0);
		}

		holder.mCtrlAttr.mVideoMute.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The icon follows the value read before the toggle, so a tap that unmutes sets
				// ic_mute.
				boolean mute = ((AutoPlayListView)mView).isMute();
				((AutoPlayListView)mView).setVideoMute(!mute);
				((ImageView)v).setImageResource(mute ? R.drawable.ic_mute : R.drawable.ic_unmute);
			}
		});
		
		// Tapping the card or the play button stops the inline player first, then opens mList at
		// this index with refer phome; mContext must be a MainActivity and mView an
		// AutoPlayListView, or the casts throw.
		holder.mCtrlAttr.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((AutoPlayListView)mView).stopPlayVideo();
				((MainActivity) mContext).play(mList, index, "phome", "");
			}
		});
		
		holder.mCtrlAttr.mVideoPlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((AutoPlayListView)mView).stopPlayVideo();
				((MainActivity) mContext).play(mList, index, "phome", "");
			}
		});

		// Replay restarts the inline video, while the tap-to-play button below calls
		// clickPlayCurrentVideo; both log the same lpp event.
		holder.mCtrlAttr.mVideoReplay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((AutoPlayListView)mView).playCurrentVideo();
				Analytics.getInstance().event("lpp", "wid:"+video.wid, "refer:phome");
			}
		});

		holder.mCtrlAttr.mVideoClickPlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((AutoPlayListView)mView).clickPlayCurrentVideo();
				Analytics.getInstance().event("lpp", "wid:"+video.wid, "refer:phome");
			}
		});
		
		holder.mOfflineImg.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// With a local file present the click passes the video to localDownload
						// with refer phome and refreshes, leaving dv and ov unchanged.
						if (FileHelper.downloadVideo(video.wid)) {
							Downloader.localDownload(mContext, video, true, "phome");
							notifyDataSetChanged();
						} else if (dv != null) { // 下载中的视频
							// dv was read at bind time; pause and resume update the holder at
							// once, then persist the new status so the rebind from
							// notifyDataSetChanged shows the same state.
							if (dv.downloadStatus == 1) {
								DownloadHelper.getInstance().pause(dv);
								dv.downloadStatus = 2;
								DownloadVideoDao.getInstance().update(dv);

								holder.mOfflineImg.setImageResource(R.drawable.ic_download);
								holder.mOfflineTv.setText(R.string.video_download_pause);
							} else if (dv.downloadStatus == 2) {
								DownloadHelper.getInstance().download(dv);
								dv.downloadStatus = 1;
								DownloadVideoDao.getInstance().update(dv);

								holder.mOfflineImg.setImageResource(R.drawable.ic_download_pause);
								holder.mOfflineTv.setText(R.string.video_downing);
							} else if (dv.downloadStatus == 4) {
								// A failed entry goes back to 0, the waiting state, and is saved
								// without a download call here.
								dv.downloadStatus = 0;
								DownloadVideoDao.getInstance().update(dv);

								holder.mOfflineImg.setImageResource(R.drawable.ic_download_waiting);
								holder.mOfflineTv.setText(R.string.video_wait_down);
							}
							notifyDataSetChanged();
						} else if (ov == null) {
							// 缓存收藏的视频
							OfflineVideo oVideo = new OfflineVideo(video);
							// The offline record and its topics are stored before the download
							// starts, so the rebind already finds ov; an existing offline entry
							// without file or download entry makes the click do nothing.
							OfflineVideoDao.getInstance().save(oVideo);
							TopicDao.getInstance().saveTopics(video.wid, video.getTopics());
							DownloadHelper.getInstance().download(oVideo);
							notifyDataSetChanged();
							Analytics.getInstance().event("loc", "wid:" + video.wid, "refer:phome", "d:" + video.duration * 1000L);
						}
					}
				});
		
				holder.mActionImg.setOnClickListener(new OnClickListener() {
		
					@Override
					public void onClick(View v) {
						// The shared item menu gets this video and refer phome before it is shown.
						mItemMenuPopWindow.setVideo(video);
						mItemMenuPopWindow.setRefer("phome");
						mItemMenuPopWindow.show();
					}
				});
		
				// The topic text and image open the same first topic and log the same litc event.
				holder.mTopicTv.setOnClickListener(new OnClickListener() {
		
					@Override
					public void onClick(View v) {
						TopicVideosActivity.invoke((Activity) mContext, video.getTopics().get(0));
						Analytics.getInstance().event("litc", "wid:" + video.wid, "cid:" + video.getTopics().get(0).cid, "refer:phome");
		
					}
				});
				
				holder.mTopicImg.setOnClickListener(new OnClickListener() {
		
					@Override
					public void onClick(View v) {
						TopicVideosActivity.invoke((Activity) mContext, video.getTopics().get(0));
						Analytics.getInstance().event("litc", "wid:" + video.wid, "cid:" + video.getTopics().get(0).cid, "refer:phome");
		
					}
				});
				
				// Logs the video as seen under refer phome on every bind.
				analyticsScanedWids(video, "phome");
		
	}

}
