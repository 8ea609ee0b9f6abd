/*
 * Shows the url of a Message passed in the intent inside a WebView, with forward, back and refresh
 * buttons and a progress bar. onCreate reads the message, sets the title and loads the page. If
 * the message or its url is missing it returns early and leaves mWebView null, which onDestroy and
 * onBackPressed check for. Non-http links and downloads are handed to other apps as browsable
 * intents. When the screen was opened with a poll push message id, leaving it starts
 * LaunchActivity with that id.
 */
package com.belvilor.android.general_women.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belvilor.android.framework.store.model.Message;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.general_women.R;

@SuppressLint("SetJavaScriptEnabled") 
public class CommonWebviewActivity extends BaseActivity implements View.OnClickListener {

	private WebView mWebView;
	private ProgressBar mPBar;
	private ImageView mForward;
	private ImageView mBackward;
	private ImageView mRefresh;
	/**
	 * Read from the poll_push_message extra and 0 when absent; only a positive value starts
	 * LaunchActivity on exit.
	 */
	private long mPollMsgId;

	public static void invoke(Context activity, Message message) {
		Intent intent = new Intent(activity, CommonWebviewActivity.class);
		intent.putExtra("extra_message", message);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layer_common_webview);
		super.onCreate(savedInstanceState);
		
		Message message = (Message) getIntent().getSerializableExtra("extra_message");
		// The early return leaves every view field unset, so the page stays empty.
		if(message == null || StringUtil.isNull(message.url)) {
			return;
		}
		mPollMsgId = getIntent().getLongExtra("poll_push_message", 0);

		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(message.title);

		mForward = (ImageView) findViewById(R.id.forward);
		mBackward = (ImageView) findViewById(R.id.backward);
		mRefresh = (ImageView) findViewById(R.id.refresh);
		mWebView = (WebView) findViewById(R.id.zhi_webview);
		mPBar = (ProgressBar) findViewById(R.id.progress_bar);
		mForward.setOnClickListener(this);
		mBackward.setOnClickListener(this);
		mRefresh.setOnClickListener(this);

		reLoad(message.url);
	}

	/**
	 * Settings, clients and the download listener are installed before loadUrl, so the first page
	 * already uses them; each call replaces the previous clients.
	 */
	protected void reLoad(String msgUrl) {
		initWebSettings();
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyWebChromeClient());
		setDownloadListener();
		mWebView.loadUrl(msgUrl);
	}

	protected void initWebSettings() {
		// Pages open at 70 percent scale.
		mWebView.setInitialScale(70);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBlockNetworkImage(false);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	}

	@Override
	protected void onDestroy() {
		if(mWebView != null) {
			// Cleanup runs before super.onDestroy; after destroy the WebView must not be used.
			mWebView.cancelLongPress();
			mWebView.clearHistory();
			mWebView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first walks the page history; the activity closes only when no history is left.
		if(mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			if(mPollMsgId > 0) {
				Intent intent = new Intent(this, LaunchActivity.class);
				intent.putExtra("extra_polling_msg", mPollMsgId);
				startActivity(intent);
			}
			super.onBackPressed();
		}
	}
	
	protected void setDownloadListener() {
		mWebView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				try {
					// The download is not saved here. The url is opened as a browsable VIEW intent
					// for another app, and any failure, such as no matching app, is logged.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// Clearing the component and selector lets the system pick any matching app
					// instead of a fixed one.
					intent.setComponent(null);
					intent.setSelector(null);
					startActivity(intent);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forward:
			if (mWebView.canGoForward()) {
				mWebView.goForward();
			}
			break;
		case R.id.backward:
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
			break;
		case R.id.refresh:
			mWebView.reload();
			break;
		default:
			break;
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = true;
			// Any url starting with http, which includes https, gets the default handling and
			// loads here. Other schemes are sent out as an intent, the load is stopped, and
			// returning true keeps the WebView from loading them.
			if(url.startsWith("http")){
				ret = super.shouldOverrideUrlLoading(view, url);
			}else{
				notifyOtherSchema(url);
				mWebView.stopLoading();
				ret = true;
			}
			return ret;
		}

		private void notifyOtherSchema(String url){
			try {
				Intent intent = new Intent();
			    intent.setData(Uri.parse(url));
			    intent.addCategory(Intent.CATEGORY_BROWSABLE);
			    intent.setComponent(null);
			    intent.setSelector(null);
			    startActivity(intent);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The arrow icons are refreshed after each page, turning gray when that direction has
			// no history.
			if (mWebView.canGoForward()) {
				mForward.setImageDrawable(getResources().getDrawable(R.drawable.web_forward));
			} else {
				mForward.setImageDrawable(getResources().getDrawable(R.drawable.web_forward_gray));
			}
			if (mWebView.canGoBack()) {
				mBackward.setImageDrawable(getResources().getDrawable(R.drawable.web_backward));
			} else {
				mBackward.setImageDrawable(getResources().getDrawable(R.drawable.web_backward_gray));
			}
			super.onPageFinished(view, url);
		}
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		@Override
	    public void onProgressChanged(WebView view, int newProgress) {
			// The bar is shown on every progress update and hidden at 100, so each new load or
			// reload brings it back.
			mPBar.setVisibility(View.VISIBLE);
	        mPBar.setProgress(newProgress);
	        if (newProgress == 100) {
	        	mPBar.setVisibility(View.GONE);
	        }
	    }	
	}
}
