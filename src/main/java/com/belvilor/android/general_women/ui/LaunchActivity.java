package com.belvilor.android.general_women.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.components.FetchHardwaredecoderTask;
import com.belvilor.android.general_women.components.NotificationHelp;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.config.Settings;
import com.belvilor.android.general_women.feedback.FeedbackTask;

/**
 * The launcher. Notifications, the web viewer and the feedback centre also come back through it.
 * It runs the start-up work and hands over to MainActivity with the extras it was given.
 */
public class LaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.sysInit(this);
		// Read by LatestVideoTipReceiver: no "latest video" tip on a day the app was opened.
		PrefsUtil.saveLongPrefs(Constants.FLAG_LATEST_LAUNCH_DATE, System.currentTimeMillis());
		new FetchHardwaredecoderTask().execute();
		FeedbackTask.getInstance().execute();

		Intent intent = new Intent(this, MainActivity.class);
		// An existing MainActivity is brought to the front with the activities above it cleared,
		// and it gets these extras as a new intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		String wid = getIntent().getStringExtra(NotificationHelp.NOTIFICATION_EXTRA);
		// The action key is copied only when a notification wid came in.
		if (wid != null) {
			intent.putExtra(NotificationHelp.NOTIFICATION_EXTRA, wid);
			intent.putExtra(NotificationHelp.NOTIFICATION_ACTION_KEY,
					getIntent().getStringExtra(NotificationHelp.NOTIFICATION_ACTION_KEY));
		}
		// CommonWebviewActivity puts the message id as a long, FeedbackCenterActivity as an int.
		Bundle extras = getIntent().getExtras();
		Object msgId = extras == null ? null : extras.get(Constants.EXTRA_POLLING_MSG);
		// Sent on as a long whatever numeric type arrived; a missing or non-numeric value adds
		// nothing.
		if (msgId instanceof Number) {
			intent.putExtra(Constants.EXTRA_POLLING_MSG, ((Number) msgId).longValue());
		}
		startActivity(intent);
		// Finished at once, so Back from MainActivity does not return here.
		finish();
	}
}
