/*
 * Moves videos into and out of the user's download list, keeping the download, offline, zerom and
 * favorite stores and the files on disk in step. download saves a DownloadVideo and favorites the
 * video. If a zerom or offline record exists with its file on disk, it copies that file into the
 * downloads directory on a background task and drops those records. Otherwise DownloadHelper
 * fetches it, asking first when not on Wi-Fi. unDownload and localDownload broadcast
 * ACTION_LOCAL_TO_REDUCE so listeners can lower their local-video count. Each public method logs
 * an analytics event.
 */
package com.belvilor.android.general_women.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.NetworkUtil;

public class Downloader {

	/**
	 * Deletes the download record and, when FileHelper.downloadRealDownVideo is true for the wid,
	 * the file too, then broadcasts the removal. With no record, nothing on disk changes, but the
	 * "udv" event is still logged.
	 */
	public static void unDownload(Context activity, Video video, String refer){
		DownloadVideo dv = DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", video.wid);
		if (dv != null) {
			DownloadVideoDao.getInstance().delete(dv);
			if(FileHelper.downloadRealDownVideo(video.wid)){
				FileHelper.deleteVideoForDir(video.wid, FileHelper.getRealDownloadsDir());
				//发送本地或下载视频减去数量广播
				Intent intent = new Intent(VideoDownloader.ACTION_LOCAL_TO_REDUCE);
				intent.putExtra(VideoDownloader.EXTRA_VIDEO, video);
				Application.getInstance().sendBroadcast(intent);
			}
		}
		Analytics.getInstance().event("udv", "wid:" + video.wid, "refer:" + refer);
	}
	
	public static void download(final Context activity, final Video video, String refer, String channelWid){
		final DownloadVideo dv = new DownloadVideo(video);
		DownloadVideoDao.getInstance().saveOrUpdate(dv);
		// Favoriting runs before the lookups below. When an offline file exists,
		// Favoriter.favorite itself copies it and deletes the same zerom and offline records these
		// lookups read.
		Favoriter.favorite(activity, video, null, "", "", false);
		
		ZeromVideo zv = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", video.wid);
		OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);
		if ((zv != null || ov != null) && FileHelper.downloadOfflineVideo(video.wid)) {
			// Status 3 is saved before the copy starts; localDownload and Favoriter set the same
			// value when they copy an offline file.
			dv.downloadStatus = 3;
			DownloadVideoDao.getInstance().update(dv);
			// The copy runs off the main thread, and the toast text is shown from onPreExecute.
			new CopyTask(activity, video, "下载中...").execute();
			
			if(zv != null){
				ZeromVideoDao.getInstance().delete(zv);
			}
			if(ov != null){
				OfflineVideoDao.getInstance().delete(ov);
			}
		} else {
			// Wi-Fi downloads at once; any other type asks first, and choosing "later" only
			// saves an offline record.
			if (NetworkUtil.getNetType() == NetworkUtil.TYPE_WIFI) {
				DownloadHelper.getInstance().download(dv);
				CommonUtil.showToast(activity, "下载中...", Toast.LENGTH_SHORT);
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("当前处于非WiFi状态");
				// The listeners capture the final dv and video, so the choice is applied to the
				// record already saved above.
				builder.setNegativeButton("立即下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadHelper.getInstance().download(dv);
					}
				});
				builder.setPositiveButton("稍后离线下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OfflineVideo oVideo = new OfflineVideo(video);
						OfflineVideoDao.getInstance().save(oVideo);
					}
				});
				builder.show();
			}
		}
		Analytics.getInstance().event("dv", "wid:" + video.wid, "cid:" + channelWid, "refer:" + refer);
	}
	
	/**
	 * Copies the offline file into the real downloads directory on a background thread, showing
	 * msg as a toast first. doInBackground returns null and onPostExecute adds nothing, so callers
	 * get no success signal.
	 */
	private static class CopyTask extends AsyncTask<Void, Void, Boolean> {
		private Context context;
		private Video video;
		private String msg;
		
		public CopyTask(Context context, Video video, String msg) {
			this.context = context;
			this.video = video;
			this.msg = msg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			CommonUtil.showToast(context, msg, Toast.LENGTH_SHORT);
			// If the file is already in the downloads directory, cancel(true) here runs before the
			// background work is queued, so the copy never happens.
			if(FileHelper.downloadRealDownVideo(video.wid)){
				this.cancel(true);
			}
		}

		@Override
		protected void onPostExecute(Boolean bol) {
			super.onPostExecute(bol);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			FileHelper.copyVideoFile(FileHelper.getOfflineDir(), 
					FileHelper.getRealDownloadsDir(), video.wid, true);
			return null;
		}
	}
	
	/**
	 * 把已离线的视频保留到我的下载
	 */
	public static void localDownload(Context context,Video video,boolean isClean,String refer){
		if(FileHelper.downloadOfflineVideo(video.wid)){
			DownloadVideo dv = new DownloadVideo(video);
			DownloadVideoDao.getInstance().saveOrUpdate(dv);
			FavVideo favVideo = new FavVideo(video);
			// The favorite is saved directly, not through Favoriter.favorite, so no topics are
			// stored and no server sync is posted here.
			FavVideoDao.getInstance().save(favVideo);
			ZeromVideo zv = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", video.wid);
			OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);
			if (zv != null || ov != null) {
				dv.downloadStatus = 3;
				DownloadVideoDao.getInstance().update(dv);
				new CopyTask(context, video, "已保留到我的下载中").execute();
				
				if(zv != null){
					ZeromVideoDao.getInstance().delete(zv);
				}
				if(ov != null){
					OfflineVideoDao.getInstance().delete(ov);
				}
				
				if(isClean){
					//本地视频数量减1
					Intent intent = new Intent(VideoDownloader.ACTION_LOCAL_TO_REDUCE);
					intent.putExtra(VideoDownloader.EXTRA_VIDEO, video);
					Application.getInstance().sendBroadcast(intent);
				}
			}
			Analytics.getInstance().event("likv", "wid:" + video.wid, "refer:" + refer);
		}
	}
}
