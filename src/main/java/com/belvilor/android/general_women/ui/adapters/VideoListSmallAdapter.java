/*
 * Base for compact video lists: getView inflates the small row layout only for new views, caches
 * its six views in a ViewHolder kept in the view's tag, and leaves all content to the subclass's
 * setVideoInfo. Subclasses can call analyticsScanedWids from there to record each shown video for
 * batched ldw reporting.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.LdwEventDao;
import com.belvilor.android.framework.store.model.LdwEvent;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.general_women.R;

import java.util.List;

public abstract class VideoListSmallAdapter<T> extends AbsListAdapter<T> {

	public VideoListSmallAdapter(Context context) {
		super(context);
	}
	
	// Records the shown video and reports the batch once enough have been collected
	protected void analyticsScanedWids(Video video, String refer) {
		List<LdwEvent> list = LdwEventDao.getInstance().saveCountOf(new LdwEvent(video.wid, video.ctag, video.hashCode(), refer));
		
		// Below five returned events nothing happens; at five or more, each one is flagged isSend
		// = 1, updated, and joined as wid#ctag~ into one event tagged with refer.
		if (list.size() >= 5) {
			StringBuilder sb = new StringBuilder();
			for (LdwEvent e : list) {
				e.isSend = 1;
				LdwEventDao.getInstance().update(e);
				sb.append(e.wid).append("#").append(e.ctag).append("~");
			}
			Analytics.getInstance().event("ldw", "wids:" + sb.toString(), "refer:" + refer);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_video_small_model, null);
			holder = new ViewHolder();
			holder.titleTv = (TextView) convertView.findViewById(R.id.video_title);
			holder.videoIv = (ImageView) convertView.findViewById(R.id.video_list_thumbnail);
			holder.watchCountTv = (TextView) convertView.findViewById(R.id.tv_watch_count);
			holder.pubTimeTv = (TextView) convertView.findViewById(R.id.tv_pub_time);
			holder.durationTv = (TextView) convertView.findViewById(R.id.tv_duration);
			holder.videoLocal = (ImageView) convertView.findViewById(R.id.img_local);
			convertView.setTag(holder);
		}else
			holder = (ViewHolder) convertView.getTag();
		
		// Called for both fresh and recycled rows, so setVideoInfo must set every view it uses,
		// including videoLocal, to avoid showing a previous item's state.
		setVideoInfo(convertView, position, holder);
		return convertView;
	}
	
	class ViewHolder {
		public TextView titleTv;
		public ImageView videoIv;
		public TextView watchCountTv;
		public TextView pubTimeTv;
		public TextView durationTv;
		public ImageView videoLocal;
	}
	
	public abstract void setVideoInfo(View convertView, int position, ViewHolder holder);
}
