/*
 * Base for video lists with large cards. getView inflates or reuses the row, sizes the video area
 * from the video's width and height, tags the container, wrap and control views with the row's
 * list position, and then calls the subclass's setViewInfo for the rest. Items must be Video
 * objects, since getView casts each one, and the adapter's mView must be a ListView. The shared
 * analyticsScanedWids reports shown videos in batches once saveCountOf returns five or more
 * events.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.LdwEventDao;
import com.belvilor.android.framework.store.model.LdwEvent;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.popwindow.AdapterItemMenuPopupWindow;
import com.belvilor.android.general_women.ui.extendviews.VideoCtrlAttribute;
import com.belvilor.android.general_women.ui.widget.roundimage.CircularImage;

import java.util.List;

public abstract class VideoListBigModelAdapter<T> extends AbsListAdapter<T> {

	protected AdapterItemMenuPopupWindow mItemMenuPopWindow;
	
	public VideoListBigModelAdapter(Context c) {
		super(c);
		mItemMenuPopWindow = new AdapterItemMenuPopupWindow(c, this);
	}

	// Records the shown video and reports the batch once enough have been collected
	protected void analyticsScanedWids(Video video, String refer) {
		List<LdwEvent> list = LdwEventDao.getInstance().saveCountOf(new LdwEvent(video.wid, video.ctag, video.hashCode(), refer));
		
		// A batch goes out only when saveCountOf returns at least five events; each is marked sent
		// and saved before the one ldw event.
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
	public View getView(int position, View view, ViewGroup parent) {
		// The cast throws ClassCastException if the items in the list are not Video.
		final Video video = (Video) getList().get(position);
		ViewHolder holder;
		
		if(view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.list_item_video_big_model, null);
			holder.mVideoWrap = (RelativeLayout) view.findViewById(R.id.v_video_wrap);
			holder.mVideoContainer = (RelativeLayout) view.findViewById(R.id.v_video_container);
			holder.mCtrlAttr = (VideoCtrlAttribute) view.findViewById(R.id.v_ctrl_attr);
			holder.mTopicImg = (CircularImage) view.findViewById(R.id.img_topic);
			holder.mTopicTv = (TextView) view.findViewById(R.id.tv_topic);
			holder.mActionImg = (ImageView) view.findViewById(R.id.img_item_action);
			holder.mOfflineTv = (TextView) view.findViewById(R.id.tv_offline);
			holder.mOfflineImg = (ImageView) view.findViewById(R.id.img_offline);
			holder.mOfflineAniImg = (ImageView) view.findViewById(R.id.img_offline_nai);
			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}
		
		layoutVideoWrap(holder.mVideoWrap, video);
		
		// Tags use the list position including header views so the views can be found later
		int headerViewCount = ((ListView)mView).getHeaderViewsCount();
		holder.mVideoContainer.setTag("vd_container_tag" + (position + headerViewCount));
		holder.mVideoWrap.setTag("vd_wrap_tag" + (position + headerViewCount));
		holder.mCtrlAttr.setTag("vd_ctrl_attr_tag" + (position + headerViewCount));
		setViewInfo(position, holder, view, video);
		return view;
	}
	
	// videoSize is "width*height"; the height/width ratio is clamped between 0.5625 and 1
	private void layoutVideoWrap(RelativeLayout wrapView, Video video) {
		// 0.75 is the fallback when videoSize is empty or has no second part.
		float radio = 0.75f;
		if(!TextUtils.isEmpty(video.videoSize)) {
			String[] videWHPx = video.videoSize.split("\\*");
			if(videWHPx != null && videWHPx.length > 1) {
				// Height over width: 1280*720 gives 0.5625, 480*640 gives 1.33 and is clamped to
				// 1, and 1920*800 gives 0.42 and is raised to 0.5625. A width of 0 gives Infinity,
				// which clamps to 1, while 0*0 gives NaN, which passes both checks and yields a
				// height of 0. Parts that are not numbers throw NumberFormatException.
				radio = Float.parseFloat(videWHPx[1]) / Float.parseFloat(videWHPx[0]);
				if(radio > 1f) {
					radio = 1f;
				} else if (radio < 0.5625f) {
					radio = 0.5625f;
				}
			}
		}
		
		// Height is screen width times the ratio, truncated; at 1080 wide and 0.5625 that is 607
		// pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int) (ScreenUtil.WIDTH * radio));
		wrapView.setLayoutParams(params);
	}
	
	public abstract void setViewInfo(int position, VideoListBigModelAdapter<T>.ViewHolder holder, View view, Video video);
	
	class ViewHolder {
		RelativeLayout mVideoWrap;
		RelativeLayout mVideoContainer;
		VideoCtrlAttribute mCtrlAttr;
		ImageView mActionImg;
		CircularImage mTopicImg;
		TextView mTopicTv;
		TextView mOfflineTv;
		ImageView mOfflineImg;
		ImageView mOfflineAniImg;
	}
	
}
