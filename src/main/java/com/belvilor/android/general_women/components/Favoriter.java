/*
 * Adds and removes favorite videos locally and keeps the server's favorite list in step. With a
 * null FavVideo, favorite first moves an existing offline file into downloads, then saves the
 * favorite and its topics. With a FavVideo, it un-downloads the video and deletes the favorite.
 * Both paths post the whole local favorite list to the server on a background task and log an
 * analytics event. favoriteVideosToDb goes the other way, fetching the server list and saving it
 * with its topics.
 */
package com.belvilor.android.general_women.components;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.FavoriteContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Favoriter {

	/**
	 * Same as the full form with clean passed as false.
	 */
	public static void favorite(Context context, Video video, FavVideo fv, String refer, String channelWid, boolean showTip) {
		favorite(context, video, fv, refer, channelWid, showTip, false);
	}

	/**
	 * fv picks the branch: null adds the favorite, and a non-null record removes that record.
	 */
	public static void favorite(Context activity, Video video, FavVideo fv,
			String refer, String channelWid, boolean showTip, boolean clean) {
		if (fv == null) {
			ZeromVideo zv = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class,
					"wid", video.wid);
			OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(
					OfflineVideo.class, "wid", video.wid);
			// A zerom or offline record with its file on disk is promoted into downloads with
			// status 3 and a local copy, and both records are deleted, as in
			// Downloader.localDownload.
			if ((zv != null || ov != null)
					&& FileHelper.downloadOfflineVideo(video.wid)) {
				DownloadVideo dv = new DownloadVideo(video);
				dv.downloadStatus = 3;
				DownloadVideoDao.getInstance().saveOrUpdate(dv);
				new CopyTask(video).execute();

				if (zv != null) {
					ZeromVideoDao.getInstance().delete(zv);
				}
				if (ov != null) {
					OfflineVideoDao.getInstance().delete(ov);
				}
			}

			FavVideo favVideo = new FavVideo(video);
			FavVideoDao.getInstance().save(favVideo);
			TopicDao.getInstance().saveTopics(video.wid, video.getTopics());
			if (showTip) {
				CommonUtil.showToast(activity, "收藏成功", Toast.LENGTH_LONG);
			}
			// The sync posts the full list, not just this change, so it runs after the save or
			// delete to include it.
			favoriteVideoAction();
			Analytics.getInstance().event("fav", "wid:" + video.wid,
					"cid:" + channelWid, "favf:" + favVideo.favDownload,
					"refer:" + refer);
		} else {
			// Removing a favorite also deletes its download record and file through
			// Downloader.unDownload.
			Downloader.unDownload(activity, video, refer);
			FavVideoDao.getInstance().delete(fv);
			favoriteVideoAction();
			if (showTip) {
				CommonUtil.showToast(activity, "取消收藏", Toast.LENGTH_SHORT);
			}
			Analytics.getInstance().event("ufav", "wid:" + video.wid,
					"cid:" + channelWid, "refer:" + refer);
		}
	}
	
	public static void favoriteVideoAction() {
		new VideoFavoriteAction().execute();
	}
	
	public static void favoriteVideosToDb(){
		new FavoriteVideoList().execute();
	}
	
	private static class VideoFavoriteAction extends AsyncTask<Void, Void, Integer>{
		private final static int FAV_ADD = 1;
		@Override
		protected Integer doInBackground(Void... voids) {
			// Builds "wid:1:updateTime" entries joined by commas; two favorites give
			// "a:1:100,b:1:200". Every entry carries FAV_ADD, since the list holds only current
			// favorites. With none stored, "list" is an empty string.
			StringBuilder postSb = new StringBuilder();
			List<FavVideo> videos = FavVideoDao.getInstance().getAll(FavVideo.class);
			FavVideo v = null;
			for (int i = 0; videos != null && i < videos.size(); i++) {
				v = videos.get(i);
				postSb.append(v.wid).append(":").append(FAV_ADD).append(":")
						.append(v.updateTime);
				if (i < videos.size() - 1) {
					postSb.append(",");
				}
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("sid", DeviceUtil.getMacAddress());
			params.put("list", postSb.toString());
			HttpRequester requester = new HttpRequester();
			requester.setParams(params);
			// The synchronous post returns its result here, but onPostExecute does nothing with
			// it.
			return ServiceManager.getNetworkService().postSync(
					WaquAPI.VIDEO_FAVORITE, requester);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
		}
	}
	
	/**
	 * Fetches the server's favorites for this device's sid on a background thread and stores them
	 * locally on the main thread.
	 */
	private static class FavoriteVideoList extends AsyncTask<Void, Video, String>{
		@Override
		protected String doInBackground(Void... params) {
			ParamBuilder pb = new ParamBuilder();
			pb.append("sid", DeviceUtil.getMacAddress());
			return ServiceManager.getNetworkService().getSync(
					WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.VIDEO_FAVORITE));
		}
		
		@Override
		protected void onPostExecute(String bodyString) {
			FavoriteContent content = JsonUtil.fromJson(bodyString, FavoriteContent.class);
			// Saves only a non-empty parsed list. No local favorite is removed here, so entries
			// missing from the server list stay.
			if(content != null && content.datas != null && content.datas.size() > 0){
				FavVideoDao.getInstance().save(content.datas);
				for (FavVideo video : content.datas) {
					TopicDao.getInstance().saveTopics(video.wid, video.getTopics());
				}
			}
		}
		
	}
	
	/**
	 * The same offline-to-downloads copy as Downloader's CopyTask, without a toast. It is skipped
	 * when FileHelper.downloadRealDownVideo already reports the file.
	 */
	private static class CopyTask extends AsyncTask<Void, Void, Boolean> {
		private Video video;

		public CopyTask(Video video) {
			this.video = video;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (FileHelper.downloadRealDownVideo(video.wid)) {
				this.cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			FileHelper.copyVideoFile(FileHelper.getOfflineDir(),
					FileHelper.getRealDownloadsDir(), video.wid, true);
			return null;
		}

	}
}
