package com.belvilor.android.framework.polling;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belvilor.android.framework.utils.LogUtil;

/**
 * Runs the app's polling jobs on the "waqu_ra_action" alarm. The jobs are the IPolling classes
 * named, comma-separated, in this receiver's manifest meta-data "pollings"; each does its network
 * work in its own background task.
 */
public class PollingReceiver extends BroadcastReceiver {

	public static final String ACTION_POLLING = "waqu_ra_action";

	@Override
	public void onReceive(Context context, Intent intent) {
		//其它进程拉起时，不处理
		if (!context.getPackageName().equals(intent.getStringExtra("package"))) {
			return;
		}
		String pollings;
		try {
			// A receiver declared without meta-data has null metaData; the exception is logged and
			// nothing runs.
			pollings = context.getPackageManager().getReceiverInfo(new ComponentName(context, getClass()),
					PackageManager.GET_META_DATA).metaData.getString("pollings");
		} catch (Exception e) {
			LogUtil.e(e);
			return;
		}
		// Names are trimmed, so spaces after commas are allowed. Each class needs a public
		// no-argument constructor; a failing one is logged and the rest still run.
		for (String name : pollings.split(",")) {
			try {
				((IPolling) Class.forName(name.trim()).newInstance()).doPolling();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}
}
