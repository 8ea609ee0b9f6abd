/*
 * Uploads every stored Feedback row to the feedback endpoint in the background and removes each
 * row the server accepts. execute starts a new PostFeedback task, which loads the rows first and
 * then posts them one by one. If any post succeeded, it schedules the next feedback poll through
 * the application handler. Rows whose post does not return 200 stay in the database and are sent
 * again on the next execute.
 */
package com.belvilor.android.general_women.feedback;

import android.os.AsyncTask;
import android.os.Build;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.general_women.WaquApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 反馈提交异步类
 */
public class FeedbackTask {
	/**
	 * 单例对象持有者
	 */
	private static class FeedbackTaskHolder {
		private static FeedbackTask instance = new FeedbackTask();
	}
	/**
	 * 构造函数
	 */
	private FeedbackTask() {
	}
	public static FeedbackTask getInstance() {
		return FeedbackTaskHolder.instance;
	}
	
	public void execute() {
		new PostFeedback().execute();
	}

	private class PostFeedback extends AsyncTask<Void, Void, Boolean> {
		
		private List<Feedback> feedbackList;
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the list is fixed when the upload
			// loop starts.
			feedbackList = FeedbackDao.getInstance().getAll(Feedback.class);
		}
		
		private HttpRequester getHttpRequester(Feedback fb) {
			HttpRequester requester = new HttpRequester();
			Map<String, String> pb = new HashMap<String, String>();
			pb.put("info", fb.info);
			pb.put("pageSource", "ppm");
			// Optional fields are added only when StringUtil.isNull does not flag them, which
			// keeps absent values out of the request.
			if(!StringUtil.isNull(fb.sessId)) {
				pb.put("sessId", String.valueOf(fb.sessId));
			}
			if(!StringUtil.isNull(fb.messageId)) {
				pb.put("messageId", String.valueOf(fb.messageId));
			}
			if(!StringUtil.isNull(fb.contact)) {
				pb.put("contact", fb.contact);
			}
			if(!StringUtil.isNull(fb.preInfoIds)) {
				pb.put("preInfoIds", fb.preInfoIds);
			}
			// The video wid decides for all three video fields; title and url are sent as stored,
			// even if they are empty.
			if(!StringUtil.isNull(fb.videoWid)) {
				pb.put("wid", fb.videoWid);
				pb.put("videoTitle", fb.videoTitle);
				pb.put("videoUrl", fb.videoUrl);
			}
			pb.put("platform", "and");
			pb.put("appName", Config.PACKAGE_ID);
			pb.put("version", Application.getInstance().getVersionName());
			pb.put("mobileInfo", Build.BRAND + "_" + Build.MODEL);
			pb.put("sysInfo", Build.VERSION.RELEASE);
			pb.put("net", NetworkUtil.getNetMode());
			pb.put("sid", DeviceUtil.getMacAddress());
			requester.setParams(pb);
			return requester;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean hasOk = false;
			for(Feedback feedback : feedbackList) {
				int result = ServiceManager.getNetworkService().postSync("http://feedback.app.example/send.json", getHttpRequester(feedback));
				// Only HTTP status 200 counts as sent; for example, a 500 keeps the row for a
				// later attempt.
				if(result == 200) {
					FeedbackDao.getInstance().delete(feedback);
					hasOk = true;
				}
			}
			return hasOk;
		}
		@Override
		protected void onPostExecute(Boolean anySent) {
			// If at least one item was sent, the polling message is posted a minute later, which
			// FeedbackPolling cancels when a reply arrives.
			if(anySent) {
				WaquApplication.getInstance().mHandler.sendEmptyMessageDelayed(WaquApplication.WHAT_FEEDBACK_POLLING, 60 * 1000);
			}
		}
	}
}
