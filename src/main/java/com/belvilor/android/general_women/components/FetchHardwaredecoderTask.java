/*
 * Downloads a hardware-decoder whitelist on a background thread and stores the response body in
 * the "hardware_decoder_white_list" preference. A failed request is logged and yields null.
 */
package com.belvilor.android.general_women.components;

import android.os.AsyncTask;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;

public class FetchHardwaredecoderTask extends AsyncTask<Void, Void, String> {

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		String bodyString = null;
		try {
			// Exceptions are caught and logged, so the task returns null instead of failing on the
			// background thread.
			bodyString = ServiceManager.getNetworkService().getSync(
					"http://vendor.example/m/hwinfo/hw_acc_white_list");
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return bodyString;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A result flagged by StringUtil.isNull is not saved, leaving any earlier list in place.
		// Saving runs on the main thread.
		if (!StringUtil.isNull(result)) {
			PrefsUtil.saveStringPrefs("hardware_decoder_white_list", result);

		}
	}
}
