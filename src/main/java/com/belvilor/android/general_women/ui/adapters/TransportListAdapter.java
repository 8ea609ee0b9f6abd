/*
 * Shows each downloaded video in a row with a downloaded icon and its size on disk, and lets the
 * user tick rows into the mEditList inherited from VideoListAdapter. selectAll and unSelectAll
 * replace the whole selection and redraw every row, while a tap on a row flips one entry and
 * updates only that row's icon.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;

import com.belvilor.android.framework.store.model.TransportVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.general_women.R;

import io.vov.vitamio.utils.StringUtils;

/**
 * Adapter for videos already on the device, with selection for batch actions.
 */
public class TransportListAdapter extends VideoListAdapter<TransportVideo> {

	public TransportListAdapter(Context context) {
		super(context);
	}

	public void selectAll() {
		// Clearing first keeps each video in the list once, even if some were already ticked.
		mEditList.clear();
		mEditList.addAll(getList());
		notifyDataSetChanged();
	}

	public void unSelectAll() {
		mEditList.clear();
		notifyDataSetChanged();
	}

	@Override
	public void setVideoInfo(View convertView, int position, final ViewHolder holder) {
		final Video video = getList().get(position);
		
		ImageUtil.loadVideoImg(video, holder.videoIv);
		holder.titleTv.setText(Html.fromHtml(video.title));
		holder.watchCountTv.setText(String.valueOf(video.watchCount));
		holder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
		holder.mOfflineAniImg.setVisibility(View.GONE);
		holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded, FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
		
		// A recycled row keeps the previous item's icon, so both branches set it explicitly.
		if(mEditList.contains(video)) {
			holder.mImgEdit.setImageResource(R.drawable.ic_selected);
		} else {
			holder.mImgEdit.setImageResource(R.drawable.ic_unselected);
		}
		holder.videoMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer("pmytd");
				mItemMenuPopWindow.show();
			}});
		holder.mEditModel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Membership and icon change together without notifyDataSetChanged, so other rows
				// are not rebound.
				if(mEditList.contains(video)) {
					holder.mImgEdit.setImageResource(R.drawable.ic_unselected);
					mEditList.remove(video);
				}else {
					holder.mImgEdit.setImageResource(R.drawable.ic_selected);
					mEditList.add(video);
				}
			}
		});
		
		analyticsScanedWids(video, "pmytd");
	}

}
