/*
 * Checks for a newer app version, and migrates local data when the default database is upgraded.
 * checkBackgroundDate fetches the update JSON and passes the body to checkUpdate only on HTTP 200.
 * checkUpdate asks the update service to parse it. It then either shows a non-cancelable upgrade
 * dialog or, when called from settings, a toast saying the app is current. updateBefore only
 * registers an upgrade listener on the default database, and WaquApplication.onCreate calls it at
 * startup.
 */
package com.belvilor.android.general_women;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.support.ConnectionSource;
import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.lib.RequestListener;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.TransportDao;
import com.belvilor.android.framework.store.db.Database;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.TransportVideo;
import com.belvilor.android.framework.update.PartnerVertion;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;

import org.apache.http.HttpStatus;

import java.io.File;
import java.util.List;

/**
 * All members are static and the class holds no state of its own.
 */
public class UpdateUtil {
	
	/**
	 * Non-200 responses are dropped without any message, so nothing is shown unless a 200 body
	 * parses to a newer version, or fromSettings is true.
	 */
	public static void checkBackgroundDate(final Activity context, final boolean fromSettings) {
		ServiceManager.getNetworkService().get("https://apphost.example/m/update/general.json", new RequestListener() {

			@Override
			public void onComplete(int code, String rsp) {
				if (code == HttpStatus.SC_OK) {
					checkUpdate(context, rsp, fromSettings);
				}
			}
		});
	}

	/**
	 * A null result from checkVersionSync means there is no update; a non-null one must carry a
	 * non-null description, which is read without a check.
	 */
	public static void checkUpdate(final Activity context, String rsp, final boolean fromSettings) {
		final PartnerVertion result = ServiceManager.getUpdateService().checkVersionSync(rsp);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (result != null) {
			// setCancelable(false) stops back-button dismissal, so the user must pick one of the
			// two buttons, which is where the mustUpdate handling lives.
			builder.setCancelable(false).setTitle("升级提示");
			LinearLayout fLayout =  new LinearLayout(context);
			fLayout.setOrientation(LinearLayout.VERTICAL);
			// The text sits in a ScrollView so a long description scrolls inside the dialog.
			ScrollView sv = new ScrollView(context);
			LayoutParams layoutParamSv = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			sv.setLayoutParams(layoutParamSv);

			TextView tv = new TextView(context);
			// Turns literal backslash-n pairs into line breaks, so a description holding Fixes, a
			// backslash, n and Faster shows on two lines.
			tv.setText(result.description.replace("\\n", "\n"));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setTextColor(Color.BLACK);
			tv.setPadding(20, 20, 20, 20);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(layoutParams);

			sv.addView(tv);
			fLayout.addView(sv);
			builder.setView(fLayout);
			builder.setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Hands the update service the notification layout, view ids, icon, status
					// strings and the activity's class it needs to run the download.
					ServiceManager.getUpdateService().preDownload(context, R.layout.download_notification, R.id.down_pb,
							R.id.down_tv, R.id.down_img, R.drawable.app_icon, context.getString(R.string.update_failure),
							context.getString(R.string.update_success), context.getString(R.string.downloading), R.drawable.app_icon,
							context.getClass());
					// For a mandatory update the activity is closed right after the download
					// starts.
					if (result.mustUpdate) {
						context.finish();
					}
				}
			});
			builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Declining a mandatory update also closes the activity; when mustUpdate is
					// false, cancel only dismisses the dialog.
					if (result.mustUpdate) {
						context.finish();
					}
				}
			});
			// The response can arrive after the user has left, and a dialog window cannot be shown
			// on an activity that is finishing.
			if (!context.isFinishing()) {
				builder.create().show();
			}
		} else if (fromSettings){
			CommonUtil.showToast(context, "当前已经是最新版本", Toast.LENGTH_LONG);
		}
	}

	//版本更新前的处理
	public static void updateBefore() {
		// Only registers the listener; the migration runs later, when the database layer calls
		// onUpgrade.
		ServiceManager.getDatabaseManager().openDatabase(Config.DEFAULT_DATABASE).setOnUpgradeListener(new Database.DatabaseOnUpgradeListener() {

			public void onUpgrade(ConnectionSource connectionSource, SQLiteDatabase db) {
				// The version checks are cumulative: a database at version 1 runs this block and
				// the one below, one at 2 runs only the one below, and one at 3 or above runs
				// neither.
				if (db.getVersion() == 1) {
					String state = Environment.getExternalStorageState();
					// Without mounted external storage the method returns here, which also skips
					// the version below 3 step for this upgrade.
					if (!Environment.MEDIA_MOUNTED.equals(state)) {
						return;
					}
					File sdCardDir = Environment.getExternalStorageDirectory();
					// The old videos, real_downloads and kc cache folders under the app's external
					// data directory are copied into the offline, real downloads and KuaiChuan
					// directories FileHelper returns.
					String offlineDir = sdCardDir + "/Android/data/" + Application.getInstance().getPackageName() + "/cache/videos/";
					FileHelper.copyDir(offlineDir, FileHelper.getOfflineDir(), true);
					offlineDir = sdCardDir + "/Android/data/" + Application.getInstance().getPackageName() + "/cache/real_downloads/";
					FileHelper.copyDir(offlineDir, FileHelper.getRealDownloadsDir(), true);
					offlineDir = sdCardDir + "/Android/data/" + Application.getInstance().getPackageName() + "/cache/kc/";
					FileHelper.copyDir(offlineDir, FileHelper.getKuaiChuanDir(), true);
				}
				if (db.getVersion() < 3) {
					// Each transport record has its file copied from the KuaiChuan directory into
					// real downloads, then is saved as a DownloadVideo with status 3 and as a
					// FavVideo with favDownload 1.
					List<TransportVideo> tVideos = TransportDao.getInstance().getAllTransportVideos();
					if (!CommonUtil.isEmpty(tVideos)) {
						for (TransportVideo tv : tVideos) {
							FileHelper.copyVideoFile(FileHelper.getKuaiChuanDir(), FileHelper.getRealDownloadsDir(), tv.wid, true);
							DownloadVideo dv = new DownloadVideo(tv);
							dv.downloadStatus = 3;
							DownloadVideoDao.getInstance().save(dv);
							FavVideo fv = new FavVideo(tv);
							fv.favDownload = 1;
							FavVideoDao.getInstance().save(fv);
						}
						// The transport table is cleared only when there was at least one record
						// and the loop finished; an exception partway through leaves the table in
						// place.
						TransportDao.getInstance().deleteAll(TransportVideo.class);
					}
				}
			}
		});
	}


}
