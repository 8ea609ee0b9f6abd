/*
 * Binds each related Video to a recycled row that shows its title, thumbnail and duration, and
 * each bind also feeds an analytics counter. getView inflates a row only when none is passed in,
 * keeps its views in a ViewHolder stored as the view's tag, and reuses them on later calls. It
 * then calls analyticsScanedWids, which reports a batch of stored events once the DAO returns five
 * or more.
 */
package com.belvilor.android.general_women.player;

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
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.ui.adapters.AbsListAdapter;

import io.vov.vitamio.utils.StringUtils;

import java.util.List;

public class HorizontalRelationVideosAdapter extends AbsListAdapter<Video> {

	public HorizontalRelationVideosAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Video video = getList().get(position);
		ViewHolder holder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_horizontal_relation_video, null);
			holder = new ViewHolder();
			holder.titleTv = (TextView)convertView.findViewById(R.id.video_title);
			holder.videoIv = (ImageView)convertView.findViewById(R.id.video_list_thumbnail);
			holder.durationTv = (TextView)convertView.findViewById(R.id.tv_duration);
			holder.emtpyTv = (TextView) convertView.findViewById(R.id.tv_right_empty);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		holder.titleTv.setText(video.title);
		ImageUtil.loadVideoImg(video,holder.videoIv);
		// Video.duration is treated as seconds: multiplying by 1000L in long arithmetic gives the
		// milliseconds generateTime takes, so 95 becomes 95000.
		holder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		// The spacer view is shown only on the last row, for example position 9 of a 10-item list,
		// and is hidden on recycled rows elsewhere.
		holder.emtpyTv.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);//最后一个item显示
		// This runs on every bind, so a row scrolled back into view is counted again.
		analyticsScanedWids(video, "pplayb");
		return convertView;
	}

	protected void analyticsScanedWids(Video video, String refer) {
		List<LdwEvent> ldwEvents = LdwEventDao.getInstance().saveCountOf(new LdwEvent(video.wid, video.ctag, video.hashCode() ,refer));
		// Below five returned events nothing is marked or sent. At five or more, each event is
		// marked isSend = 1 and updated, and the payload joins them as wid#ctag~, so two events
		// give "wids:A#x~B#y~".
		if (ldwEvents.size() >= 5) {
			StringBuilder ldw = new StringBuilder();
			for (LdwEvent ldwe : ldwEvents) {
				ldwe.isSend = 1;
				LdwEventDao.getInstance().update(ldwe);
				ldw.append(ldwe.wid).append("#").append(ldwe.ctag).append("~");
			}
			Analytics.getInstance().event("ldw", "wids:" + ldw.toString(), "refer:" + refer );
		}
	}

	class ViewHolder{
		private TextView titleTv,durationTv,emtpyTv;
		private ImageView videoIv;
	}
}
