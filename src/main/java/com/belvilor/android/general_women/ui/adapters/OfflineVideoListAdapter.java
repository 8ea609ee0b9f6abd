/*
 * Binds rows of the offline video list and drives their download controls from local records and a
 * shared downloader. Each bind looks the video up by wid in the favourite, offline and download
 * stores and checks for a local file. From that state it picks the icon, status text and spinner.
 * Clicking the offline icon starts, pauses, resumes or requeues work, then rebinds the list. The
 * inner handler, registered with the downloader in the constructor, takes start, progress and
 * refresh messages and writes progress into the one row last registered during a bind.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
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
import com.belvilor.android.general_women.ui.TopicVideosActivity;

import io.vov.vitamio.utils.StringUtils;

public class OfflineVideoListAdapter extends VideoListAdapter<OfflineVideo>{

	/**
	 * One handler serves the whole adapter, so it follows at most one row's progress at a time;
	 * each bind of an offlining row replaces the row tracked before.
	 */
	private DownloadHandler mDownloadHandler = new DownloadHandler();

	/**
	 * Built with the default constructor, so it handles messages on the looper of the thread that
	 * created the adapter, where the text updates and list refreshes run.
	 */
	public class DownloadHandler extends Handler {
		private Video mVideo;
		private TextView mDownloadView;
		private int mPosition;
		/**
		 * Zero until a start or progress message arrives; the base for the speed shown.
		 */
		private long mStartTime;

		/**
		 * Called from a bind; handleMessage compares the stored position against the list's
		 * visible range.
		 */
		public void setDownloadView(int position, TextView tV, Video video) {
			mPosition = position;
			mDownloadView = tV;
			mVideo = video;
		}

		@Override
		public void handleMessage(Message msg) {
			// Progress is drawn only once some row has registered a view; a list refresh (2 or 3)
			// needs none.
			if (mDownloadView != null || msg.what >= 2) {
				// mView is the list this adapter feeds; its first and last visible positions bound
				// which row can still own mDownloadView.
				int first = mView.getFirstVisiblePosition();
				int last = mView.getLastVisiblePosition();
				// If the tracked row has scrolled off screen its TextView may belong to another
				// item now, so its progress message is dropped.
				if (msg.what < 2 && (mPosition < first || mPosition > last)) {
					return;
				}
				switch (msg.what) {
				case 0:
					// A start message resets the timer so the speed covers only the current
					// transfer.
					mStartTime = System.currentTimeMillis();
					break;
				case 1:
					Video video = (Video) msg.obj;
					// Progress for any other video is ignored, since mDownloadView belongs to the
					// registered row.
					if (video.wid.equals(mVideo.wid)) {
						if (mStartTime == 0) {
							mStartTime = System.currentTimeMillis();
						}
						// Both counts are multiplied by 1000 before formatting; e.g. arg1 500,
						// arg2 2000 and 10 seconds elapsed format 500000 and 2000000 and show a
						// speed of 500 / 10 = 50.
						int value = msg.arg1;
						int total = msg.arg2;
						long spends = (System.currentTimeMillis() - mStartTime) / 1000;
						StringBuilder sb = new StringBuilder();
						sb.append(FileHelper.formatFileSize(value * 1000));
						sb.append("/").append(FileHelper.formatFileSize(total * 1000));
						// Within the first second spends is 0, so the divisor falls back to 1 and
						// the speed equals arg1.
						sb.append(" ").append(value / (spends == 0 ? 1 : spends)).append("kb/s");
						mDownloadView.setText(sb.toString());
					}
					break;
				case 2:
				case 3:
					// 整个列表刷新
					notifyDataSetChanged();
					break;
				}
			}
		}
	}

	public OfflineVideoListAdapter(Context context) {
		super(context);
		// Hands the shared handler to the downloader singleton so its messages reach this adapter.
		VideoDownloader.getInstance().setHandler(mDownloadHandler);
	}

	@Override
	public void setVideoInfo(View convertView, int position, VideoListAdapter<OfflineVideo>.ViewHolder holder) {
		// Rows are recycled, so every view in the holder is set on each bind, including resets to
		// an empty or hidden state.
		final OfflineVideo video = getList().get(position);
		ImageUtil.loadVideoImg(video, holder.videoIv);

		holder.titleTv.setText(Html.fromHtml(video.title));
		holder.watchCountTv.setText(String.valueOf(video.watchCount));
		holder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		holder.pubTimeTv.setText(DateHelper.transTimeToString(video.createTime));

		FavVideo fv = FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", video.wid);
		final OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);
		final DownloadVideo dv = DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", video.wid);

		if (fv != null) {
			holder.sourceType.setImageResource(R.drawable.bg_video_fav);
		} else {
			// Resource 0 clears a favourite marker left by the earlier video in a recycled row.
			holder.sourceType.setImageResource(0);
		}

		boolean showOfflineAni = false;
		// 已下载到本地
		if (FileHelper.downloadVideo(video.wid)) {
			// A local file gets this icon by default; only the download-entry case replaces it.
			holder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
			// 已缓存到下载列表
			if (dv != null) {
				holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				// With a download entry the text shows the local file size; with only an offline
				// entry it shows time left from its update time and the stored expiry setting,
				// default 0.
				holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded, FileHelper
				                .formatFileSize(FileHelper.getVideoLength(video.wid))));
			} else if (ov != null) {
				// 已收藏到下载列表
				holder.mOfflineTv.setText(mContext.getString(R.string.video_offlined,
				                DateHelper.leavingTime(ov.updateTime, PrefsUtil.getLongPrefs("flag_offline_expire", 0L))));
			} else {
				holder.mOfflineTv.setText(R.string.video_offlined_delete);
			}
		} else {
			if (dv != null) { // 下载列表中的视频
				// Status 1 shows the pause icon and spinner, 2 the paused state, 4 the failed
				// state, and any other value the waiting state.
				if (dv.downloadStatus == 1) {
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_pause);
					holder.mOfflineTv.setText(R.string.video_downing);
					showOfflineAni = true;
				} else if (dv.downloadStatus == 2) {
					holder.mOfflineImg.setImageResource(R.drawable.ic_download);
					holder.mOfflineTv.setText(R.string.video_download_pause);
				} else if (dv.downloadStatus == 4) {
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_resume);
					holder.mOfflineTv.setText(R.string.video_download_failed);
				} else {
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_waiting);
					holder.mOfflineTv.setText(R.string.video_wait_down);
				}
			} else if (ov != null) {// 已收藏的视频
				if (ov.downloadStatus == 1) { // 收藏时缓存
					holder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
					holder.mOfflineTv.setText(R.string.video_offlining);
					showOfflineAni = true;
					// Only an offline entry with status 1 registers its text view, so live
					// progress text appears in that case alone.
					mDownloadHandler.setDownloadView(position, holder.mOfflineTv, video);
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
			// 添加匀速转动动画
			animation.setInterpolator(new LinearInterpolator());
			holder.mOfflineAniImg.setVisibility(View.VISIBLE);
			holder.mOfflineAniImg.setAnimation(animation);
		} else {
			// The animation is cleared because a recycled row may still carry the spinner of an
			// earlier downloading row.
			holder.mOfflineAniImg.setAnimation(null);
			holder.mOfflineAniImg.setVisibility(View.GONE);
		}

		if (CommonUtil.isEmpty(video.getTopics())) {
			holder.topicTv.setVisibility(View.GONE);
			holder.topicImg.setVisibility(View.GONE);
		} else {
			holder.topicTv.setVisibility(View.VISIBLE);
			holder.topicImg.setVisibility(View.VISIBLE);

			// Only the first topic is shown; its image address is built from the topic cid, and
			// the like mark is added when that topic is liked.
			Topic topic = video.getTopics().get(0);
			holder.topicTv.setText(topic.name);
			boolean isLiked = TopicLike.topicIsLiked(topic.cid);
			ImageUtil.loadImage(String.format("http://kss.ksyun.com/com.belvilor.img/topic/%s.jpg", topic.cid), holder.topicImg);
			holder.topicTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLiked ? R.drawable.ic_like_tag : 0, 0);
		}

		// dv and ov are the records read at bind time; a click changes them in place, saves them
		// and calls notifyDataSetChanged so rows are rebuilt from the stored state.
		holder.mOfflineImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a local file present, the click hands the video to localDownload with refer
				// pfo and refreshes, leaving dv and ov alone.
				if (FileHelper.downloadVideo(video.wid)) {
					Downloader.localDownload(mContext, video, true, "pfo");
					notifyDataSetChanged();
				} else if (dv != null) { // 下载中的视频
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
						// A failed entry is set back to 0, the waiting state, and saved; no
						// download call is made here.
						dv.downloadStatus = 0;
						DownloadVideoDao.getInstance().update(dv);

						holder.mOfflineImg.setImageResource(R.drawable.ic_download_waiting);
						holder.mOfflineTv.setText(R.string.video_wait_down);
					}
					notifyDataSetChanged();
				} else if (ov == null) { // 未缓存的视频
					// 缓存收藏的视频
					OfflineVideo oVideo = new OfflineVideo(video);
					// The offline record and its topics are saved before the download starts, so
					// the rebind that follows already finds ov. With no file or download entry, an
					// existing offline entry makes the click do nothing.
					OfflineVideoDao.getInstance().save(oVideo);
					TopicDao.getInstance().saveTopics(video.wid, video.getTopics());
					DownloadHelper.getInstance().download(oVideo);
					notifyDataSetChanged();
					Analytics.getInstance().event("loc", "wid:" + video.wid, "refer:pfo", "d:" + video.duration * 1000L);
				}
			}
		});

		holder.videoMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The item menu is shared by all rows, so video and refer are set before each
				// show.
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer("pfo");
				mItemMenuPopWindow.show();
			}
		});

		holder.topicImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the first topic and logs the click; the image is visible only when the
				// video has a topic.
				TopicVideosActivity.invoke((Activity) mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "cid:" + video.getTopics().get(0).cid, "refer:pfo");
			}
		});

		// Logs the video as seen under refer pfo on every bind of its row.
		analyticsScanedWids(video, "pfo");
	}
}
