/*
 * Fetches a ZeromVideo list from a server, stores it, and then starts downloads. checkServiceState
 * stops the service when the network is not stable or VideoExpireder disallows downloading, and it
 * downloads already pending videos instead of fetching. A request is posted only when nothing is
 * pending. The response replaces the local set, deleting videos the server no longer lists, and
 * then the downloadable list is downloaded and the service stops.
 */
package com.belvilor.android.framework.download.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.annotations.Expose;
import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.VideoExpireder;
import com.belvilor.android.framework.lib.RequestListener;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZeromLoadQueueService extends Service {
	  
	  /**
	   * Gson target for the response body; only its datas list is read.
	   */
	  class ZeromVideosContent {
	  	@Expose
	  	public ArrayList<ZeromVideo> datas;
	  }
	  
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (checkServiceState()) {
			startLoadDownloadQueue();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private String getTdUrl() {
		StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append("https://video.example/v2.1");
        pathBuilder.append("/m/and/v/");
        pathBuilder.append(Config.CLIENT_TAG);
        pathBuilder.append("/td.json");
        return pathBuilder.toString();
	}
	
	private void startLoadDownloadQueue() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("size", "50");
		// list holds the local wid:scaned pairs, or an empty string when there are none.
		param.put("list", generalList());
		param.put("sid", DeviceUtil.getMacAddress());
		// One timestamp feeds both ts and the hashed string along with the package name and client
		// tag, so the two must come from the same value.
		String ts = String.valueOf(System.currentTimeMillis());
		param.put("ts", ts);
		param.put("hash", Config.generalPbKey(Application.getInstance().getPackageName() + Config.CLIENT_TAG + ts));
		HttpRequester requester = new HttpRequester();
		requester.setParams(param);
		ServiceManager.getNetworkService().post(getTdUrl(), new RequestListener() {

			@Override
			public void onComplete(int errorCode, String content) {
				// A non-200 code or an empty body stops the service without touching stored data.
				if (errorCode != 200 || StringUtil.isNull(content)) {
					stopService();
					return ;
				}
				ZeromVideosContent zvc = JsonUtil.fromJson(content, ZeromVideosContent.class);
				if (zvc == null || CommonUtil.isEmpty(zvc.datas)) {
					stopService();
				} else {
					handleZeromVideos(zvc.datas);
					// The downloadable list is read back from the DAO after saving, so it covers
					// kept old records as well as the new ones.
					DownloadHelper.getInstance().download(ZeromVideoDao.getInstance().getDownloadableList());
					stopService();
				}
			}
		}, requester);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Returns true only when a fetch should follow; every false path has already called
	 * stopService.
	 */
	private synchronized boolean checkServiceState() {
		if (! NetworkUtil.isStabled(this) || ! VideoExpireder.getInstance().downloadable()) {
			stopService();
		} else {
			List<ZeromVideo> vList = ZeromVideoDao.getInstance().getDownloadableList();
			if (! CommonUtil.isEmpty(vList)) {
				DownloadHelper.getInstance().download(vList);
				stopService();
			} else {
				return true;
			}
		}
		return false;
	}
	
	private void stopService() {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private String generalList() {
		List<ZeromVideo> list = ZeromVideoDao.getInstance().generalSyncList();
		if (CommonUtil.isEmpty(list)) {
			return "";
		}
		// The first pair seeds the builder so no leading comma appears. For example, a with scaned
		// 1 and b with scaned -1 give a:1,b:-1.
		StringBuilder sb = new StringBuilder(list.get(0).wid + ":" + list.get(0).scaned);
		int len = list.size();
		for (int i = 1; i < len; i++) {
			sb.append(",").append(list.get(i).wid).append(":").append(list.get(i).scaned);
		}
		return sb.toString();
	}
	
	private void handleZeromVideos(ArrayList<ZeromVideo> newVideos) {
		//保存视频对应专题
		for(ZeromVideo zeromVideo : newVideos) {
			// Topics are saved for every received video before the list is merged.
			TopicDao.getInstance().saveTopics(zeromVideo.wid, zeromVideo.getTopics());
		}

		List<ZeromVideo> oldVideos = ZeromVideoDao.getInstance().getAll(ZeromVideo.class);
		// With no stored videos the list is saved as is. Otherwise, stored videos whose wid is
		// absent from the new list are deleted through VideoExpireder, and the full new list is
		// saved or updated. Duplicate wids keep only the last entry in newMap.
		if (CommonUtil.isEmpty(oldVideos)) {
			ZeromVideoDao.getInstance().save(newVideos);
		} else {
			Map<String, ZeromVideo> newMap = new HashMap<String, ZeromVideo>(newVideos.size());
			for (ZeromVideo zv : newVideos) {
				newMap.put(zv.wid, zv);
			}
			for (ZeromVideo zv : oldVideos) {
				if (newMap.get(zv.wid) == null) {
					VideoExpireder.getInstance().delete(zv);
				}
			}
			ZeromVideoDao.getInstance().saveOrUpdate(newVideos);
		}
	}
}
