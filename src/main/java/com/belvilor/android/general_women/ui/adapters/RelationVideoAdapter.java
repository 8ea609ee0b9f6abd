/*
 * Fills small rows of the related-videos list from each Video, marks those with a local copy, and
 * logs each bound video as seen under refer pplays.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.general_women.components.DateHelper;

import io.vov.vitamio.utils.StringUtils;

public class RelationVideoAdapter extends VideoListSmallAdapter<Video>{

	public RelationVideoAdapter(Context context) {
		super(context);
	}


	@Override
	public void setVideoInfo(View convertView, int position, ViewHolder holder) {
		final Video video = getList().get(position);
		ImageUtil.loadVideoImg(video, holder.videoIv);

		holder.titleTv.setText(Html.fromHtml(video.title));
		holder.watchCountTv.setText(String.valueOf(video.watchCount));
		// duration is scaled by 1000 before generateTime; e.g. 90 becomes 90000.
		holder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		holder.pubTimeTv.setText(DateHelper.transTimeToString(video.createTime));
		
		// A non-empty directory from getVideoExistsDir marks a local copy; both branches set
		// visibility because rows are recycled.
		if(!TextUtils.isEmpty(FileHelper.getVideoExistsDir(video.wid))){
			holder.videoLocal.setVisibility(View.VISIBLE);
		}else{
			holder.videoLocal.setVisibility(View.GONE);
		}
		
		analyticsScanedWids(video, "pplays");
	}
}
