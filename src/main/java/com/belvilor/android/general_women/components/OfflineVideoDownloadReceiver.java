/*
 * Posts a notification for an offline video passed in a broadcast, reusing NotificationHelp and
 * the notification id and analytics event of the latest-video tip. It acts only on
 * VideoDownloader.ACTION_LOCAL_TO_ADD from its own package, with two preference flags on, and only
 * when the extra is an OfflineVideo.
 */
package com.belvilor.android.general_women.components;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;

import java.io.Serializable;

public class OfflineVideoDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if(VideoDownloader.ACTION_LOCAL_TO_ADD.equals(intent.getAction())){
            //其它进程拉起时，不处理
            String packageName = intent.getStringExtra("package");
            // The "package" extra must match this app. Both flags default to true, so they block
            // only once saved as false.
            if(context.getPackageName().equals(packageName)
                    && PrefsUtil.getBooleanPrefs("flag_offline_down_notice", true)
                    && PrefsUtil.getBooleanPrefs("flag_app_exit", true)){
                Serializable obj = intent.getSerializableExtra("waqu_extra_video");
                // A missing extra, or one of another type, is ignored, since instanceof is false
                // for null.
                if(obj instanceof OfflineVideo){
                    final OfflineVideo video = (OfflineVideo)obj;
                    // From Jelly Bean on, this runs on a worker thread and holds the broadcast
                    // open until the notification is posted.
                    NotificationHelp.show(this, new Runnable() {
                        @Override
                        public void run() {
                            showNotification(video, context);
                        }
                    });
                }
            }
        }
    }

    private void showNotification(Video video, Context context){
        // Unlike the tip receiver, this does not require a cached cover; a missing one leaves the
        // image view empty.
        if(video != null){
            Notification notification = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                notification = NotificationHelp.getBigViewNotification(context, video);
            }else{
                notification = NotificationHelp.getCustomNotification(context, video);
            }
            NotificationManager notificationManager = (NotificationManager) Application.getInstance().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // Because the id is shared with LatestVideoTipReceiver, this notification replaces a
            // tip still showing, and the other way round.
            notificationManager.notify(R.drawable.app_icon, notification);
            Analytics.getInstance().event("slv", "wid:" + video.wid);
        }
    }
}
