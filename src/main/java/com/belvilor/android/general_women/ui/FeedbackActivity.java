/*
 * Collects user feedback, with optional contact details, free text and checked preset reasons, and
 * posts it to a feedback endpoint. Preset reasons come from a JSON string in preferences, using
 * one list for app feedback and another when a video was passed in. Each preset is shown as a
 * checkbox that keeps mChoosePreInfoIds in step with its state. Sending validates the fields,
 * builds the request with device and app details, and sets isSending so repeated taps are ignored
 * until the reply arrives. A 200 reply containing "success":0 schedules status polling and sets
 * RESULT_OK. Any other reply stores the feedback locally through FeedbackDao. Both paths then
 * finish the screen.
 */
package com.belvilor.android.general_women.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.lib.RequestListener;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.WaquApplication;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.feedback.Feedback;
import com.belvilor.android.general_women.feedback.FeedbackDao;
import com.belvilor.android.general_women.ui.adapters.AbsListAdapter;
import com.belvilor.android.general_women.ui.extendviews.LinearListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * One preset reason: id is the JSON key sent in preInfoIds, and info is the label shown on the
	 * checkbox.
	 */
	public class FbPresetInfo{
		public String id;
		public String info;

		public FbPresetInfo() {
		}

		public FbPresetInfo(String id, String info) {
			this.id = id;
			this.info = info;
		}

	}

	private LinearListView mPresetLlv;
	private EditText mContactEt;
	private EditText mContentEt;

	/**
	 * Ids of the checked preset reasons in check order. The list is created only when a non-empty
	 * preset array is found.
	 */
	private List<String> mChoosePreInfoIds;

	/**
	 * Video the feedback is about. It is null for general app feedback, which selects the
	 * appPreset list and leaves the video fields out of the request.
	 */
	private Video mFbVideo;
	/**
	 * Set just before posting and cleared in onComplete; onClick ignores taps while it is true.
	 */
	private boolean isSending;
	private String mRefer;

	/**
	 * Started for a result with REQUEST_FLAG_FEEDBACK_CENTER. FeedbackCenterActivity uses this to
	 * resync its sessions once a send succeeds and sets RESULT_OK.
	 */
	public static void invoke(Activity activity, String refer){
		Intent intent = new Intent(activity, FeedbackActivity.class);
		intent.putExtra("refer", refer);
		activity.startActivityForResult(intent, Constants.REQUEST_FLAG_FEEDBACK_CENTER);
	}

	/**
	 * Started without a result, so the caller gets no RESULT_OK back. A null video is simply not
	 * attached.
	 */
	public static void invoke(Activity activity, Video video, String refer){
		Intent intent = new Intent(activity, FeedbackActivity.class);
		intent.putExtra("refer", refer);
		if(video != null){
			intent.putExtra("video", video);
		}
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layer_feedback);
		super.onCreate(savedInstanceState);
		// mFbVideo must be read here, before initPresetInfo, because it decides which preset array
		// is used.
		mRefer = getIntent().getStringExtra("refer");
		mFbVideo = (Video) getIntent().getSerializableExtra("video");
		mTitleBar.mAction.setText("发送");
		mTitleBar.setActionVisible(true);
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(R.string.app_feedback);
		mContactEt = (EditText) findViewById(R.id.et_fb_contact);
		// the contact a valid feedback remembered (checkContact)
		mContactEt.setText(PrefsUtil.getStringPrefs("flag_feedback_contact", ""));
		mContentEt = (EditText) findViewById(R.id.et_fb_content);

		mPresetLlv = (LinearListView) findViewById(R.id.llv_preset_info);
		initPresetInfo();

		mTitleBar.mAction.setOnClickListener(this);
	}

	private void initPresetInfo(){
		// The stored value is a JSON object. An empty or absent value hides the preset area
		// completely.
		String presetInfoStr = PrefsUtil.getStringPrefs("flag_fetch_feedback_info", "");
		if (StringUtil.isNull(presetInfoStr)){
			mPresetLlv.setVisibility(View.GONE);
		} else {
			try {
				final JSONObject object = new JSONObject(presetInfoStr);
				// Example: with no video and {"appPreset":[{"7":"Playback stutters"}]}, the array
				// has one entry. A missing or empty array hides the list.
				JSONArray array = object.optJSONArray((mFbVideo == null) ? "appPreset" : "videoPreset");
				if(array == null || array.length() == 0) {
					mPresetLlv.setVisibility(View.GONE);
					return;
				}
				PresetInfoAdapter presetInfoAdapter = new PresetInfoAdapter(this);
				mChoosePreInfoIds = new ArrayList<String>(array.length());
				final List<FbPresetInfo> list = new ArrayList<FbPresetInfo>(array.length());
				for (int i = 0; i < array.length(); i++) {
					// Each element is expected to be an object whose first key is the id and whose
					// string value is the label, so {"7":"Playback stutters"} gives id "7".
					String key = array.getJSONObject(i).keys().next();
					FbPresetInfo fbPresetInfo = new FbPresetInfo(key, array.getJSONObject(i).getString(key));
					list.add(fbPresetInfo);
				}
				presetInfoAdapter.setList(list);
				mPresetLlv.setAdapter(presetInfoAdapter);

			} catch (JSONException e) {
				// A malformed string is only logged, and whatever state the view was in stays as
				// it is.
				LogUtil.e(e);
			}
		}
	}
	private class PresetInfoAdapter extends AbsListAdapter<FbPresetInfo>{

		public PresetInfoAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final FbPresetInfo info = getList().get(position);
			// A fresh row is inflated on every call, and convertView is not reused.
			View view = mInflater.inflate(R.layout.list_item_preset_info, null);
			CheckBox cb = ((CheckBox) view.findViewById(R.id.cb_preset_info));
			cb.setText(" " + info.info);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					// Both checks keep the id list free of duplicates: an id is added only when
					// checked and absent, and removed only when unchecked and present.
					if(mChoosePreInfoIds.contains(info.id) && !checked){
						mChoosePreInfoIds.remove(info.id);
					} else if (!mChoosePreInfoIds.contains(info.id) && checked) {
						mChoosePreInfoIds.add(info.id);
					}
				}
			});
			return view;
		}
	}


	@Override
	public void onClick(View v) {
		if(v == mTitleBar.mAction && !isSending){
			sendMsg();
		}
	}

	/**
	 * An empty contact is allowed. A non-empty one must be 25 characters or fewer and match a
	 * mobile, landline or QQ pattern. On failure the field shakes, a toast is shown and false is
	 * returned.
	 */
	private boolean checkContact(String contact){
		if(!StringUtil.isNull(contact)){
			if(contact.length() > 25){
				mContactEt.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
				CommonUtil.showToast(this, "联系方式过长", Toast.LENGTH_SHORT);
				return false;
			}
			if(!CommonUtil.isMobilePhone(contact) && !CommonUtil.isTel(contact) && !CommonUtil.isQQ(contact)) {
				mContactEt.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
				CommonUtil.showToast(this, R.string.contact_bad_format, Toast.LENGTH_SHORT);
				return false;
			}
			// Only a contact that passes validation is remembered; onCreate uses it to prefill the
			// field next time.
			PrefsUtil.saveStringPrefs("flag_feedback_contact",contact);
		}
		return true;
	}

	/**
	 * Empty text passes; more than 500 characters shakes the content field and blocks sending.
	 */
	private boolean checkInfo(String info){
		if(!StringUtil.isNull(info)){
			if(info.length() > 500){
				mContentEt.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
				CommonUtil.showToast(this, "内容过长", Toast.LENGTH_SHORT);
				return false;
			}
		}
		return true;
	}

	private void sendMsg(){
		final String contact = mContactEt.getEditableText().toString();
		final String info = mContentEt.getEditableText().toString();

		if(!checkContact(contact) ||!checkInfo(info)){
			return;
		}
		// Nothing is sent when contact, text and preset choices are all empty. isSending stays
		// false, so the user can try again.
		if(StringUtil.isNull(contact) && StringUtil.isNull(info) && CommonUtil.isEmpty(mChoosePreInfoIds)){
			return;
		}
		// Set before the request starts so a second tap cannot send twice while the reply is
		// pending.
		isSending = true;
		CommonUtil.showToast(this, "发送中...", Toast.LENGTH_SHORT);
		Map<String, String> params = new HashMap<String, String>();
		params.put("info", info);
		params.put("contact", contact);
		params.put("pageSource", mRefer);
		if (!CommonUtil.isEmpty(mChoosePreInfoIds)) {
			// Checked ids are joined in check order, so checking "7" and then "3" sends "7,3".
			params.put("preInfoIds", StringUtil.join(mChoosePreInfoIds.toArray(), ","));
		}
		if (mFbVideo != null) {
			params.put("wid", mFbVideo.wid);
			params.put("videoTitle", mFbVideo.title);
			params.put("videoUrl", mFbVideo.url);
		}
		//平台信息
		params.put("platform", "and");
		params.put("appName", Config.PACKAGE_ID);
		params.put("version", Application.getInstance().getVersionName());
		params.put("mobileInfo", Build.BRAND + "_" + Build.MODEL);
		params.put("sysInfo", Build.VERSION.RELEASE);
		params.put("net", NetworkUtil.getNetMode());
		params.put("sid", DeviceUtil.getMacAddress());

		HttpRequester r = new HttpRequester();
		r.setParams(params);

		Analytics.getInstance().event("fsc", "refer:pfb",
				"wid:" + ((mFbVideo == null)? "": mFbVideo.wid));

		ServiceManager.getNetworkService().post("http://feedback.example/send.json", new RequestListener() {

			@Override
			public void onComplete(int statusCode, String result) {
				// Cleared first so the flag is reset whichever branch runs below.
				isSending = false;
				//失败
				if(statusCode != 200 || !result.contains("\"success\":0")){
					Feedback fb = new Feedback();
					fb.info = info;
					fb.contact = contact;
					if (mFbVideo != null) {
						fb.videoWid = mFbVideo.wid;
						fb.videoTitle = mFbVideo.title;
						fb.videoUrl = mFbVideo.url;
					}
					if (!CommonUtil.isEmpty(mChoosePreInfoIds)) {
						fb.preInfoIds = StringUtil.join(mChoosePreInfoIds.toArray(), ",");
					}
					FeedbackDao.getInstance().save(fb);
				} else {
					//轮询反馈状态
					WaquApplication.getInstance().mHandler.
							sendEmptyMessageDelayed(WaquApplication.WHAT_FEEDBACK_POLLING, 60 * 1000);
					setResult(RESULT_OK);
				}
				// The same thanks toast is shown and the screen closes on both branches, so the
				// user cannot tell them apart.
				CommonUtil.showToast(FeedbackActivity.this, "谢谢你的反馈", Toast.LENGTH_SHORT);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null){
					imm.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
				}

				finish();
			}

		}, r);

	}

}
