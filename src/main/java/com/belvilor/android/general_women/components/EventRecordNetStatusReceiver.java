/*
 * Keeps a per-day log of network mode by hour in one preference string and uploads it when an
 * hour-23 entry exists. Entries look like "day|,h:mode,h:mode;day|...". A new day segment opens
 * after a segment whose last entry has hour 23. A non-connectivity broadcast appends an entry and,
 * at hour 23, schedules an upload after 1 to 1000 seconds. A connectivity broadcast tries the
 * upload at once, letting a missed hour-23 upload go out once the network returns. A successful
 * upload deletes the stored log.
 */
package com.belvilor.android.general_women.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.lib.RequestListener;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.utils.DateUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

/**
 * 每天23:00-23:59发送一次数据
 */
public class EventRecordNetStatusReceiver extends BroadcastReceiver {

	public static final String ACTION_RECORD_NET = "waqu_action_record_net";

	private Context mContext;

	private String url = "http://stat.vendor.example/m/up_ns";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Record broadcasts whose "package" extra names another app are dropped, so they add no
		// entry.
		if (ACTION_RECORD_NET.equals(intent.getAction())) {
			String packageName = intent.getStringExtra("package");
			if (!context.getPackageName().equals(packageName)) {
				return;
			}
		}
		// Kept for sendMsg, which may run later from the handler rather than inside onReceive.
		mContext = context;
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			sendMsg();
		} else {
			addNetworkStatus();
		}
	}

	private void addNetworkStatus() {
		String networkStatus = PrefsUtil.getStringPrefs("oneday_network_status", "");
		if(StringUtil.isNull(networkStatus)){
			networkStatus = DateUtil.getYearConcatDay()+"|";
		}else{
			// Checks the last entry of the last day segment. Example: a log ending in ",23:m" gets
			// ";" plus today's date and "|" appended before the new entry. An empty log instead
			// starts with today's date and "|".
			String[] dayArray = networkStatus.split(";");
			String[] netArray = dayArray[dayArray.length - 1].split(",");
			if(netArray[netArray.length - 1].startsWith("23:")){
				networkStatus+=";"+DateUtil.getYearConcatDay()+"|";
			}
		}

		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Hour 0 gets no leading comma when it starts a new day segment, so "day|,0:..." never
		// appears; appended to an open segment it is separated like any other hour.
		if (hour != 0 || !networkStatus.endsWith("|")) {
			networkStatus += ",";
		}
		networkStatus += String.valueOf(hour).concat(":").concat(NetworkUtil.getNetMode());

		PrefsUtil.saveStringPrefs("oneday_network_status", networkStatus);

		// Only an hour-23 entry schedules an upload. The delay is (1..1000) × 1000 ms, which
		// spreads requests over up to 1000 seconds.
		if (hour == 23) {
			// 如果网络丢失，则在收到网络变动广播后发送
			mHandler.sendEmptyMessageDelayed(1000,
					(new Random().nextInt(1000) + 1) * 1000);
		}
	}

	/**
	 * Any message it receives calls sendMsg; the what value is not inspected.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sendMsg();

		}
	};

	private void sendMsg() {
		if (NetworkUtil.isConnected(mContext)) {
			String networkStatus = PrefsUtil.getStringPrefs("oneday_network_status", "");
			// Uploads only a log containing an hour-23 entry, preceded by a comma as
			// addNetworkStatus always writes it, so a day is held back until its evening entry
			// exists.
			if(!TextUtils.isEmpty(networkStatus) && networkStatus.contains(",23:")){
				LogUtil.d("---------sendMsg "+networkStatus);
				HashMap<String, String> params = new HashMap<String, String>(2);
				params.put("sid", DeviceUtil.getMacAddress());
				params.put("s", networkStatus);
				HttpRequester requester = new HttpRequester();
				requester.setParams(params);
				ServiceManager.getNetworkService().post(url, 
						new RequestListener() {

							@Override
							public void onComplete(int status, String bodyString) {
								// The log is cleared only on status 200 with "success" in the
								// body. Otherwise it is kept, later entries keep appending, and
								// the next attempt sends it all.
								if(status == 200 && bodyString.contains("success")){
									PrefsUtil.delete("oneday_network_status");
								}
							}
				}, requester);
			}
		}
	}
}
