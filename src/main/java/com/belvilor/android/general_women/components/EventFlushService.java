/*
 * Short-lived service that sends queued analytics events when the device is connected, then stops
 * itself after each start command. Client info is created on demand, so the first flush in a fresh
 * process still has it.
 */
package com.belvilor.android.general_women.components;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.general_women.AnalyticsInfo;

public class EventFlushService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.d("--------EventFlushService.onCreate");
	}
	
	private void flushEvnet(){
		// Analytics needs client info before flushing. It is built from this service once and
		// reused while set.
		if (Analytics.getInstance().getClientInfo() == null) {
			Analytics.getInstance().setClientInfo(new AnalyticsInfo(this));
		}
		Analytics.getInstance().flush();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(NetworkUtil.isConnected(this)){
			flushEvnet();
		}
		// Stops after every start, connected or not, so each start request leads to at most one
		// flush attempt.
		stopService();
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void stopService(){
		stopSelf();
	}
	
}
