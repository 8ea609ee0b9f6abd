/*
 * Item menu for a row in a list adapter: it shows favorite, share, delete and hate rows chosen by
 * the referring page and applies the picked action to the video and the adapter's list. Callers
 * set the video, refer and topic id before show(). show() rebuilds the rows, sets the favorite
 * label from stored favorites, and logs an analytics event with the row's list position. A row
 * click runs its action and then dismisses the window. delete and hate remove the video from the
 * adapter's list, clear stored records or files, and on the main screen restart playback of the
 * current item.
 */
package com.belvilor.android.general_women.popwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.Downloader;
import com.belvilor.android.general_women.components.Favoriter;
import com.belvilor.android.general_women.share.Sharer;
import com.belvilor.android.general_women.ui.FavoriteActivity;
import com.belvilor.android.general_women.ui.MainActivity;
import com.belvilor.android.general_women.ui.adapters.AbsListAdapter;
import com.belvilor.android.general_women.ui.extendviews.AutoPlayListView;

/**
 * 列表Item操作菜单
 */
public class AdapterItemMenuPopupWindow extends ActionPopupWindow implements View.OnClickListener{
	
	/**
	 * Page tag that picks the rows and is passed to sharing, favoriting and analytics. It defaults
	 * to empty so the equals checks never see null.
	 */
	private String mRefer = "";
	private String mTopicId = "";
	private Video mVideo;
	private AbsListAdapter mAdapter;
	
	public AdapterItemMenuPopupWindow(Context context, AbsListAdapter adapter){
		super(context);
		mAdapter = adapter;
		mTvHate.setOnClickListener(this);
		mTvShare.setOnClickListener(this);
		mTvFavorite.setOnClickListener(this);
		mTvDelete.setOnClickListener(this);
	}
	
	/**
	 * Needs mVideo set. A stored favorite with the same wid switches the row to the unfavorite
	 * label and the selected icon.
	 */
	public void setFavoriteText(){
		FavVideo favVideo = FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", mVideo.wid);
		mTvFavorite.setText(favVideo == null ? R.string.action_favorite_down : R.string.action_unfav);
		mTvFavorite.setCompoundDrawablesWithIntrinsicBounds(null , null ,
				mContext.getResources().getDrawable(favVideo == null ? R.drawable.ic_item_fav : R.drawable.ic_item_fav_sel), null);
	}
	
	public void setVideo(Video video) {
		this.mVideo = video;
	}
	
	public void setRefer(String refer) {
		this.mRefer = refer;
	}
	
	/**
	 * Starts from all four rows and removes the ones the page should not show; a refer that
	 * matches no branch keeps all four. For example, "phome" leaves favorite, share and hate,
	 * while "pdownload" leaves share and delete.
	 */
	public void setMenuItem(){
		// 重置Item
		resetMenuContainer();
		
		if (mRefer.equals("phome")) {
			mMenuItemViews.remove(mTvDelete);
		} else if (mRefer.equals("phis")) {
			mMenuItemViews.remove(mTvHate);
			
		} else if (mRefer.equals("pmytd")) {
			mMenuItemViews.remove(mTvHate);
			
		} else if (mRefer.equals("pzerom")) {
			// On this page, zero-mode entries lose "delete" but keep "hate". Other videos there
			// lose "hate".
			if (mVideo instanceof ZeromVideo) {
				mMenuItemViews.remove(mTvDelete);
			} else {
				mMenuItemViews.remove(mTvHate);
			}
		} else if (mRefer.equals("psearch") || mRefer.equals("pplays")) {
			mMenuItemViews.remove(mTvHate);
			mMenuItemViews.remove(mTvDelete);
			
		} else if (mRefer.equals("pfav")) {
			mMenuItemViews.remove(mTvHate);
			mMenuItemViews.remove(mTvDelete);
			
		} else if (mRefer.equals("pto") || mRefer.equals("ptr")) {
			mMenuItemViews.remove(mTvHate);
			mMenuItemViews.remove(mTvDelete);
			
		} else if (mRefer.equals("pdownload")) {
			mMenuItemViews.remove(mTvHate);
			mMenuItemViews.remove(mTvFavorite);
			
		} else if (mRefer.equals("pfo")) {
			mMenuItemViews.remove(mTvHate);
			
		} else if (mRefer.equals("phis")) {
			mMenuItemViews.remove(mTvHate);
		} 
		setFavoriteText();
		
	}
	
	public void setTopicId(String topicId){
		this.mTopicId = topicId;
	}
	
	@Override
	public void onClick(View view) {
		if(view == mTvFavorite){
			favorite();
		}else if(view == mTvHate){
			hate();
		}else if(view == mTvShare){
			Sharer.share((Activity) mContext, mVideo, mRefer, mTopicId);
		}else if(view == mTvDelete){
			delete();
		}
		mPopupWindow.dismiss();
	}
	
