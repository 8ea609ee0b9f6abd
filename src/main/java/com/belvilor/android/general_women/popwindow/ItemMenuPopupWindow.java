/*
 * Menu for a single video that offers offline saving, favorite and share. resetMenuContainer is
 * overridden so the rows are offline, favorite and share only; delete and hate are never added.
 * show() refreshes the offline and favorite labels from stored records before showing, then logs
 * an analytics event. A row click runs its action and then dismisses the window.
 */
package com.belvilor.android.general_women.popwindow;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.Favoriter;
import com.belvilor.android.general_women.share.Sharer;

/**
 * 操作菜单
 */
public class ItemMenuPopupWindow extends ActionPopupWindow implements View.OnClickListener{
	
	private String mRefer = "";
	private Video mVideo;
	/**
	 * Created in resetMenuContainer, which the base constructor calls. Because this field has no
	 * initializer, the value set there survives once the subclass constructor runs.
	 */
	private TextView mOffline;
	
	public ItemMenuPopupWindow(Context context){
		super(context);
		mTvShare.setOnClickListener(this);
		mTvFavorite.setOnClickListener(this);
	}
	
	@Override
	protected void resetMenuContainer() {
		// A new offline row is built on each reset, and its listener is attached here because the
		// constructor only wires favorite and share.
		mOffline = createMenuView(R.string.action_offline, R.drawable.ic_item_offlined);
		mOffline.setOnClickListener(this);
		mMenuItemViews.clear();
		mMenuItemViews.add(mOffline);
		mMenuItemViews.add(mTvFavorite);
		mMenuItemViews.add(mTvShare);
		
		mMenuContainer.removeAllViews();
		for(View v : mMenuItemViews){
			v.setVisibility(View.GONE);
			mMenuContainer.addView(v);
		}
	}
	
	@Override
	public void show() {
		// mVideo must be set first, since both labels look up records by its wid.
		setOfflineText();
		setFavoriteText();
		super.show();
		Analytics.getInstance().event("limc", "wid:" + mVideo.wid, "refer:" + mRefer);
	}
	
	public void setFavoriteText(){
		FavVideo favVideo = FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", mVideo.wid);
		mTvFavorite.setText(favVideo == null ? R.string.action_favorite_down : R.string.action_unfav);
		mTvFavorite.setCompoundDrawablesWithIntrinsicBounds(null , null ,
				mContext.getResources().getDrawable(favVideo == null ? R.drawable.ic_item_fav : R.drawable.ic_item_fav_sel), null);
	}
	
	public void setOfflineText(){
		OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", mVideo.wid);
		// Any existing offline record switches the row to the completed text and icon, whatever
		// its download status.
		mOffline.setText(ov == null ? R.string.action_offline : R.string.video_offline_complete);
		mOffline.setCompoundDrawablesWithIntrinsicBounds(null , null ,
				mContext.getResources().getDrawable(ov == null ? R.drawable.ic_item_offlined : R.drawable.ic_item_offiline), null);
	}
	
	public void setVideo(Video video) {
		this.mVideo = video;
	}
	
	public void setRefer(String refer) {
		this.mRefer = refer;
	}
	
	@Override
	public void onClick(View view) {
		if(view == mTvFavorite){
			favorite();
		}else if(view == mTvShare){
			Sharer.share((Activity) mContext, mVideo, mRefer, "");
		}else if(view == mOffline){
			offlineVideo();
		}
		mPopupWindow.dismiss();
	}
	
	private void favorite(){
		FavVideo favVideo = FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", mVideo.wid);
		// An empty topic id is passed here, as with sharing.
		Favoriter.favorite(mContext, mVideo, favVideo, mRefer, "", true);
	}
	
	/**
	 * If the file check succeeds, the user only sees a done toast. Otherwise a missing record is
	 * saved with its topics and queued for download. A record with status 0 or 1 shows an
	 * in-progress toast, status 3 shows done, and any other status shows nothing.
	 */
	private void offlineVideo(){
		if(FileHelper.downloadOfflineVideo(mVideo.wid)){
			CommonUtil.showToast(mContext, "已完成离线", Toast.LENGTH_SHORT);
		}else{
			OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", mVideo.wid);
			if(ov == null){
				OfflineVideo oVideo = new OfflineVideo(mVideo);
				OfflineVideoDao.getInstance().save(oVideo);
				TopicDao.getInstance().saveTopics(mVideo.wid, mVideo.getTopics());
				DownloadHelper.getInstance().download(oVideo);
				CommonUtil.showToast(mContext, "已加入离线", Toast.LENGTH_SHORT);
			}else if(ov.downloadStatus == 0
					|| ov.downloadStatus == 1){
				CommonUtil.showToast(mContext, "离线中...", Toast.LENGTH_SHORT);
			}else if(ov.downloadStatus == 3){
				CommonUtil.showToast(mContext, "已完成离线", Toast.LENGTH_SHORT);
			}
		}
	}
}
