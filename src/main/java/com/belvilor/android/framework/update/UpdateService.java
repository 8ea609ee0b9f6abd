/*
 * Two-step update flow sharing the volatile latest field: checkVersionSync parses an already
 * fetched manifest and, if its versionCode is above the installed one, stores it; preDownload
 * later uses that stored release, downloading the APK on a new thread while updating one
 * notification, then launching the system installer. Calling preDownload before any check has
 * found a newer release does nothing.
 */
package com.belvilor.android.framework.update;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.net.NetworkService;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Checks the update manifest (see PartnerVertion for its shape) and downloads and installs the
 * newer APK that the last check found.
 */
public class UpdateService {

	private static final int NOTIFICATION_ID = 0x7e57;

	private static final String APK_TYPE = "application/vnd.android.package-archive";

	/**
	 * Written only when a newer release is found; a later check that finds nothing newer leaves
	 * the earlier value in place.
	 */
	private volatile PartnerVertion latest;

	/**
	 * Parses the manifest body without network I/O; the newer release, or null when the installed
	 * versionCode is not lower or the body is not a manifest.
	 */
	public PartnerVertion checkVersionSync(String rsp) {
		if (StringUtil.isNull(rsp)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(rsp);
			PartnerVertion pv = new PartnerVertion();
			// versionCode and url are required, since getInt and getString throw JSONException,
			// caught below; the other keys fall back to an empty string or false.
			pv.versionCode = json.getInt("versionCode");
			pv.versionName = json.optString("versionName");
			pv.url = json.getString("url");
			pv.description = json.optString("description");
			pv.mustUpdate = json.optBoolean("mustUpdate");
			// E.g. manifest 42 against installed 41 is an update, while 41 or lower returns null.
			// If the installed code can't be read it counts as 0, so any positive versionCode is
			// newer.
			if (pv.versionCode <= installedVersionCode()) {
				return null;
			}
			latest = pv;
			return pv;
		} catch (JSONException e) {
			LogUtil.e(e);
			return null;
		}
	}

	private static int installedVersionCode() {
		Context ctx = com.belvilor.android.framework.Application.getInstance();
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			LogUtil.e(e);
			return 0;
		}
	}

	/**
	 * Downloads the APK of the last checked release in the background, showing the progress in a
	 * notification built from the given layout, then starts the installer. Returns at once.
	 */
	public void preDownload(Activity ctx, final int layoutRes, final int progressBarId, final int textViewId,
			final int imageViewId, final int iconRes, final String failText, final String successText,
			final String downloadingText, final int smallIconRes, Class<? extends Activity> target) {
		// Read once into a local so the thread keeps using one release even if a later check
		// replaces latest meanwhile.
		final PartnerVertion pv = latest;
		if (pv == null) {
			return;
		}
		final Context app = ctx.getApplicationContext();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping the notification opens target; the same PendingIntent serves every progress
		// update.
		final PendingIntent contentIntent = PendingIntent.getActivity(app, 0, new Intent(app, target),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		new Thread("update-download") {
			@Override
			public void run() {
				// Every run writes to the same update.apk under FileHelper's root directory.
				File apk = new File(FileHelper.getRootDirectory(app), "update.apk");
				boolean ok = ServiceManager.getNetworkService().download(pv.url, apk,
						new NetworkService.DownloadProgress() {
							public void onProgress(int percent) {
								// Called by the download for each reported percent; ongoing keeps
								// the notification from being swiped away while the download runs.
								show(percent, downloadingText + percent + "%", true);
							}
						});
				if (ok) {
					show(100, successText, false);
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), APK_TYPE);
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application
					// context rather than from an Activity.
					app.startActivity(install);
				} else {
					show(0, failText, false);
				}
			}

			private void show(int percent, String text, boolean ongoing) {
				RemoteViews views = new RemoteViews(app.getPackageName(), layoutRes);
				views.setImageViewResource(imageViewId, iconRes);
				views.setProgressBar(progressBarId, 100, percent, false);
				views.setTextViewText(textViewId, text);
				Notification n = new NotificationCompat.Builder(app).setSmallIcon(smallIconRes)
						.setContent(views).setOngoing(ongoing).setAutoCancel(!ongoing)
						.setContentIntent(contentIntent).build();
				// One fixed id, so each call replaces the same notification instead of adding
				// another; the final success or failure state is not ongoing and clears itself
				// when tapped.
				nm.notify(NOTIFICATION_ID, n);
			}
		}.start();
	}
}
