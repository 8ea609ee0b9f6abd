/*
 * Schedules repeating RTC alarms that either start a service or send a broadcast inside this app,
 * through one shared instance bound to the application context. Both public methods build a
 * PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, then pass it to setRepeating, which
 * cancels any alarm for an equal PendingIntent before setting the new one, so a repeated call
 * reschedules instead of adding a second alarm.
 */
package com.belvilor.android.framework.polling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * Repeating alarms. Setting an alarm again replaces the earlier one for the same service or
 * action; broadcast alarms stay in this package and carry the "package" extra that the in-app
 * receivers check.
 */
public class AlarmSigner {

	private static AlarmSigner instance;

	private final Context context;

	private AlarmSigner(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized AlarmSigner getInstance(Context context) {
		// The cached instance is kept while the caller's application context is the same object
		// (identity comparison) and rebuilt otherwise.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new AlarmSigner(context);
		}
		return instance;
	}

	public void setAlarmTimeForService(Class<? extends Service> cls, long triggerAtMillis, long intervalMillis) {
		PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, cls),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		setRepeating(pi, triggerAtMillis, intervalMillis);
	}

	public void setAlarmTimeForBroadcast(String action, long triggerAtMillis, long intervalMillis) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra("package", context.getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		setRepeating(pi, triggerAtMillis, intervalMillis);
	}

	private void setRepeating(PendingIntent pi, long triggerAtMillis, long intervalMillis) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first drops the alarm of an equal PendingIntent (same target or action,
		// request code 0); RTC alarms do not wake a sleeping device, so a trigger during sleep
		// fires on the next wake.
		am.cancel(pi);
		am.setRepeating(AlarmManager.RTC, triggerAtMillis, intervalMillis, pi);
	}
}
