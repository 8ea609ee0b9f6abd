/*
 * Sends the app's own installed APK over Bluetooth. On creation it checks the adapter: with none
 * it shows a not-supported toast, and when Bluetooth is off it asks the system to turn it on.
 * Tapping the button builds an ACTION_SEND intent carrying the APK file and looks for the first
 * handler whose package name contains "bluetooth". It starts that handler directly, then logs an
 * analytics event.
 */
package com.belvilor.android.general_women.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.general_women.R;

import java.io.File;
import java.util.List;

/**
 * 蓝牙传输
 */
public class BlutoothShareActivity extends BaseActivity implements View.OnClickListener {

	private Button mBluetoothBtn;
	
	public static void invoke(Context context) {
		Intent intent = new Intent(context, BlutoothShareActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate so the base class finds the title bar; the next
		// lines use mTitleBar without a null check.
		setContentView(R.layout.layer_blutooth_share);
		super.onCreate(savedInstanceState);
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(R.string.app_send_apk);
		mBluetoothBtn = (Button) findViewById(R.id.btn_bluetooth_share);
		mBluetoothBtn.setOnClickListener(this);
		checkBlutoothStatus();
	}

	public void checkBlutoothStatus() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			Toast.makeText(this, R.string.blutooth_not_support, Toast.LENGTH_SHORT).show();
		} else if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The system enable dialog reports back to onActivityResult with request code 0.
			startActivityForResult(enableIntent, 0);
		}
	}

	private void bluetoothInvite() {
		try {
				PackageManager packageManager = getPackageManager();
	            PackageInfo appInfo = packageManager.getPackageInfo(getPackageName(), 0);
	            // sourceDir is the path of the installed APK file, which is shared as a file Uri.
	            String apkPath = appInfo.applicationInfo.sourceDir;
	            Intent shareIntent = new Intent();
	            shareIntent.setAction(Intent.ACTION_SEND);
	            // A wildcard type lets any share target match the query.
	            shareIntent.setType("*/*");
	            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(apkPath)));
	            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(shareIntent,PackageManager.MATCH_DEFAULT_ONLY);
	            ResolveInfo bluetoothResolveInfo = null;
	            ApplicationInfo applicationInfo = null;
	            for (ResolveInfo resolveInfo : resolveInfos) {
					// The match is a substring test on the package name; the first match wins and
					// the loop stops.
					if (resolveInfo.activityInfo.packageName.contains("bluetooth")) {
						bluetoothResolveInfo = resolveInfo;
						applicationInfo = getPackageManager().getApplicationInfo(resolveInfo.activityInfo.packageName,PackageManager.GET_META_DATA);
						break;
					}
				}
	            // When no handler matched, nothing is started and the tap has no visible effect
	            // apart from the analytics event.
	            if (applicationInfo != null && bluetoothResolveInfo != null) {
	            	shareIntent.setClassName(bluetoothResolveInfo.activityInfo.packageName,bluetoothResolveInfo.activityInfo.name);
	            	startActivityForResult(shareIntent, 10002);
	            } 
         } catch (Exception ex) {
             // Any failure, such as a failed package lookup, is only printed to the log.
             ex.printStackTrace();
         }
	}


	@Override
	public void onClick(View v) {
		if(v == mBluetoothBtn) {
			bluetoothInvite();
			Analytics.getInstance().event("bsc");
		}
	}
}
