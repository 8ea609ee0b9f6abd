/*
 * Row of favorite, share, download and feedback buttons acting on one Video. The favorite and
 * download icons show whether that video's wid has a stored row in the favorite and download
 * tables. Callers set the keep flag, then call setVideoDesc, which picks the orientation and
 * labels and registers the click handlers. They then call setCurVideo, which must come before any
 * click because all four branches use the current video. Each action passes a referral tag chosen
 * by the description flag, and favorite or download clicks re-read the icons and notify the
 * optional change listener.
 */
package com.belvilor.android.general_women.ui.extendviews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.Downloader;
import com.belvilor.android.general_women.components.Favoriter;
import com.belvilor.android.general_women.share.Sharer;
import com.belvilor.android.general_women.ui.FeedbackCenterActivity;

public class VideoDescActionBar extends LinearLayout implements
		android.view.View.OnClickListener {
	private TextView mFavIv;
	private TextView mShareIv;
	private TextView mDownloadIv;
	private TextView mFeedbackIv;
	private LinearLayout mContainerLl;
	private Video mCurVideo;
	/**
	 * True selects the horizontal labeled layout and the referral tag pplays; false selects the
	 * vertical layout and pplayb.
	 */
	private boolean isVideoDesc;
	private Activity mActivity;
	/**
	 * Chooses between the two download-button labels and decides whether a click downloads
	 * locally. setVideoDesc and onClick read it when they run, so it must be set before
	 * setVideoDesc to affect the label.
	 */
	private boolean mVideoHasKeep;

	private OnChangeListener mOnChangeListener;

	public interface OnChangeListener {

		public void onChange();

	}

	public VideoDescActionBar(Context context) {
		super(context);
		init(context);
	}

	public VideoDescActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The cast requires the view to be created with an Activity context. That Activity is
		// later handed to the favorite, share, download and feedback helpers.
		this.mActivity = (Activity) context;
		LayoutInflater.from(context).inflate(
				R.layout.include_video_desc_actionbar, this);
		mFavIv = (TextView) findViewById(R.id.iv_fav_download);
		mShareIv = (TextView) findViewById(R.id.iv_share);
		mDownloadIv = (TextView) findViewById(R.id.iv_real_download);
		mFeedbackIv = (TextView) findViewById(R.id.iv_feedback);
		mContainerLl = (LinearLayout) findViewById(R.id.ll_video_desc);
	}
	
	public void setVideoHasKeep(boolean keep){
		this.mVideoHasKeep = keep;
	}

	public void setVideoDesc(boolean isVideoDesc) {
		this.isVideoDesc = isVideoDesc;
		mContainerLl.setOrientation(isVideoDesc ? LinearLayout.HORIZONTAL
				: LinearLayout.VERTICAL);
		// Resets all four icons to their plain state, so calling this after setCurVideo loses the
		// stored-state icons until setCurVideo or resetCurVideo runs again.
		mFavIv.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.btn_favorite_black,0,0);
		mShareIv.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.btn_share_black,0,0);
		mDownloadIv.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.btn_download_black,0,0);
		mFeedbackIv.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.btn_feedback_black,0,0);
		// Labels are only set in the horizontal layout; in the vertical layout the buttons keep
		// whatever text the layout defines.
		if(isVideoDesc){
			mFavIv.setText("收藏");
			mShareIv.setText("分享");
			mDownloadIv.setText(this.mVideoHasKeep?"保留":"下载");
			mFeedbackIv.setText("反馈");
		}
		// Click handlers are registered only here, so the buttons do nothing until setVideoDesc
		// has been called.
		mFavIv.setOnClickListener(this);
		mShareIv.setOnClickListener(this);
		mDownloadIv.setOnClickListener(this);
		mFeedbackIv.setOnClickListener(this);
	}

	public void setCurVideo(Video v) {
		this.mCurVideo = v;
		// Each icon comes from a lookup by wid: no stored row gives the plain icon, and a stored
		// row gives the filled one. A null video throws here on the wid access.
		mFavIv.setCompoundDrawablesWithIntrinsicBounds(0,FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", mCurVideo.wid) == null ? R.drawable.btn_favorite_black : R.drawable.btn_favorited_black,0,0);
		mDownloadIv.setCompoundDrawablesWithIntrinsicBounds(0,DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", mCurVideo.wid) == null ?R.drawable.btn_download_black: R.drawable.btn_downloaded_black,0,0);
	}
	
	/**
	 * Repeats both lookups for the video already set, picking up any change to the stored rows.
	 */
	public void resetCurVideo(){
		setCurVideo(mCurVideo);
	}

	@Override
	public void onClick(View v) {
		if (v == mFavIv) {
			// The current row, possibly null, is passed along with the video. The icon is then
			// re-read so it shows whatever state Favoriter left.
			FavVideo favVideo = FavVideoDao.getInstance().getForEq(FavVideo.class,"wid", mCurVideo.wid);
			Favoriter.favorite(mActivity, mCurVideo, favVideo,
					isVideoDesc ? "pplays" : "pplayb", "", true);
			setCurVideo(mCurVideo);
			if (mOnChangeListener != null)
				mOnChangeListener.onChange();
		} else if (v == mShareIv) {
			Sharer.share(mActivity, mCurVideo, isVideoDesc ? "pplays" : "pplayb",
					"");
		} else if (v == mFeedbackIv) {
			FeedbackCenterActivity.invoke(mActivity);
			Analytics.getInstance().event("fec", "wid:" + mCurVideo.wid,
					"refer:" + (isVideoDesc ? "pplays" : "pplayb"));
		} else if (v == mDownloadIv) {
			// A stored download row only triggers a toast. Otherwise the keep flag chooses a local
			// download over the regular one, and in every case the listener fires and the icons
			// are re-read.
			if (DownloadVideoDao.getInstance().getForEq(DownloadVideo.class,
					"wid", mCurVideo.wid) != null) {
				CommonUtil.showToast(getContext(), "已下载", Toast.LENGTH_SHORT);
			}else if(mVideoHasKeep){
				Downloader.localDownload(getContext(), mCurVideo, true,
						isVideoDesc ? "pplays" : "pplayb");
			} else
				Downloader.download(mActivity, mCurVideo,
						isVideoDesc ? "pplays" : "pplayb", "");

			if (mOnChangeListener != null)
				mOnChangeListener.onChange();
			setCurVideo(mCurVideo);
		}
	}

	public void setOnChangeListener(OnChangeListener ls) {
		this.mOnChangeListener = ls;
	}

}
