/*
 * Fills one reused search-result row from the video at the given position. It also shows a
 * local-copy marker when FileHelper returns a non-empty directory for the video's wid.
 * setVideoInfo is the per-row hook it overrides from the small-list adapter.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.general_women.components.DateHelper;

import io.vov.vitamio.utils.StringUtils;

public class SearchAdapter extends VideoListSmallAdapter<ScanVideo> {

	public SearchAdapter(Context context) {
		super(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setVideoInfo(View convertView, int position, ViewHolder viewHolder) {
		Video video = getList().get(position);
		
		ImageUtil.loadVideoImg(video, viewHolder.videoIv);
		viewHolder.titleTv.setText(Html.fromHtml(video.title));
		viewHolder.watchCountTv.setText(String.valueOf(video.watchCount));
		// The 1000L multiplier makes the arithmetic long, so a duration of 125 becomes 125000
		// before formatting, with no int overflow.
		viewHolder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		viewHolder.pubTimeTv.setText(DateHelper.transTimeToString(video.createTime));
		// Both branches set visibility because a reused row may still carry the marker of the
		// video it showed before.
		if(!TextUtils.isEmpty(FileHelper.getVideoExistsDir(video.wid))) {
			viewHolder.videoLocal.setVisibility(View.VISIBLE);
		} else {
			viewHolder.videoLocal.setVisibility(View.GONE);
		}
		analyticsScanedWids(video, "psresult");
	}
	
}
