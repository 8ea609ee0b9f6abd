/*
 * Fragment that shows a fixed help page in a WebView and sends anything the page cannot display to
 * other apps. onCreateView inflates the layout and calls reLoad. reLoad applies the settings and
 * installs the URL-routing client and the download handler before loadUrl, so the first page
 * already uses them. URLs starting with http stay in the WebView, while other schemes and
 * downloads go out as browsable intents, and a failure to start them is only logged.
 */
package com.belvilor.android.general_women.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.ui.FeedbackCenterActivity;

/**
 * 常见问题
 */
public class FeedbackCommonFragment extends BaseFragment {

	private WebView mWebView;
	/**
	 * Set in onAttach; the cast requires the host activity to be FeedbackCenterActivity.
	 */
	private FeedbackCenterActivity mContext;
	
	public static FeedbackCommonFragment getInstance() {
		return new FeedbackCommonFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = (FeedbackCenterActivity)activity;	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layer_fb_my_common, null);
		mWebView = (WebView) v.findViewById(R.id.fb_common_webview);
		
		reLoad("http://www.app-help.example/help/faq_nnly.html");	
		return v;
	}
	
	protected  void reLoad(String url) {
		initWebSettings();
		mWebView.setWebViewClient(new MyWebViewClient());
		setDownloadListener();
		mWebView.loadUrl(url);
		
	}
	/**
	 * 初始化一些设置
	 */
	protected void initWebSettings() {
		WebSettings webSetting = mWebView.getSettings();
		webSetting.setSupportZoom(false);
		webSetting.setBuiltInZoomControls(true);
		webSetting.setJavaScriptEnabled(true);
		webSetting.setDomStorageEnabled(true);
		webSetting.setBlockNetworkImage(false);
		// LOAD_DEFAULT uses cached content while it is valid and the network otherwise.
		webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
	}
	
	protected  void setDownloadListener () {
		mWebView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Any download the page starts is handed to whatever app handles a browsable VIEW
				// of that URL, not saved here. If no app can take it, the exception is logged and
				// nothing else happens.
				try {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					startActivity(intent);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});
	}
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result;
			// The prefix test also accepts https. Other schemes go to notifyOtherSchema and the
			// WebView load is stopped; returning true marks the URL as handled.
			if (url.startsWith("http")) {
				result = super.shouldOverrideUrlLoading(view, url);
			} else {
				notifyOtherSchema(url);
				mWebView.stopLoading();
				result = true;
			}

			return result;
		}

		/**
		 * Builds an implicit intent from the URL with no action set. A missing handler or
		 * unparseable URL is caught and only logged.
		 */
		private void notifyOtherSchema(String url) {
			try {
				Intent intent = new Intent();
				intent.setData(Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}
}
