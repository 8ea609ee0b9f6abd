/*
 * Base for list adapters that inflate the standard video row, cache its views in a ViewHolder and
 * hand each row to the subclass's setVideoInfo for item content. It also keeps the edit-mode
 * state: mEdit decides whether each row's selection area is shown, and mEditList collects the
 * videos picked in that mode for subclasses and callers to act on. Every instance builds its own
 * item menu popup tied to this adapter, which TransportListAdapter opens from a row's menu button.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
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
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.popwindow.AdapterItemMenuPopupWindow;
import com.belvilor.android.general_women.ui.widget.roundimage.CircularImage;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoListAdapter<T> extends AbsListAdapter<T> {
	
	/**
	 * Read on every getView, so a change shows only after a redraw, which setEditModel triggers.
	 */
	protected boolean mEdit = false;
	protected OnSelectDeleteListener mListener;
	/**
	 * Holds Video rather than T, so subclasses whose items extend Video can add them directly.
	 */
	protected List<Video> mEditList = new ArrayList<Video>();
	protected AdapterItemMenuPopupWindow mItemMenuPopWindow;
	
	public VideoListAdapter(Context context) {
		super(context);
		mItemMenuPopWindow = new AdapterItemMenuPopupWindow(context, this);
	}

	// Records the shown video and reports the batch once enough have been collected
	protected void analyticsScanedWids(Video video, String refer) {
		// Only the list returned by saveCountOf is checked; when it holds five or more, each entry
		// is marked isSend = 1 and saved before the single ldw event carries all their wid#ctag~
		// pairs.
		List<LdwEvent> list = LdwEventDao.getInstance().saveCountOf(new LdwEvent(video.wid, video.ctag, video.hashCode(), refer));
		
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
	
	public void setEditModel(boolean edit) {
		mEdit = edit;
		notifyDataSetChanged();
	}
	
	public boolean getEditModel() {
		return mEdit;
	}
	
	/**
	 * Returns the live list, so a caller's changes alter the adapter's selection without a redraw.
	 */
	public List<Video> getEditList() {
		return mEditList;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_video, null);
			holder = new ViewHolder();
			holder.titleTv = (TextView) convertView.findViewById(R.id.video_title);
			holder.videoIv = (ImageView) convertView.findViewById(R.id.video_list_thumbnail);
			holder.watchCountTv = (TextView) convertView.findViewById(R.id.tv_watch_count);
			holder.pubTimeTv = (TextView) convertView.findViewById(R.id.tv_pub_time);
			holder.durationTv = (TextView) convertView.findViewById(R.id.tv_duration);
			holder.topicTv = (TextView) convertView.findViewById(R.id.tv_topic);
			holder.videoMenu = (ImageButton) convertView.findViewById(R.id.iv_video_menu);
			holder.sourceType = (ImageView) convertView.findViewById(R.id.iv_tag);
			holder.topicImg = (CircularImage) convertView.findViewById(R.id.img_topic);
			holder.mOfflineTv = (TextView) convertView.findViewById(R.id.tv_offline);
			holder.mOfflineImg = (ImageView) convertView.findViewById(R.id.img_offline);
			holder.mOfflineAniImg = (ImageView) convertView.findViewById(R.id.img_offline_nai);
			holder.mEditModel = convertView.findViewById(R.id.v_edit_model);
			holder.mImgEdit = (ImageView) convertView.findViewById(R.id.img_edit);
			convertView.setTag(holder);
		}else
			holder = (ViewHolder) convertView.getTag();
		
		// Visibility is set on every bind because a recycled row may come from the other mode.
		if(mEdit) {
			holder.mEditModel.setVisibility(View.VISIBLE);
		} else {
			holder.mEditModel.setVisibility(View.GONE);
		}
		
		// Runs after the holder is ready, so setVideoInfo may use any holder field; it must also
		// reset any view it changes, because rows are reused.
		setVideoInfo(convertView, position, holder);
		return convertView;
	}
	
	public void setOnSelectDeleteListener(OnSelectDeleteListener listener) {
		mListener = listener;
	}
	
	public abstract void setVideoInfo(View convertView, int position, ViewHolder holder);
	
	class ViewHolder {
		public TextView titleTv;
		public ImageView videoIv;
		public TextView watchCountTv;
		public TextView pubTimeTv;
		public TextView durationTv;
		public TextView topicTv;
		public ImageButton videoMenu;
		public ImageView sourceType;
		public ImageView topicImg;
		public TextView mOfflineTv;
		public ImageView mOfflineImg;
		public ImageView mOfflineAniImg;
		public View mEditModel;
		public ImageView mImgEdit;
	}
	
	public interface OnSelectDeleteListener {
		void select();
	}
}
