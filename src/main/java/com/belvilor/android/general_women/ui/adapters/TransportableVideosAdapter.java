/*
 * Binds each video that can be sent to a row with thumbnail, title, watch count, duration and
 * publish time, plus a send button that opens TransportSendActivity under refer pstd and logs a
 * tcc event. Every bind also passes the video to analyticsScanedWids, which stores an LdwEvent.
 * Once the list returned by the DAO holds five or more events, it marks them sent and reports
 * their wid and ctag pairs in one ldw event.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.LdwEventDao;
import com.belvilor.android.framework.store.model.LdwEvent;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.DateHelper;
import com.belvilor.android.general_women.ui.TransportSendActivity;

import io.vov.vitamio.utils.StringUtils;

import java.util.List;

public class TransportableVideosAdapter extends AbsListAdapter<Video> {

	public TransportableVideosAdapter(Context c) {
		super(c);
	}
	
	// Records the shown video and reports the batch once enough have been collected
	protected void analyticsScanedWids(Video video, String refer) {
		// The check runs on whatever list saveCountOf returns; with fewer than five entries
		// nothing is marked or reported.
		List<LdwEvent> list = LdwEventDao.getInstance().saveCountOf(new LdwEvent(video.wid, video.ctag, video.hashCode(), refer));
		
		if (list.size() >= 5) {
			StringBuilder sb = new StringBuilder();
			for (LdwEvent e : list) {
				e.isSend = 1;
				LdwEventDao.getInstance().update(e);
				// Each event adds wid#ctag~, so events (7, a) and (9, b) build 7#a~9#b~.
				sb.append(e.wid).append("#").append(e.ctag).append("~");
			}
			Analytics.getInstance().event("ldw", "wids:" + sb.toString(), "refer:" + refer);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		ViewHolder holder = null;
		if(convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_transport_change_video, null);
			holder = new ViewHolder();
			holder.titleTv = (TextView) convertView.findViewById(R.id.video_title);
			holder.videoIv = (ImageView) convertView.findViewById(R.id.video_list_thumbnail);
			holder.watchCountTv = (TextView) convertView.findViewById(R.id.tv_watch_count);
			holder.pubTimeTv=(TextView)convertView.findViewById(R.id.tv_pub_time);
			holder.durationTv = (TextView) convertView.findViewById(R.id.tv_duration);
			holder.sendBtn=(ImageButton)convertView.findViewById(R.id.btn_transport);
			convertView.setTag(holder);
		}else
			holder = (ViewHolder) convertView.getTag();

		final Video video = getList().get(position);
		ImageUtil.loadVideoImg(video, holder.videoIv);
		holder.titleTv.setText(Html.fromHtml(video.title));
		holder.watchCountTv.setText(String.valueOf(video.watchCount));
		// Duration is multiplied as a long, as a count of seconds, so 90 becomes 90000 without int
		// overflow.
		holder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		holder.pubTimeTv.setText(DateHelper.transTimeToString(video.createTime));
		holder.sendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The item is read by position when the button is clicked, while the tcc event
				// uses the video captured at bind time.
				TransportSendActivity.invoke(mContext, getList().get(position), "pstd");
				Analytics.getInstance().event("tcc", "wid:" + video.wid, "p:"+position);
			}
		});
		// getView runs again whenever a row scrolls back into view, so the same video can be
		// recorded more than once.
		analyticsScanedWids(video, "pstd");
		return convertView;
	}

	class ViewHolder {
		public TextView titleTv;
		public ImageView videoIv;
		public ImageButton sendBtn;
		public TextView watchCountTv;
		public TextView pubTimeTv;
		public TextView durationTv;
	}
}
