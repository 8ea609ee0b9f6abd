/*
 * Mirrors two preferences, the offline expiry and the preview mute flag, to the server and back in
 * the text form "expire:<value>|mute:<bool>". Saving and fetching each run once as an AsyncTask,
 * keyed by the device MAC address as sid. Fetching only writes the values into preferences.
 */
package com.belvilor.android.general_women.components;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;

import java.util.HashMap;
import java.util.Map;

public class SettingsSync {

	private static final String EXPIRE = "expire";
	
	private static final String MUTE = "mute";
	
	public static void saveSettingsToRemote(){
		StringBuilder sb = new StringBuilder();
		// Example: an expiry of 86400000 with mute on gives "expire:86400000|mute:true".
		sb.append(EXPIRE).append(":");
		sb.append(PrefsUtil.getLongPrefs("flag_offline_expire", 0));
		sb.append("|");
		sb.append(MUTE).append(":");
		sb.append(PrefsUtil.getBooleanPrefs("flag_pre_view_mute", true));
		// The text is sent as the form field "content" of a POST to SETTINGS_CONFIG, with sid in
		// the query string.
		new SaveTask(sb.toString()).execute();
	}
	
	public static void fetchSettingsFromRemote(){
		new FetchTask().execute();
	}
	 
	private static class FetchTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			ParamBuilder pb = new ParamBuilder();
			pb.append("sid", DeviceUtil.getMacAddress());
			String url = WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.SETTINGS_CONFIG);
			return ServiceManager.getNetworkService().getSync(url);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the main thread; a null or empty result, or one without
			// "content=", changes nothing.
			if(!TextUtils.isEmpty(result) && result.indexOf("content=") >= 0){
				String content = Uri.decode(result);
				// The cut is at a fixed offset after URL decoding, so the response must begin with
				// "content=". A result with fewer than two "|"-separated segments is ignored as a
				// whole.
				String [] seg = content.substring("content=".length()).split("\\|");
				if(seg != null && seg.length >= 2){
					for(String item : seg){
						String [] kv = item.split(":");
						if(kv != null && kv.length >= 2){
							// Unknown keys and items without a colon are skipped, and only the
							// first two colon-separated parts are read.
							if(kv[0].equals(EXPIRE)){
								PrefsUtil.saveLongPrefs("flag_offline_expire", Long.valueOf(kv[1]));
							}else if(kv[0].equals(MUTE)){
								PrefsUtil.saveBooleanPrefs("flag_pre_view_mute", Boolean.valueOf(kv[1]));
							}
						}
					}
				}
			}
		}
	}
	
	private static class SaveTask extends AsyncTask<Void, Void, Void>{
		
		String content;

		public SaveTask(String content) {
			this.content = content;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = WaquAPI.SETTINGS_CONFIG + "?sid=" + DeviceUtil.getMacAddress();
			Map<String, String> map = new HashMap<String, String>();
			map.put("content", content);
			HttpRequester requester = new HttpRequester();
			requester.setParams(map);
			ServiceManager.getNetworkService().post(url, requester);
			return null;
		}
	}
}
