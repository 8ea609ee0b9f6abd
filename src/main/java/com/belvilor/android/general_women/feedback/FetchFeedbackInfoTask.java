/*
 * Asks the feedback server for the number of new replies, and also requests preset data when none
 * has been stored today. onPreExecute builds the query parameters and decides on the preset
 * request, and doInBackground performs the GET. onPostExecute stores any preset payload and passes
 * a positive count to the listener set through setFetchedListener.
 */
package com.belvilor.android.general_women.feedback;

import android.os.AsyncTask;

import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.utils.DateUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.general_women.WaquApplication;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取反馈消息
 */
public class FetchFeedbackInfoTask extends AsyncTask<Void, Void, String> {
	private String mCurrentDay;
	private ParamBuilder mParams;
	private OnFetchedFeedbackInfoListener listener;
	
	public void setFetchedListener(OnFetchedFeedbackInfoListener l) {
		listener = l;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mParams = new ParamBuilder();
		mParams.append("appName", Config.PACKAGE_ID);
		mParams.append("sid", DeviceUtil.getMacAddress());
		mParams.append("appVersion", WaquApplication.getInstance().getVersionName());

		// mCurrentDay is kept so that onPostExecute saves the same day value that was compared
		// here.
		mCurrentDay = DateUtil.getYearConcatDay();
		String synchTime = PrefsUtil.getStringPrefs("fb_info_synch_time", "");
		// Presets are requested when no sync day is stored, or when the stored one is numerically
		// lower than today's value.
		if(StringUtil.isNull(synchTime) || (Integer.parseInt(synchTime) < Integer.parseInt(mCurrentDay))) {
			mParams.append("fetchPreset", "1");
		}
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String result = null;
		try {
			result = ServiceManager.getNetworkService().getSync(WaquAPI.parseGetUrl(mParams.getParamList(), 
					"http://feedback.app.example/fetch_new_count.json"));
		} catch (Exception e) {
			// Any failure is logged and leaves the result null.
			LogUtil.e(e);
		}
		return result;
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
		if(!StringUtil.isNull(s)) {
			// The raw response is cached and the day recorded only when the response carries
			// preset data, so a reply without it leaves presets requested again next time.
			if(s.contains("appPreset") || s.contains("videoPreset")) {
				PrefsUtil.saveStringPrefs("flag_fetch_feedback_info", s);
				PrefsUtil.saveStringPrefs("fb_info_synch_time", mCurrentDay);
			}
			try {
				JSONObject json = new JSONObject(s);
				// optInt gives 0 for a missing count, which skips the listener.
				int count = json.optInt("count");
				if(count > 0 && listener != null) {
					listener.onFetchedInfo(count);
				}
			} catch (JSONException e) {
				LogUtil.e(e);
			}
		}
	}
	
	public interface OnFetchedFeedbackInfoListener{
		public void onFetchedInfo(int count);
	}
}
