/*
 * Shows the download list. setVideoInfo binds each DownloadVideo row's metadata, first topic,
 * download status icon and text, selection mark and click handlers. The constructor registers a
 * DownloadHandler with the VideoDownloader singleton. That handler writes progress text into the
 * one row last bound in status 1, and redraws the whole list on message codes 2 and 3. Tapping a
 * row's status icon moves the video between downloading (1), paused (2) and failed (4), saving the
 * new status through DownloadVideoDao before a redraw. mEditList holds the rows picked in edit
 * mode; selectAll and unSelectAll reset it.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.DateHelper;
import com.belvilor.android.general_women.components.TopicLike;
import com.belvilor.android.general_women.ui.TopicVideosActivity;

import io.vov.vitamio.utils.StringUtils;

public class DownloadVideoListAdapter extends VideoListAdapter<DownloadVideo> {

	/**
	 * One handler serves the whole adapter and tracks a single row. Every bind of a status-1 row
	 * overwrites its view, position and video.
	 */
	private DownloadHandler mDownloadHandler = new DownloadHandler();
	
	public DownloadVideoListAdapter(Context context) {
		super(context);
		VideoDownloader.getInstance().setHandler(mDownloadHandler);
	}
	
	/**
	 * Created with no Looper argument, so it handles messages on the thread that built the
	 * adapter. msg.what 0 starts timing, 1 is progress with arg1 downloaded and arg2 total, and 2
	 * and 3 ask for a full redraw.
	 */
	public class DownloadHandler extends Handler {
		private TextView mDownloadView;
		
		private int mPosition;
		
		private Video mVideo;
		
		private long mStartTime;
		
		/**
		 * The TextView belongs to a reusable row, so the position is kept to check that the row is
		 * still on screen before writing to it.
		 */
		public void setDownloadView(int position, TextView tv, Video video) {
			mPosition = position;
			mDownloadView = tv;
			mVideo = video;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Progress arriving before any downloading row was bound is dropped; a list refresh (2
			// or 3) needs no row.
			if(mDownloadView == null && msg.what < 2) {
				return;
			}
			
			int fPosition = mView.getFirstVisiblePosition();
			int lPosition = mView.getLastVisiblePosition();
			// Skips progress when the tracked row is scrolled off screen, since its TextView may
			// now be recycled for another item.
			if(msg.what < 2 && (mPosition < fPosition || mPosition > lPosition)) {
				return;
			}
			
			switch (msg.what) {
			case 0:
				// Resets the timer, so speed is measured from this download's start.
				mStartTime = System.currentTimeMillis();
				break;
			case 1:
				// Progress for any video other than the tracked one is ignored; msg.obj is cast to
				// Video and compared by wid.
				if(((Video)msg.obj).wid.equals(mVideo.wid)) {
					// If no start message was seen, timing begins at the first progress message.
					// Elapsed time is then 0, so that first reading shows downloadSize itself as
					// the speed.
					if(mStartTime == 0) {
						mStartTime = System.currentTimeMillis();
					}
					
					int downloadSize = msg.arg1;
					int fileSize = msg.arg2;
					// Elapsed whole seconds. Integer division truncates, so anything under one
					// second gives 0, which the speed line replaces with 1.
					long downloadTime = (System.currentTimeMillis() - mStartTime) / 1000;
					StringBuilder sb = new StringBuilder();
					// Both sizes are multiplied by 1000 before formatting. For example, arg1 500
					// and arg2 2000 are formatted as 500000 and 2000000.
					sb.append(FileHelper.formatFileSize(downloadSize * 1000)).append("/").append(
							FileHelper.formatFileSize(fileSize * 1000));
					// Speed is downloadSize per elapsed second. For example, downloadSize 3000
					// after 10 seconds shows 300kb/s.
					sb.append(" ").append(downloadSize / (downloadTime == 0 ? 1 : downloadTime)).append("kb/s");
					mDownloadView.setText(sb.toString());
				}
				break;
			case 2:
			case 3:
				// The redraw rebinds every visible row, which also re-points mDownloadHandler at
				// whichever row is now in status 1.
				notifyDataSetChanged();
			default:
				break;
			}
		}
	}
	
	//全选/全不选
	public void selectAll() {
		// Copies every item of the current list into the selection, then redraws so each row shows
		// the selected mark.
		mEditList.clear();
		mEditList.addAll(getList());
		notifyDataSetChanged();
	}

	public void unSelectAll() {
		mEditList.clear();
		notifyDataSetChanged();
	}

	@Override
	public void setVideoInfo(final View view, int position, final VideoListAdapter<DownloadVideo>.ViewHolder holder) {
		// Rows are read from getList(), so position must lie within the current list.
		final DownloadVideo video = getList().get(position);
		ImageUtil.loadVideoImg(video, holder.videoIv);
		
		holder.titleTv.setText(Html.fromHtml(video.title));
		
		holder.watchCountTv.setText(String.valueOf(video.watchCount));
		
		// duration is widened to a long millisecond count before formatting; for example, 90
		// becomes 90000.
		holder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		
		holder.pubTimeTv.setText(DateHelper.transTimeToString(video.createTime));
		
		// Only the first topic is shown. Its name gets a like icon on its right side when
		// TopicLike reports the topic as liked.
		if (CommonUtil.isEmpty(video.getTopics())) {
			holder.topicTv.setVisibility(View.GONE);
			holder.topicImg.setVisibility(View.GONE);
		} else {
			holder.topicTv.setVisibility(View.VISIBLE);
			holder.topicImg.setVisibility(View.VISIBLE);
			Topic topic = video.getTopics().get(0);

			holder.topicTv.setText(topic.name);
			ImageUtil.loadImage(String.format("http://kss.ksyun.com/com.belvilor.img/topic/%s.jpg", topic.cid), holder.topicImg);
			boolean topicLiked = TopicLike.topicIsLiked(topic.cid);
			holder.topicTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, topicLiked ? R.drawable.ic_like_tag : 0, 0);
		}

		boolean anim = false;
		if(video != null) {
			// A file on disk takes priority over downloadStatus, so a downloaded video shows its
			// size whatever its stored status.
			if(FileHelper.downloadVideo(video.wid)) {
				holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded,
						FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
			}else {
				// Status 1 shows downloading, registers this row with the handler and turns on the
				// spinning image. Status 2 shows paused and status 4 shows failed. Any other value
				// shows waiting.
				if (video.downloadStatus == 1) {
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_pause);
					holder.mOfflineTv.setText(R.string.video_downing);
					anim = true;
					mDownloadHandler.setDownloadView(position, holder.mOfflineTv, video);
				}else if (video.downloadStatus == 2) {
					holder.mOfflineImg.setImageResource(R.drawable.ic_download);
					holder.mOfflineTv.setText(R.string.video_download_pause);
				} else if(video.downloadStatus == 4){
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_resume);
					holder.mOfflineTv.setText(R.string.video_download_failed);
				}else {
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_waiting);	
					holder.mOfflineTv.setText(R.string.video_wait_down);
				}
			}
		}
		// The animation is set or cleared on every bind because the holder's views are reused
		// across rows.
		if(anim){
			//下载中动画效果
			Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_animation);
			operatingAnim.setInterpolator(new LinearInterpolator());
			holder.mOfflineAniImg.setImageResource(R.drawable.ic_downloading);
			holder.mOfflineAniImg.setVisibility(View.VISIBLE);
			holder.mOfflineAniImg.setAnimation(operatingAnim);
		}else{
			holder.mOfflineAniImg.setAnimation(null);
			holder.mOfflineAniImg.setVisibility(View.GONE);
		}

		holder.videoMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer("pdownload");
				mItemMenuPopWindow.show();
			}
		});
		
		// A tap on status 1 pauses the video and saves status 2. A tap on 2 resumes it and saves
		// 1. A tap on 4 saves status 0 (waiting) before asking for the download. Any other status
		// only triggers the redraw.
		holder.mOfflineImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (video.downloadStatus == 1) {
					DownloadHelper.getInstance().pause(video);
					video.downloadStatus = 2;
					DownloadVideoDao.getInstance().update(video);
					holder.mOfflineImg.setImageResource(R.drawable.ic_download);	
					holder.mOfflineTv.setText(R.string.video_download_pause);
				}else if(video.downloadStatus == 2){
					DownloadHelper.getInstance().download(video);
					video.downloadStatus = 1;
					DownloadVideoDao.getInstance().update(video);
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_pause);
					holder.mOfflineTv.setText(R.string.video_downing);
				}else if(video.downloadStatus == 4){
					video.downloadStatus = 0;
					DownloadVideoDao.getInstance().update(video);
					DownloadHelper.getInstance().download(video);
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_waiting);	
					holder.mOfflineTv.setText(R.string.video_wait_down);
				}
				// The redraw rebinds every row, so the spinning image and handler tracking follow
				// the new status.
				notifyDataSetChanged();
			}
		});
		
		// Selection is checked with contains, so DownloadVideo equality decides whether a row
		// shows as selected.
		if (mEditList.contains(video)) {
			holder.mImgEdit.setImageResource(R.drawable.ic_selected);
		} else {
			holder.mImgEdit.setImageResource(R.drawable.ic_unselected);
		}

		// Flips only this row's icon instead of redrawing the list, then calls mListener.select
		// when a listener is set.
		holder.mEditModel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mEditList.contains(video)) {
					holder.mImgEdit.setImageResource(R.drawable.ic_unselected);
					mEditList.remove(video);
				} else {
					holder.mImgEdit.setImageResource(R.drawable.ic_selected);
					mEditList.add(video);
				}
				if (mListener != null)
					mListener.select();
			}
		});
		
		// Both topic views open the first topic and log a litc event with refer pdownload. They
		// are visible only when the video has topics, so get(0) has an element.
		holder.topicTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity) mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:"+video.wid, "cid:"+video.getTopics().get(0).cid, "refer:pdownload");
			}
		});
		
		holder.topicImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity) mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:"+video.wid, "cid:"+video.getTopics().get(0).cid, "refer:pdownload");
			}
		});
		
		// Records the bound video with refer pdownload through the inherited analyticsScanedWids.
		analyticsScanedWids(video, "pdownload");
	}
}
