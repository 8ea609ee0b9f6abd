/*
 * Shows rows of grouped good videos, each drawn by a GoodVideosView. getView binds a TVideo to its
 * row and passes the group's videos to saveScannedWid on every bind. That keeps a comma-separated
 * preference string of each wid shown so far.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.content.GoodVideosContent;
import com.belvilor.android.general_women.ui.extendviews.GoodVideosView;

import java.util.List;

public class GoodVideoListAdapter extends AbsListAdapter<GoodVideosContent.TVideo> {

	/**
	 * Appends each wid not already present to a comma-separated pref string; a wid is matched
	 * whole, between commas.
	 */
	public void saveScannedWid(List<ScanVideo> videos) {
		// An empty list writes nothing to the preferences.
		if (!CommonUtil.isEmpty(videos)) {
			StringBuilder sb = new StringBuilder();
			// The stored string ends each wid with a comma, for example a,b,.
			sb.append(PrefsUtil.getStringPrefs("flag_scanned_good_videos", ""));
			for(ScanVideo video : videos) {
				// Adding a leading comma makes every stored wid appear as ,wid, so only whole wids
				// match. With a,b, stored, b is skipped, c is appended to give a,b,c, and a new
				// wid ab is not taken for a. The check reads sb as it grows, so repeats within one
				// list are skipped too.
				if(!("," + sb).contains("," + video.wid + ",")) {
					sb.append(video.wid).append(",");
				}
			}
			PrefsUtil.saveStringPrefs("flag_scanned_good_videos", sb.toString());
		}
	}
	
	public GoodVideoListAdapter(Context context) {
		super(context);
	}

	class ViewHolder {
		GoodVideosView goodVideosView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_good_video, null);
			viewHolder.goodVideosView = (GoodVideosView) convertView.findViewById(R.id.v_good_videos);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		GoodVideosContent.TVideo tVideo = mList.get(position);
		// Runs again each time the row is rebound, for example after scrolling. Wids already
		// stored are skipped, so rebinding does not make the string grow.
		saveScannedWid(tVideo.videos);
		viewHolder.goodVideosView.setTVideos(tVideo);
		return convertView;
	}

}
