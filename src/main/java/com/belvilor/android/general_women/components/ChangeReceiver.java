/*
 * Re-runs the Settings registrations for every broadcast it receives. On a connectivity change it
 * also starts or stops the shared download queue. Downloads stop when NetworkUtil.isStabled
 * returns false. On a stable network they resume unless the app is top and a paused-download id is
 * saved.
 */
package com.belvilor.android.general_women.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.config.Settings;

public class ChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.d("---------------ChangeReceiver.action: " + action);
        // These registrations run for every action, not only connectivity changes.
        Settings.registFlushEvents(context);
        Settings.registLatestVideo(context);
        Settings.registZeromDownload(context);
        Settings.registMessagePolling(context);
        Settings.registRecordNet(context);
        // Only connectivity broadcasts reach changeNet; any other action ends after the
        // registrations above.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            changeNet(context);
        }
    }

    private void changeNet(Context context) {
        if (!NetworkUtil.isStabled(context)) {
            DownloadHelper.getInstance().stop();
        } else {
            // Downloads start in two cases: Application.isTopActivity returns false for this
            // package, or no "pause_download_wid" value is stored. A foreground app with a saved
            // pause leaves the queue idle.
            if (!Application.isTopActivity(context, context.getPackageName()) || TextUtils.isEmpty(PrefsUtil.getStringPrefs("pause_download_wid", ""))) {
                DownloadHelper.getInstance().start();
            }
        }
    }
}
