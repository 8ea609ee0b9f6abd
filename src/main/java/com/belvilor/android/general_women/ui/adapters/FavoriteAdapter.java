/*
 * Binds favourite videos into the shared video row layout. For each row, setVideoInfo fills the
 * metadata and first topic, then looks up a DownloadVideo with the same wid through
 * DownloadVideoDao to choose the download icon and label. It also wires the download, menu and
 * topic click handlers. Tapping the download icon saves a new DownloadVideo in status 1, asks
 * DownloadHelper to download it and redraws the list, and that redraw repeats the lookup.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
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

public class FavoriteAdapter extends VideoListAdapter<FavVideo> {

	public FavoriteAdapter(Context context) {
		super(context);
	}

	@Override
	public void setVideoInfo(View view, int position, final VideoListAdapter<FavVideo>.ViewHolder holder) {
		final Video video = getList().get(position);

		ImageUtil.loadVideoImg(video, holder.videoIv);
		
		holder.titleTv.setText(Html.fromHtml(video.title));
		
		holder.watchCountTv.setText(String.valueOf(video.watchCount));
		
		// duration is widened to a long millisecond count before formatting; for example, 120
		// becomes 120000.
		holder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		
		holder.pubTimeTv.setText(DateHelper.transTimeToString(video.createTime));
		
		// Only the first topic is shown, with a like icon on the right of its name when TopicLike
		// reports it as liked.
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
		
		// Queries the DAO on every bind. A null result means the video has no download record,
		// which shows the plain download action.
		DownloadVideo dv = DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", video.wid);
		if(dv != null) {
			// A file on disk wins over the stored status. Only status 1 gets the downloading
			// label; every other status, paused or failed included, shows the download action
			// again.
			if(FileHelper.downloadVideo(video.wid)) {
				holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded,
						FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
			}else if (dv.downloadStatus == 1) {
				holder.mOfflineImg.setImageResource(R.drawable.ic_download_waiting);	
				holder.mOfflineTv.setText(R.string.video_downing);
			}else {
				holder.mOfflineImg.setImageResource(R.drawable.ic_download);
				holder.mOfflineTv.setText(R.string.action_download);
			}
		}else {
			holder.mOfflineImg.setImageResource(R.drawable.ic_download);	
			holder.mOfflineTv.setText(R.string.action_download);
		}
		
		holder.mOfflineImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Does nothing once the file exists. Otherwise a new DownloadVideo built from this
				// video is saved in status 1 through saveOrUpdate, and only then is DownloadHelper
				// asked to download it.
				if (!FileHelper.downloadVideo(video.wid)) {
					DownloadVideo dvo = new DownloadVideo(video);
					dvo.downloadStatus = 1;
					DownloadVideoDao.getInstance().saveOrUpdate(dvo);
					DownloadHelper.getInstance().download(dvo);
					// The redraw re-queries the DAO, which turns this row's label to downloading.
					notifyDataSetChanged();
				}
			}
		});
		
		holder.videoMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer("pfav");
				mItemMenuPopWindow.show();
			}
		});
		
		
		// Topic clicks read getTopics().get(0). These views are visible only when the topic list
		// is not empty, so the element exists.
		holder.topicTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity) mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:"+video.wid, "cid:"+video.getTopics().get(0).cid, "refer:pfav");
			}
		});
		
		holder.topicImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity) mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:"+video.wid, "cid:"+video.getTopics().get(0).cid, "refer:pfav");
			}
		});
		
		// Records the bound video with refer pfav through the inherited analyticsScanedWids.
		analyticsScanedWids(video, "pfav");
	}
}
