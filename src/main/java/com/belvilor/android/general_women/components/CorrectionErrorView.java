/*
 * Inflates an error-report form with one free-text field and five checkboxes, and packs the user's
 * input into one string. getInfoMsg returns null when nothing is entered. Otherwise each filled
 * item becomes a "key,value" pair.
 */
package com.belvilor.android.general_women.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belvilor.android.general_women.R;

public class CorrectionErrorView extends LinearLayout {
	private EditText mInfoEt;
	private CheckBox mPlayErrorCb;
	private CheckBox mTitleErrorCb;
	private CheckBox mCurKeyErrorCb;
	private CheckBox mVideoErrorCb;
	private CheckBox mSeekbarErrorCb;
	public CorrectionErrorView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Inflates into this view itself, so findViewById finds the layout's children. All six views
	 * must exist in layer_correction, or getInfoMsg fails with a NullPointerException on the
	 * missing field.
	 */
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.layer_correction, this);
		mInfoEt = (EditText) findViewById(R.id.et_other);
		mPlayErrorCb = (CheckBox) findViewById(R.id.cb_play_error);
		mTitleErrorCb = (CheckBox) findViewById(R.id.cb_title_error);
		mCurKeyErrorCb = (CheckBox) findViewById(R.id.cb_cur_key_error);
		mVideoErrorCb = (CheckBox) findViewById(R.id.cb_video_error);		
		mSeekbarErrorCb = (CheckBox) findViewById(R.id.cb_seekbar_error);
	}
	
	public String getInfoMsg(){
		String msg = null;
		// An empty report yields null rather than an empty string, so callers must check for null
		// before sending.
		if(TextUtils.isEmpty(mInfoEt.getText()) && !mPlayErrorCb.isChecked() && !mTitleErrorCb.isChecked() && !mCurKeyErrorCb.isChecked() && !mVideoErrorCb.isChecked() && !mSeekbarErrorCb.isChecked()){
			msg = null;
		}else{
			StringBuilder sb = new StringBuilder();
			if(!TextUtils.isEmpty(mInfoEt.getText())){
				// Example: text "lag" with only the play box checked gives
				// "other,lag:playerror,true:". Checkbox pairs always carry "true", since they are
				// appended only when checked.
				sb.append("other,").append(mInfoEt.getText()).append(":");
			}

			if(mPlayErrorCb.isChecked()){
				sb.append("playerror,").append(mPlayErrorCb.isChecked()).append(":");
			}
			if(mTitleErrorCb.isChecked()){
				sb.append("titleerror,").append(mTitleErrorCb.isChecked()).append(":");
			}
			if(mCurKeyErrorCb.isChecked()){
				sb.append("keyerror,").append(mCurKeyErrorCb.isChecked()).append(":");
			}
			if(mVideoErrorCb.isChecked()){
				sb.append("videoerror,").append(mVideoErrorCb.isChecked()).append(":");
			}
			if(mSeekbarErrorCb.isChecked()){
				// This pair has no trailing colon, so the string ends with ":" unless the seekbar
				// box is checked.
				sb.append("seekbarerror,").append(mSeekbarErrorCb.isChecked());
			}
			msg = sb.toString();
		}
		return msg;
	}
}
