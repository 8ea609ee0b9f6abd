/*
 * Fragment listing the user's feedback sessions. It loads them when its view is created and again
 * whenever the load-status view calls onError. syncSessionList shows the loading state, builds
 * query parameters describing the app, device and network, and issues a GET through the shared
 * network service. The callback ends the loading state and either shows a network error or fills
 * the adapter. Tapping a row opens that session in FeedbackSessionActivity.
 */
package com.belvilor.android.general_women.ui.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.lib.RequestListener;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.FbMessageSessionContent;
import com.belvilor.android.general_women.ui.FeedbackCenterActivity;
import com.belvilor.android.general_women.ui.FeedbackSessionActivity;
import com.belvilor.android.general_women.ui.adapters.FbSessionAdapter;
import com.belvilor.android.general_women.ui.extendviews.LoadStatusView;

import org.apache.http.HttpStatus;

/**
 * 我的留言
 */
public class FeedbackMyPointFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoadStatusView.OnLoadErrorListener {

	private ListView mListView;
	private FbSessionAdapter mAdapter;
	/**
	 * Set in onAttach; the cast requires the host to be FeedbackCenterActivity, which the adapter
	 * and the session screen then receive.
	 */
	private FeedbackCenterActivity mContext;
	private LoadStatusView mLoadStatusView;
	
	public static FeedbackMyPointFragment getInstance() {
        return new FeedbackMyPointFragment();
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = (FeedbackCenterActivity)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layer_fb_my_point, null);
		
		mListView = (ListView)v.findViewById(R.id.lv_fb_reply_list);
		mLoadStatusView = (LoadStatusView)v.findViewById(R.id.lsv_load_fb_center);
		mAdapter = new FbSessionAdapter(mContext);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mLoadStatusView.setLoadErrorListener(this);
		
		// Runs after the adapter and listeners are wired, since the callback writes into the
		// adapter and the status view.
		syncSessionList();
		
		return v;
	}
	
	private void showLoading() {
		mLoadStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
	}
	
	private void finishLoading() {
		mLoadStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
	}

	@Override
	public void onError() {
		// Retries the whole request; showLoading at the start of syncSessionList replaces the
		// error state.
		syncSessionList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header views shift positions, so the header count is subtracted: with one header, row
		// position 1 maps to list index 0.
		FeedbackSessionActivity.invoke(mContext, mAdapter.getList().get(position - mListView.getHeaderViewsCount()));
	}
	
	public void syncSessionList() {
		showLoading();
		
		ParamBuilder builder = new ParamBuilder();
		builder.append("platform", "and");
		builder.append("appName", Config.PACKAGE_ID);
		builder.append("version", Application.getInstance().getVersionName());
		// Brand and model are joined with an underscore into one value.
		builder.append("mobileInfo", Build.BRAND + "_" + Build.MODEL);
		builder.append("sysInfo", Build.VERSION.RELEASE);
		builder.append("net", NetworkUtil.getNetMode());
		// The sid value is whatever DeviceUtil.getMacAddress returns.
		builder.append("sid", DeviceUtil.getMacAddress());
		String url = "http://feedback.app-help.example/lm.json";
		url = WaquAPI.parseGetUrl(builder.getParamList(), url);
		ServiceManager.getNetworkService().get(url, new RequestListener() {
			
			@Override
			public void onComplete(int resultCode, String result) {
				// Loading ends first. A failed response switches to the network-error state only
				// while the list is still empty; in every other case the body is parsed. A null
				// result or empty datas returns early and leaves the current rows on screen.
				finishLoading();
				if (resultCode != HttpStatus.SC_OK && mAdapter.getCount() == 0) {
					mLoadStatusView.setStatus(LoadStatusView.Status.STATUS_NET_ERROR);
				}else{
					FbMessageSessionContent dc = JsonUtil.fromJson(result,FbMessageSessionContent.class);
					if(dc == null || CommonUtil.isEmpty(dc.datas))
						return;
					mAdapter.setList(dc.datas);
					mAdapter.notifyDataSetChanged();
					// Scrolls to the last entry; with 10 sessions the selection is index 9.
					mListView.setSelection(dc.datas.size() - 1);
				}
			}
		});
	}
	
}
