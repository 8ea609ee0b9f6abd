/*
 * Keeps the app's topic likes in step with the server and serves cached topic lists. Like and
 * unlike calls POST to WaquAPI.TOPIC_LIKE on an AsyncTask. Each success starts
 * refreshTopicLikeCache, which GETs the liked list from the same URL on a plain thread and mirrors
 * it into the MyTopicDao table. Recommended topics are fetched as raw JSON into preferences under
 * TOPIC_RECOM_CACHE_KEY and are parsed only when read. Read methods such as getCachedLikeTopics
 * and topicIsLiked touch only the local store, so they show the state after the last completed
 * refresh.
 */
package com.belvilor.android.general_women.components;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.WaquApplication;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.TopicContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicLike {

	/**
	 * Preference key that holds the raw recommended-topics reply; getCachedRecomTopics reads it
	 * back.
	 */
	public static final String TOPIC_RECOM_CACHE_KEY = "TOPIC_RECOM_CACHE_KEY";

	/**
	 * Sent as the action form field; doAction posts these values as decimal strings, so 1 becomes
	 * "1".
	 */
	public static final int ACTION_UNLIKE = 0;
	public static final int ACTION_LIKE = 1;
	
	/**
	 * Blocking POST of sid, cid and action that returns the reply text. It must run off the main
	 * thread, as it does inside the AsyncTasks of doLikeSync and doUnLikeSync.
	 */
	private static String doAction(final int action,String cid){
		Map<String,String> map = new HashMap<String,String>();
		map.put("sid", DeviceUtil.getMacAddress());
		map.put("cid", cid);
		map.put("action", String.valueOf(action));
		HttpRequester hr = new HttpRequester();
		hr.setParams(map);
		return ServiceManager.getNetworkService().post(WaquAPI.TOPIC_LIKE, hr);
	}

	/**
	 * Blocking GET of the liked list. sid is its only parameter, so the reply depends only on the
	 * value from DeviceUtil.getMacAddress.
	 */
	private static String getOriginalLikeTopics(){
		ParamBuilder pb = new ParamBuilder();
		pb.append("sid", DeviceUtil.getMacAddress());
		String url = WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.TOPIC_LIKE);
		System.out.println("url = " + url);
		return ServiceManager.getNetworkService().getSync(url);
	}

	private static String getOriginalRecomTopics(){
		ParamBuilder pb = new ParamBuilder();
		pb.append("sid", DeviceUtil.getMacAddress());
		//fetch 20 topics
		pb.append("size", 20);
		String url = WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.TOPIC_RECOM);
		System.out.println("url = " + url);
		return ServiceManager.getNetworkService().getSync(url);
	}

	private static boolean doLikeSync(String cid){
		String json = doAction(ACTION_LIKE, cid);
		// Success is any non-empty reply whose text contains "true" anywhere; the JSON is not
		// parsed.
		return !TextUtils.isEmpty(json) && json.contains("true");
	}

	/**
	 * The toast, the cache refresh and the ltc analytics event happen only when the server reports
	 * success; a failed request changes no local state.
	 */
	public static void doLike(final String cid,final boolean showTip){
		new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				return doLikeSync(cid);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					if(showTip){
						CommonUtil.showToast(WaquApplication.getInstance(), "喜欢成功",Toast.LENGTH_SHORT);
					}
					// Runs after the POST has completed, so the re-fetched liked list already
					// includes this topic.
					refreshTopicLikeCache();
					Analytics.getInstance().event("ltc", "tid:" + cid);
				}
			};
		}.execute();
	}

	public static void doLike(final String cid){
		doLike(cid, true);
	}

	/**
	 * Likes each topic in order, with one blocking request apiece inside a single task, then
	 * refreshes the cache once instead of once per topic. No toast or analytics event is sent.
	 */
	public static  void doLikeList(final List<Topic> list){
		if(CommonUtil.isEmpty(list)){
			return;
		}

		new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				for(int i=0;i<list.size();i++){
					doLikeSync(list.get(i).cid);
				}
				// Always true, whatever each request returned, so the refresh below runs even when
				// every like fails.
				return true;
				}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					refreshTopicLikeCache();
				}
			};
		}.execute();
	}

	/**
	 * Mirrors doLike, but posts action 0 and logs the ultc event.
	 */
	public static void doUnlike(final String cid,final boolean showTip){
		new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				return doUnLikeSync(cid);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					if(showTip){
						CommonUtil.showToast(WaquApplication.getInstance(), "取消喜欢成功",Toast.LENGTH_SHORT);
					}
					refreshTopicLikeCache();
					Analytics.getInstance().event("ultc", "tid:" + cid);
				}
			};
		}.execute();
	}

	public static void doUnlike(final String cid){
		doUnlike(cid, true);
	}

	private static boolean doUnLikeSync(String cid){
		String json = doAction(ACTION_UNLIKE, cid);
		return !TextUtils.isEmpty(json) && json.contains("true");
	}

	/**
	 * Saves or updates rows for the topics the server returns and drops the rows of topics it no
	 * longer returns, which were unliked. An empty or failed reply leaves the cache as it is.
	 */
	public static void refreshTopicLikeCache(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocking network call on this worker thread; the list, or null, comes from
				// getTopics.
				List<Topic> list = getLikeTopics();
				if(!CommonUtil.isEmpty(list)){
					List<String> cids = new ArrayList<String>();
					for(int i=0;i<list.size();i++){
						MyTopic mp = new MyTopic(list.get(i));
						MyTopicDao.getInstance().saveOrUpdate(mp);
						cids.add(mp.cid);
					}
					// The removal pass runs only after every returned topic is saved, so cids is
					// complete. Example: the server returns A and B while the table holds A and C,
					// so B is added and C is deleted.
					for(MyTopic mp : MyTopicDao.getInstance().getAll(MyTopic.class)){
						if(!cids.contains(mp.cid)){
							MyTopicDao.getInstance().delete(mp);
						}
					}
				}
			}
		}).start();
	}

	public static void refreshTopicRecomCache(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The reply text is stored as-is, without parsing, and overwrites the previous
				// cached value.
				String json = getOriginalRecomTopics();
				PrefsUtil.saveStringPrefs(TOPIC_RECOM_CACHE_KEY, json);
			}
		}).start();
	}

	public static List<Topic> getLikeTopics(){
		// Can return null when the reply is empty or has no topics; every topic it returns has
		// liked set to true.
		return getTopics(getOriginalLikeTopics(), true);
	}
	
	/**
	 * Copies only videoCount, name, lastUpdate, cid, likeCount and liked; all other Topic fields
	 * keep their defaults.
	 */
	public static Topic MyTopic2Topic(MyTopic t){
		Topic mp = new Topic();
		mp.videoCount = t.videoCount;
		mp.name = t.name;
		mp.lastUpdate = t.lastUpdate;
		mp.cid = t.cid;
		mp.likeCount = t.likeCount;
		mp.liked = t.liked;
		return mp;
	}
	
	public static List<Topic> getCachedLikeTopics(){
		MyTopicDao dao = MyTopicDao.getInstance();
		List<MyTopic> list = dao.getAll(MyTopic.class);
		List<Topic> result = new ArrayList<Topic>();
		// The null check in the loop condition turns a null table result into an empty list
		// instead of throwing.
		for(int i=0;list!=null && i<list.size();i++){
			result.add(MyTopic2Topic(list.get(i)));
		}
		return result;
	}

	public static List<Topic> getCachedRecomTopics(){
		String json = PrefsUtil.getStringPrefs(TOPIC_RECOM_CACHE_KEY, "");
		// Recommended topics are marked liked false here even when the user likes them;
		// topicIsLiked gives the real state.
		List<Topic> list = getTopics(json,false);
		if(list == null){
			list = new ArrayList<Topic>();
		}
		return list;
	}

	/**
	 * Scans the whole local table on each call. A topic liked on the server but not yet refreshed
	 * reads as not liked.
	 */
	public static boolean topicIsLiked(String cid){
		List<Topic> list = getCachedLikeTopics();
		for(int i=0;list!=null && i<list.size();i++){
			if(list.get(i).cid.equals(cid)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null, not an empty list, when nothing parses or datas is empty. Otherwise it sets
	 * liked on each topic in place and returns the parsed list itself.
	 */
	private static List<Topic> getTopics(String json,boolean liked){
		TopicContent tc = JsonUtil.fromJson(json, TopicContent.class);
		List<Topic> result = null;
		if(tc!=null && !CommonUtil.isEmpty(tc.datas)){
			for(Topic topic : tc.datas){
				topic.liked = liked;
			}
			result = tc.datas;
		}
		return result;
	}
}
