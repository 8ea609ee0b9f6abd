/*
 * Shows one feedback session's message thread and lets the user reply. onCreate reads the session
 * from the intent, wires the list adapter and the load-status view, and starts LoadSessionTask,
 * which fetches messages off the main thread and fills the adapter; the view's error retry runs a
 * fresh task. A send posts the reply with app and device details; if the post fails, the reply is
 * saved through FeedbackDao, and if it succeeds, a polling message is scheduled. In both cases the
 * reply is appended locally. isSending blocks a second send while one is in flight.
 */
package com.belvilor.android.general_women.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.lib.RequestListener;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.WaquApplication;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.FbMessageContent;
import com.belvilor.android.general_women.feedback.FbMessage;
import com.belvilor.android.general_women.feedback.FbMessageSession;
import com.belvilor.android.general_women.feedback.Feedback;
import com.belvilor.android.general_women.feedback.FeedbackDao;
import com.belvilor.android.general_women.ui.adapters.FbReplyListAdapter;
import com.belvilor.android.general_women.ui.extendviews.LoadStatusView;

import java.util.HashMap;
import java.util.Map;

/**
 * 一条反馈的会话详情与回复。
 * Messages: GET user_msg.json?sid&appName&sessId → FbMessageContent.
 */
public class FeedbackSessionActivity extends BaseActivity implements View.OnClickListener, LoadStatusView.OnLoadErrorListener {

	/**
	 * Comes from the "session" extra that invoke puts in; its sessId and messageId feed both the
	 * load and the reply.
	 */
	private FbMessageSession mMessageSession;

	private ListView mListView;
	private FbReplyListAdapter mAdapter;
	private LoadStatusView mLoadStatusView;
	private EditText mReplyEt;
	private View mSendBtn;

	/**
	 * Set when a post starts and cleared in onComplete; while it is true, onClick ignores the send
	 * button.
	 */
	private boolean isSending;

	public static void invoke(Context context, FbMessageSession session) {
		Intent intent = new Intent(context, FeedbackSessionActivity.class);
		// The session travels as a Serializable extra and is read back in onCreate with
		// getSerializableExtra.
		intent.putExtra("session", session);
		context.startActivity(intent);
	}