	@Override
	public void show() {
		setMenuItem();
		super.show();
		// The position is the video's index in the adapter list, or -1 if it is not there.
		Analytics.getInstance().event("limc", "wid:" + mVideo.wid, "refer:" + mRefer, "p:" + mAdapter.getList().indexOf(mVideo));
	}
	
	private void favorite(){
		FavVideo favVideo = FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", mVideo.wid);
		// Passes the current favorite record so Favoriter can tell whether to add or remove. The
		// last flag is true only on the home page.
		Favoriter.favorite(mContext, mVideo, favVideo, mRefer, mTopicId, true, mRefer.equals("phome"));
		// On the favorites screen, unfavoriting a video also removes it from the list shown.
		if(favVideo != null && mContext instanceof FavoriteActivity){
			mAdapter.getList().remove(mVideo);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	// ---不再推荐---
	private void hate() {
		// The index is read before removal so the analytics event reports where the row was.
		int position = mAdapter.getList().indexOf(mVideo);
		mAdapter.getList().remove(mVideo);
		mAdapter.notifyDataSetChanged();
		
		// When FileHelper.downloadOfflineVideo returns true, the offline file and any zero-mode or
		// offline records are removed, and a broadcast goes out only if at least one record
		// existed. Otherwise the download is deleted through DownloadHelper.
		if (FileHelper.downloadOfflineVideo(mVideo.wid)) {
			FileHelper.deleteVideoForDir(mVideo.wid, FileHelper.getOfflineDir());
			ZeromVideo zv = ZeromVideoDao.getInstance().getForEq(
					ZeromVideo.class, "wid", mVideo.wid);
			OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(
					OfflineVideo.class, "wid", mVideo.wid);
			if ((zv != null || ov != null)) {
				if (zv != null) {
					ZeromVideoDao.getInstance().delete(zv);
				}
				if (ov != null) {
					OfflineVideoDao.getInstance().delete(ov);
				}
				Intent intent = new Intent(VideoDownloader.ACTION_LOCAL_TO_REDUCE);
				intent.putExtra(VideoDownloader.EXTRA_VIDEO, mVideo);
				Application.getInstance().sendBroadcast(intent);
			}
		} else {
			DownloadHelper.getInstance().delete(mVideo);
		}
		// On the main screen the adapter's view is cast to AutoPlayListView so playback moves to
		// whichever item is now current.
		if (mContext instanceof MainActivity) {
			((AutoPlayListView) mAdapter.getAbsView()).playCurrentVideo();
		}

		Analytics.getInstance().event("liut", "wid:" + mVideo.wid, "refer:" + mRefer, "p:" + position);
	}
	
	private void delete(){
		int position = mAdapter.getList().indexOf(mVideo);
		mAdapter.getList().remove(mVideo);
		mAdapter.notifyDataSetChanged();

		// Only the first matching type is handled. Zero-mode and offline videos delete their file
		// from the offline directory, while history entries only lose their record because delDir
		// stays empty.
		String delDir = "";
		// ===== 零模和离线 =====
		if (mVideo instanceof ZeromVideo) {
			delDir = FileHelper.getOfflineDir();
			ZeromVideoDao.getInstance().delete((ZeromVideo) mVideo);
		}

		// ===== 历史播放 =====
		else if (mVideo instanceof HisVideo) {
			delDir = "";
			HisVideoDao.getInstance().delete((HisVideo) mVideo);
		}

		// ===== 下载 =====
		else if (mVideo instanceof DownloadVideo) {
			// Downloads are cancelled through Downloader, and an entry whose downloadStatus is 1
			// is also deleted through DownloadHelper. No file is removed below, since delDir stays
			// empty on this path.
			Downloader.unDownload(mContext, mVideo, mRefer);
			if (((DownloadVideo) mVideo).downloadStatus == 1) {
				DownloadHelper.getInstance().delete(mVideo);
			}
		}

		// ===== 离线 =====
		else if (mVideo instanceof OfflineVideo) {
			delDir = FileHelper.getOfflineDir();
			OfflineVideoDao.getInstance().delete((OfflineVideo) mVideo);
		}

		// 删除视频文件
		if (!TextUtils.isEmpty(delDir)) {
			// Skipped when delDir is empty, so only the zero-mode and offline paths delete a file
			// here.
			FileHelper.deleteVideoForDir(mVideo.wid, delDir);
		}
		
		if (mContext instanceof MainActivity) {
			((AutoPlayListView) mAdapter.getAbsView()).playCurrentVideo();
		}
		
		Analytics.getInstance().event("lid", "wid:" + mVideo.wid, "refer:" + mRefer, "p:" + position);
	}
}
