/*
 * Reacts to polls by fetching the feedback reply count and routing a positive count either to the
 * open feedback screen or to a system notification. doPolling starts a FetchFeedbackInfoTask with
 * this object as its listener. The task calls onFetchedInfo only for counts above zero.
 */
package com.belvilor.android.general_women.feedback;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.polling.IPolling;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.WaquApplication;
import com.belvilor.android.general_women.ui.FeedbackCenterActivity;

public class FeedbackPolling implements IPolling, FetchFeedbackInfoTask.OnFetchedFeedbackInfoListener {

	@Override
	public void onFetchedInfo(int count) {
		// Cancels a pending polling message so a queued fetch does not repeat right after this
		// result.
		WaquApplication.getInstance().mHandler.removeMessages(WaquApplication.WHAT_FEEDBACK_POLLING);
		Activity topActivity = WaquApplication.getInstance().getTopActivity();
		// This is an exact class-name match, so only a FeedbackCenterActivity on top gets the
		// broadcast; any other screen, or none, gets a notification.
		if(topActivity != null && topActivity.getClass().getName().equals(FeedbackCenterActivity.class.getName())) {
			Application.getInstance().sendBroadcast(new Intent("action_fb_center_polling"));
		} else {
			showNotification(count);
		}
	}

	@Override
	public void doPolling() {
		FetchFeedbackInfoTask task = new FetchFeedbackInfoTask();
		task.setFetchedListener(this);
		task.execute();
	}
	
	private void showNotification(int count) {
		String str = Application.getInstance().getString(R.string.app_name) + "回复了"+ count + "条新消息";
		Notification notification = new Notification(R.drawable.app_icon,str, System.currentTimeMillis());  
		notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		Intent intent = new Intent();
		// The extra marks launches that come from this notification.
		intent.putExtra("poll_push_message", 1);
		intent.setClass(Application.getInstance(), FeedbackCenterActivity.class);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras each time.
		PendingIntent pendingIntent = PendingIntent.getActivity(Application.getInstance(), 0,  
			intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(Application.getInstance(), str, 
				"点击查看", pendingIntent);
		
		NotificationManager notificationManager = (NotificationManager) Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// The id drops the first five digits of the millisecond time, leaving eight digits that
		// fit an int (at most 99,999,999). Notifications posted at different milliseconds
		// therefore get separate ids and stack.
		notificationManager.notify(Integer.parseInt(String.valueOf(System.currentTimeMillis()).substring(5)), notification);
		Analytics.getInstance().event("pma", "count:" + count);
	}
}
