/*
 * Entry screen for offline transfer. Its three buttons open the video picker for sending, the
 * receive screen and the list of received videos.
 */
package com.belvilor.android.general_women.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.general_women.R;

/**
 * 离线传输主页
 */
public class TransportNearActivity extends BaseActivity implements View.OnClickListener {

	public static void invoke(Context activity) {
		Intent intent = new Intent(activity, TransportNearActivity.class);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layer_near_transport);
		super.onCreate(savedInstanceState);
		
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(R.string.menu_transport);
		
		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.btn_accept).setOnClickListener(this);
		findViewById(R.id.btn_trans_list).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Send and receive log "tsc" and "tac" analytics events after starting their screens. The
		// list button logs nothing.
		switch (v.getId()) {
		case R.id.btn_send:
			TransportChooseVideoActivity.invoke(this);
			Analytics.getInstance().event("tsc");
			break;
		case R.id.btn_accept:
			TransportAcceptActivity.invoke(this);
			Analytics.getInstance().event("tac");
			break;
		case R.id.btn_trans_list:
			TransportListActivity.invoke(this);
			break;
		}
	}
}
