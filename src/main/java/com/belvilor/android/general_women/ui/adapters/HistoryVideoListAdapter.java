/*
 * Binds one row of the browsing-history list for each HisVideo in the list inherited from
 * VideoListAdapter. Each row shows the thumbnail, title, counts, times, first topic and favourite
 * badge, plus a download or offline status. That status is chosen from whether the video file
 * exists on disk and from the download, offline and zerom records looked up by wid. Click handlers
 * for download, item menu and topic each tag their action with the "phis" refer. Download clicks
 * change stored state and call notifyDataSetChanged, so setVideoInfo runs again and redraws the
 * status.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.HisVideo;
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
import com.belvilor.android.general_women.ui.TopicVideosActivity;

import io.vov.vitamio.utils.StringUtils;

/**
 * 浏览历史视频列表
 * 
 **/
public class HistoryVideoListAdapter extends VideoListAdapter<HisVideo> {

	public HistoryVideoListAdapter(Context context) {
		super(context);
	}

	@Override
	public void setVideoInfo(View itemView, int index, ViewHolder holder) {
		// index must lie inside the inherited list; the row is bound from the Video view of the
		// history entry.
		Video video = getList().get(index);

		ImageUtil.loadVideoImg(video, holder.videoIv);
		holder.titleTv.setText(Html.fromHtml(video.title));
		holder.watchCountTv.setText(String.valueOf(video.watchCount));
		// Multiplying by 1000L does the product in long arithmetic, so a duration of 90 becomes
		// 90000 without int overflow on large values.
		holder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		holder.pubTimeTv.setText(DateHelper.transTimeToString(video.createTime));
		// Only the first topic is shown; with no topics both topic views are hidden, which also
		// keeps their click handlers below from reading an empty list.
		if (CommonUtil.isEmpty(video.getTopics())) {
			holder.topicTv.setVisibility(View.GONE);
			holder.topicImg.setVisibility(View.GONE);
		} else {
			holder.topicTv.setVisibility(View.VISIBLE);
			holder.topicImg.setVisibility(View.VISIBLE);
			Topic topic = video.getTopics().get(0);
			holder.topicTv.setText(topic.name);

			ImageUtil.loadImage(String.format("http://kss.ksyun.com/com.belvilor.img/topic/%s.jpg", topic.cid) , holder.topicImg);

			boolean isLiked = TopicLike.topicIsLiked(topic.cid);
			// Passing 0 for the right drawable clears a like tag left on a recycled row.
			holder.topicTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLiked ? R.drawable.ic_like_tag : 0, 0);
		}
		
		// Each lookup returns null when no record with this wid exists; the three results pick the
		// status branches below.
		final DownloadVideo dv = DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", video.wid);
		FavVideo fv = FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", video.wid);
		final OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);

		holder.sourceType.setVisibility(View.VISIBLE);
		if (fv != null) {
			holder.sourceType.setImageResource(R.drawable.bg_video_fav);
		} else {
			// Resource 0 empties the badge so a recycled row does not keep the previous video's
			// favourite mark.
			holder.sourceType.setImageResource(0);
		}

		// When the file exists, the priority is download record, then offline record, then zerom
		// record, and otherwise a plain downloaded label with the file size.
		if (FileHelper.downloadVideo(video.wid)) {
			if (dv != null) {
				holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded,
						FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
			} else {
				if (ov != null) {
					holder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
					// Remaining time is computed from the offline record's updateTime and the
					// "flag_offline_expire" preference, read as 0 when unset.
					holder.mOfflineTv.setText(
							mContext.getString(R.string.video_offlined,
									DateHelper.leavingTime(ov.updateTime, PrefsUtil
											.getLongPrefs("flag_offline_expire", 0L))));
				} else {
					ZeromVideo zv = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", video.wid);
					if (zv != null) {
						holder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
						holder.mOfflineTv.setText(R.string.video_offlined_delete);
					} else {
						holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
						holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded,
								FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
					}
				}
			}
		} else {
			// With no file, a download record with downloadStatus 1 shows as downloading, any
			// other status as waiting, and no record offers the download action.
			if (dv != null) {
				if (FileHelper.downloadVideo(video.wid)) {
					holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
					holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded,
							FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
				} else {
					if (dv.downloadStatus == 1) {
						holder.mOfflineImg.setImageResource(R.drawable.ic_download_waiting);
						holder.mOfflineTv.setText(R.string.video_downing);
					} else {
						holder.mOfflineImg.setImageResource(R.drawable.ic_download_waiting);
						holder.mOfflineTv.setText(R.string.video_wait_down);
					}
				}
			} else {
				holder.mOfflineImg.setImageResource(R.drawable.ic_download);
				holder.mOfflineTv.setText(R.string.action_download);
			}
		}

		holder.mOfflineImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the file present, localDownload is called with true; otherwise a record in
				// status 4 is reset to 0 and saved, a missing record starts a new download, and
				// other statuses do nothing.
				if (FileHelper.downloadVideo(video.wid)) {
					Downloader.localDownload(mContext, video, true, "phis");
					HistoryVideoListAdapter.this.notifyDataSetChanged();
				} else {
					if (dv != null && dv.downloadStatus == 4) {
						dv.downloadStatus = 0;
						DownloadVideoDao.getInstance().update(dv);
						HistoryVideoListAdapter.this.notifyDataSetChanged();
					} else if (dv == null) {
						Downloader.download(mContext, video, "phis", "");
						HistoryVideoListAdapter.this.notifyDataSetChanged();
					}
				}
			}
		});

		// The shared popup menu is pointed at this row's video before it is shown.
		holder.videoMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer("phis");
				mItemMenuPopWindow.show();
			}
		});

		holder.topicTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast needs mContext to be an Activity, or the click throws
				// ClassCastException.
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "cid:" + video.getTopics().get(0).cid, "refer:" + "phis");
			}
		});
		holder.topicImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "cid:" + video.getTopics().get(0).cid, "refer:" + "phis");
			}
		});

		// Reports this wid as seen in the list under the "phis" refer.
		analyticsScanedWids(video, "phis");
	}
}