	public FbMessageSession getMessageSession() {
		return mMessageSession;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layer_feedback_session);
		super.onCreate(savedInstanceState);
		mMessageSession = (FbMessageSession) getIntent().getSerializableExtra("session");
		// The title bar is configured only when it exists.
		if (mTitleBar != null) {
			mTitleBar.setNaviViewHide();
			mTitleBar.mTitleContent.setText(R.string.app_feedback);
		}
		mListView = (ListView) findViewById(R.id.lv_fb_reply_list);
		mLoadStatusView = (LoadStatusView) findViewById(R.id.lsv_load_session);
		mReplyEt = (EditText) findViewById(R.id.et_fb_reply_content);
		mSendBtn = findViewById(R.id.btn_fb_send);
		// The adapter reads the session type back through this activity, so it gets this as context.
		mAdapter = new FbReplyListAdapter(this, mMessageSession);
		mListView.setAdapter(mAdapter);
		mLoadStatusView.setLoadErrorListener(this);
		mSendBtn.setOnClickListener(this);
		new LoadSessionTask().execute();
	}

	@Override
	public void onError() {
		// Starts a new task instead of reusing one, since an AsyncTask instance can execute only
		// once.
		new LoadSessionTask().execute();
	}

	private final class LoadSessionTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			mLoadStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
		}

		@Override
		protected String doInBackground(Void... params) {
			ParamBuilder pb = new ParamBuilder();
			pb.append("sid", DeviceUtil.getMacAddress());
			pb.append("appName", Config.PACKAGE_ID);
			pb.append("sessId", mMessageSession.sessId);
			// getSync returns the response body; onPostExecute treats a null result as a network
			// error.
			return ServiceManager.getNetworkService().getSync(WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.FEEDBACK_SESSION));
		}

		@Override
		protected void onPostExecute(String json) {
			// The loading state is cleared first; the branch below may replace it with the empty
			// or net-error state.
			mLoadStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
			FbMessageContent content = JsonUtil.fromJson(json, FbMessageContent.class);
			if (content == null || CommonUtil.isEmpty(content.datas)) {
				// Rows already shown stay; otherwise empty when online, a net error when not.
				if (mAdapter.getCount() == 0) {
					// Example: "{}" while online gives STATUS_EMPTY; a null json gives
					// STATUS_NET_ERROR even when online.
					mLoadStatusView.setStatus(json != null && NetworkUtil.isConnected(mContext)
							? LoadStatusView.Status.STATUS_EMPTY : LoadStatusView.Status.STATUS_NET_ERROR);
				}
				return;
			}
			// The fetched list replaces the adapter's rows, and the selection moves to the last
			// row.
			mAdapter.setList(content.datas);
			mAdapter.notifyDataSetChanged();
			mListView.setSelection(mAdapter.getCount() - 1);
		}
	}

	@Override
	public void onClick(View v) {
		// Taps are dropped while a previous reply is still posting.
		if (v == mSendBtn && !isSending) {
			sendReply();
		}
	}

	/**
	 * Posts the reply to the session; a reply the server does not take is queued for FeedbackTask.
	 * Either way it is shown at the end of the conversation.
	 */
	private void sendReply() {
		// Trimming comes first, so a whitespace-only reply is rejected and the limit counts
		// trimmed characters: 501 shakes the field, 500 is sent.
		final String info = mReplyEt.getEditableText().toString().trim();
		if (StringUtil.isNull(info)) {
			return;
		}
		if (info.length() > 500) {
			mReplyEt.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			CommonUtil.showToast(this, "内容过长", Toast.LENGTH_SHORT);
			return;
		}
		// Set only after validation passes, so a rejected reply never locks the send button.
		isSending = true;
		CommonUtil.showToast(this, "发送中...", Toast.LENGTH_SHORT);
		final String sessId = mMessageSession.sessId;
		// The same string form of messageId goes into the form and into any queued Feedback.
		final String messageId = String.valueOf(mMessageSession.messageId);
		Map<String, String> params = new HashMap<String, String>();
		params.put("info", info);
		params.put("pageSource", "pfbs");
		// sessId is sent only when it is not blank, but the queued Feedback keeps it as it is.
		if (!StringUtil.isNull(sessId)) {
			params.put("sessId", sessId);
		}
		params.put("messageId", messageId);
		//平台信息
		params.put("platform", "and");
		params.put("appName", Config.PACKAGE_ID);
		params.put("version", Application.getInstance().getVersionName());
		params.put("mobileInfo", Build.BRAND + "_" + Build.MODEL);
		params.put("sysInfo", Build.VERSION.RELEASE);
		// getNetMode never returns null, so the net field is always none, wifi, 2g, 3g or 4g.
		params.put("net", NetworkUtil.getNetMode());
		params.put("sid", DeviceUtil.getMacAddress());

		HttpRequester r = new HttpRequester();
		r.setParams(params);

		// The analytics event fires before the post, whatever the outcome.
		Analytics.getInstance().event("fsc", "refer:pfbs", "sessId:" + sessId);

		ServiceManager.getNetworkService().post("http://feedback.app.example/send.json", new RequestListener() {

			@Override
			public void onComplete(int statusCode, String result) {
				// Cleared before anything else, so another reply can be sent whatever the status.
				isSending = false;
				// Any status other than 200 saves the reply locally. A 200 instead posts
				// WHAT_FEEDBACK_POLLING to the application handler after 60 * 1000 = 60000 ms.
				if (statusCode != 200) {
					Feedback fb = new Feedback();
					fb.info = info;
					fb.sessId = sessId;
					fb.messageId = messageId;
					FeedbackDao.getInstance().save(fb);
				} else {
					//轮询反馈状态
					WaquApplication.getInstance().mHandler.sendEmptyMessageDelayed(WaquApplication.WHAT_FEEDBACK_POLLING, 60 * 1000);
				}
				FbMessage msg = new FbMessage();
				msg.owner = 1;
				msg.message = info;
				// The local row carries the device's current time as its createTime.
				msg.createTime = System.currentTimeMillis();
				// The reply is added to the list the adapter holds, then the view is refreshed and
				// scrolled to the last row.
				mAdapter.getList().add(msg);
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mAdapter.getCount() - 1);
				mReplyEt.setText("");
				CommonUtil.showToast(FeedbackSessionActivity.this, "谢谢你的反馈", Toast.LENGTH_SHORT);
				// Hides the keyboard after the field is cleared; it is skipped if the service is
				// unavailable.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(mReplyEt.getWindowToken(), 0);
				}
			}

		}, r);
	}
}
