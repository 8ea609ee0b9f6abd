/*
 * Lets the user send a locally stored video to a nearby device over Wi-Fi. On creation it reads
 * the Video from the intent and builds a TransportEntity from its on-disk segments and cached
 * thumbnail. It then enables Wi-Fi, rescans every three seconds and lists the access points
 * returned by scanEffectiveWifi. Tapping one connects to it and starts a 60-second wait; once the
 * connection reports an IP and a matching SSID, sendMessage opens FileTransportClient on port 8899
 * and sends. TransportListener callbacks drive the progress bar and the mOnSend flag, which
 * decides whether back asks for confirmation before doRelease resets the network and finishes.
 */
package com.belvilor.android.general_women.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.image.ImageCache;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.transport.FileTransportClient;
import com.belvilor.android.framework.transport.TransportEntity;
import com.belvilor.android.framework.transport.TransportListener;
import com.belvilor.android.framework.transport.WFBroadcastReceiver;
import com.belvilor.android.framework.transport.WFManager;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.dialog.MAlertDialog;
import com.belvilor.android.general_women.dialog.MProgressDialog;
import com.belvilor.android.general_women.ui.animation.AnimationUtils;

import io.vov.vitamio.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TransportSendActivity extends BaseActivity implements View.OnClickListener, TransportListener{

	private TextView mVideoDesc, mVideoSize, mVideoDuration, mVideoScore, mTipsTextView;
	private ImageView mVideoIcon, mSearchImg;
	private Button mTransportCancelBtn;
	private ViewGroup mSearchArea, mSearchResultArea;
	private SearchResultListView mSearchListView;
	private ProgressBar mSendProgressBar;

	private Video mVideo;
	private TransportEntity mTransportEntity;

	/**
	 * Set when the user taps an access point and cleared by sendMessage, so a later connect-change
	 * broadcast for the same network does not start a second send.
	 */
	private boolean mNeedSend = false;
	/**
	 * True from transportMessage until finish, error or noSpace; while true, scan results are
	 * ignored and back shows a confirmation dialog instead of leaving.
	 */
	private boolean mOnSend = false;
	private String mRefer = "";
	/**
	 * SSID of the access point last tapped, removed by doRelease; stays empty if none was tapped.
	 */
	private String mConnectedSSID = "";

	private Timer mTimer;
	private WFManager mWFManager;
	private FileTransportClient mTransportClient;
	private WFBroadcastReceiver mWFBroadcastReceiver;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layer_transport_send);

		mRefer = getIntent().getStringExtra("refer");
		mVideo = (Video) getIntent().getSerializableExtra("video");
		// Must run before initView, which reads this entity's fields to fill the labels; any
		// exception during the build is caught inside, leaving default fields.
		mTransportEntity = toTransportEntity();
		initView();
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerWifiBroadcast in init; the timers are stopped too so no scan or
		// failure toast fires after the activity is gone.
		unRegisterWifiBroadcast();
		cancelScanTask();
		cancelCountTimer();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// A fresh frame animation is built and started on every focus change, replacing the
		// previous background.
		AnimationDrawable searchAnim = AnimationUtils.searchFrameAnimation(TransportSendActivity.this);
		mSearchImg.setBackgroundDrawable(searchAnim);
		searchAnim.start();
	}

	public void init() {
		mWFManager = new WFManager(TransportSendActivity.this);
		mWFManager.setWifiEnabled(true);
		mWFManager.startScan();
		mWFBroadcastReceiver = new WFBroadcastReceiver();
		mWFBroadcastReceiver.setEventHandler(mEventHandler);
		registerWifiBroadcast();

		mTimer = new Timer();
		// First scan after 1 s, then every 3 s on the Timer's own thread until cancelScanTask; a
		// cancelled Timer and this single TimerTask cannot be scheduled again.
		mTimer.schedule(mScanTask, 1000, 3000);

		mTransportClient = new FileTransportClient();
		mTransportClient.setTransportListener(this);
	}

	private void initView(){
		mVideoIcon = (ImageView) findViewById(R.id.img_video_icon);
		mVideoDesc = (TextView) findViewById(R.id.tv_video_desc);
		mVideoSize = (TextView) findViewById(R.id.tv_video_size);
		mVideoDuration = (TextView) findViewById(R.id.tv_duration);
		mVideoScore = (TextView) findViewById(R.id.tv_score);
		mTipsTextView = (TextView) findViewById(R.id.tv_trans_tips);
		mSearchImg = (ImageView) findViewById(R.id.img_searching);
		mSearchArea = (ViewGroup) findViewById(R.id.v_search_ap);
		mSearchResultArea = (ViewGroup) findViewById(R.id.v_search_result);
		mSearchListView = new SearchResultListView(TransportSendActivity.this);
		mSendProgressBar = (ProgressBar) findViewById(R.id.pro_send);
		mTransportCancelBtn = (Button) findViewById(R.id.btn_transport_cancel);
		mTransportCancelBtn.setOnClickListener(this);

		mVideoIcon.setImageBitmap(mTransportEntity.mBmp);
		mVideoDesc.setText(mTransportEntity.mFileTitle);
		// Duration is held in seconds and formatted from milliseconds, e.g. 95 becomes 95000.
		mVideoDuration.setText(StringUtils.generateTime(mTransportEntity.mDuration * 1000L));
		mVideoScore.setText(CommonUtil.getScore(mTransportEntity.mImdbScore));
		mVideoSize.setText(FileHelper.formatFileSize(mTransportEntity.mFileLength));
	}

	/**
	 * Makes exactly one of the three areas visible; any other view passed in changes nothing.
	 */
	private void showView(View view){
		if(view == mSearchArea){
			mSearchArea.setVisibility(View.VISIBLE);
			mSendProgressBar.setVisibility(View.GONE);
			mSearchResultArea.setVisibility(View.GONE);
		}else if(view == mSearchResultArea){
			mSearchResultArea.setVisibility(View.VISIBLE);
			mSearchArea.setVisibility(View.GONE);
			mSendProgressBar.setVisibility(View.GONE);
		}else if(view == mSendProgressBar){
			mSendProgressBar.setVisibility(View.VISIBLE);
			mSearchResultArea.setVisibility(View.GONE);
			mSearchArea.setVisibility(View.GONE);
		}
	}

	private void registerWifiBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mWFBroadcastReceiver, filter);
	}

	public void unRegisterWifiBroadcast() {
		unregisterReceiver(mWFBroadcastReceiver);
	}

	private WFBroadcastReceiver.EventHandler mEventHandler = new WFBroadcastReceiver.EventHandler() {

		@Override
		public void handleConnectChange() {
			WifiInfo wifiInfo = mWFManager.getConnectionInfo();
			// Only a connection with a nonzero IP and an SSID containing the hotspot prefix
			// counts; indexOf also matches when the SSID comes back wrapped in quotes.
			if(wifiInfo != null && wifiInfo.getIpAddress() != 0 && wifiInfo.getSSID().indexOf("waqu-hot-ap-") >= 0){
				String ip = mWFManager.intIpToGateway(wifiInfo.getIpAddress());
				sendMessage(ip);

				// The connection arrived, so the wait timer is cancelled to keep its failure toast
				// from showing.
				MProgressDialog.dismiss(mProgressDialog);
				cancelCountTimer();
			}
		}

		@Override
		public void scanResultsAvailable() {
			// Skipping scans during a send keeps the list from redrawing over the progress bar.
			if(mOnSend){
				return;
			}
			List<ScanResult> scanResults = mWFManager.scanEffectiveWifi();
			if(scanResults != null && scanResults.size() != 0){
				// Periodic scanning stops at the first non-empty result; later system scan
				// broadcasts still rebuild the list.
				cancelScanTask();
				List<String> resultStrings = new ArrayList<String>();
				for(int i=0; i<scanResults.size(); i++){
					resultStrings.add(scanResults.get(i).SSID);
				}
				mSearchListView.setSearchResult(resultStrings);
				mSearchResultArea.removeAllViews();
				mSearchResultArea.addView(mSearchListView);
				showView(mSearchResultArea);
			}else{
				// Falls back to the searching area; the progress bar's visibility is left as it
				// was.
				mSearchResultArea.setVisibility(View.GONE);
				mSearchArea.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void wifiStatusNotification() {
		}

	};

	private TimerTask mScanTask = new TimerTask() {
		@Override
		public void run() {
			if(mWFManager != null){
				mWFManager.startScan();
			}
		}
	};

	/**
	 * Counts 60 s in 1 s ticks; only onFinish acts, dismissing the connecting dialog and reporting
	 * failure.
	 */
	private CountDownTimer mWaitConnectTimer = new CountDownTimer(60 * 1000, 1000){
		@Override
		public void onFinish() {
			MProgressDialog.dismiss(mProgressDialog);
			CommonUtil.showToast(TransportSendActivity.this, R.string.trans_connect_failed, Toast.LENGTH_SHORT);
		}
		@Override
		public void onTick(long millisUntilFinished) {

		}
	};

	public void cancelScanTask(){
		if(mTimer != null){
			try {
				// Timer.cancel may be called repeatedly; later calls have no effect.
				mTimer.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void cancelCountTimer(){
		if(mWaitConnectTimer != null){
			try {
				mWaitConnectTimer.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing unless a tap armed mNeedSend; the flag is cleared before connecting so repeated
	 * network-state broadcasts send once. A fresh entity is built rather than reusing
	 * mTransportEntity.
	 */
	public void sendMessage(final String ip) {
		if(!mNeedSend){
			return;
		}
		mNeedSend = false;
		mTransportClient.connect(8899, ip);
		mTransportClient.send(toTransportEntity());
	}

	/**
	 * The extra keys here must match those read in onCreate.
	 */
	public static void invoke(Context context, Video video, String refer) {
		Intent intent = new Intent(context, TransportSendActivity.class);
		intent.putExtra("video", video);
		intent.putExtra("refer", refer);
		context.startActivity(intent);
	}

	private TransportEntity toTransportEntity(){
		TransportEntity entity = new TransportEntity();
		try {
			//快传、下载、离线目录中的视频都可以发送
			String path = "";
			// Source directory priority: the kuaichuan folder, then real downloads, then the
			// offline folder.
			if(FileHelper.downloadKuaichuanVideo(mVideo.wid)){
				path = FileHelper.getKuaiChuanDir();
			}else if(FileHelper.downloadRealDownVideo(mVideo.wid)){
				path = FileHelper.getRealDownloadsDir();
			}else{
				path = FileHelper.getOfflineDir();
			}
			List<File> segments = FileHelper.getVideoSegments(mVideo.wid, path);
			entity.mFileSegments = "";
			entity.mFileSegmentSizes = "";
			// Joins segment paths and sizes with "|" and adds their lengths, e.g. segments of 300
			// and 200 bytes give sizes "300|200" and add 500; no trailing separator is written.
			for(int i=0; i< segments.size(); i++){
				entity.mFileLength += segments.get(i).length();
				entity.mFileSegments += segments.get(i).getAbsolutePath();
				entity.mFileSegmentSizes += segments.get(i).length() + "";
				if(i < segments.size() - 1){
					entity.mFileSegments += "|";
					entity.mFileSegmentSizes += "|";
				}
			}
			entity.mFileTitle = TextUtils.isEmpty(mVideo.title)?"":mVideo.title;
			entity.mWid = TextUtils.isEmpty(mVideo.wid)?"":mVideo.wid;
			entity.mUrl = TextUtils.isEmpty(mVideo.url)?"":mVideo.url;
			entity.mImgUrl = TextUtils.isEmpty(mVideo.imgUrl)?"":mVideo.imgUrl;
			entity.mTags = TextUtils.isEmpty(mVideo.tags)?"":mVideo.tags;
			entity.mDownloadUrl = "";
			entity.mDuration = mVideo.duration;
			entity.mImdbScore = mVideo.imdbScore;

			// Thumbnail source is bigImgUrl, else imgUrl, else the API thumbnail for the wid; the
			// cached file is named by the disk-cache hash key plus ".0".
			String imgUrl = "";
			if(StringUtil.isNull(mVideo.bigImgUrl)){
				imgUrl = mVideo.imgUrl;
			}else{
				imgUrl = mVideo.bigImgUrl;
			}
			String thumbUrl = StringUtil.isNull(imgUrl) ? WaquAPI.getThumbnailUrl(mVideo.wid)
					: imgUrl;
			File imgFile = new File(FileHelper.getImagesDir(), ImageCache.hashKeyForDisk(thumbUrl) + ".0");
			entity.mBmp = BitmapFactory.decodeStream(new FileInputStream(imgFile));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	@Override
	public void onClick(View v) {
		if(v == mTransportCancelBtn){
			doBack();
		}
	}

	@Override
	public void onBackPressed() {
		doBack();
	}

	/**
	 * Shared by the cancel button and the back key, so both behave the same.
	 */
	private void doBack(){
		if(mOnSend){
			cancelSendAlert();
		}else{
			doRelease();
		}
	}

	/**
	 * Turning Wi-Fi off, forgetting the tapped network and turning it back on drops the connection
	 * to the hotspot before finishing.
	 */
	public void doRelease(){
		mOnSend = false;
		cancelScanTask();
		cancelCountTimer();
		mWFManager.setWifiEnabled(false);
		mWFManager.removeNetwork(mConnectedSSID);
		mWFManager.setWifiEnabled(true);
		finish();
	}

	private void cancelSendAlert(){
		// Only the positive button acts: it cancels the transfer and releases; with no client
		// nothing happens.
		MAlertDialog.showAlert(this, getString(R.string.app_tip), getString(R.string.trans_cancel_tip), 0, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mTransportClient != null){
					mTransportClient.cancelSend();
					doRelease();
				}
			}});
	}

	@Override
	public void transportMessage(TransportEntity entity) {
		// Marks the send as started, so back now asks before cancelling, and swaps the view to the
		// progress bar at zero.
		Analytics.getInstance().event("sft", "wid:" + entity.mWid, "refer:" + mRefer);
		mOnSend = true;
		mSendProgressBar.setProgress(0);
		mTipsTextView.setText(R.string.trans_tip3);
		showView(mSendProgressBar);
	}

	@Override
	public void updateMessage(TransportEntity entity) {
		if(entity != null){
			// Long arithmetic keeps the product from overflowing int on large files, e.g. 250 of
			// 1000 bytes gives 25.
			int progress = (int) ( 100L * entity.mCurrentTransLength / entity.mFileLength);
			mSendProgressBar.setProgress(progress);
		}
	}

	@Override
	public void transportError(Throwable error) {
		// Clearing mOnSend lets back release at once; only the button text shows the failure.
		mOnSend = false;
		mTransportCancelBtn.setText(R.string.trans_failed);
	}

	@Override
	public void transportFinish(TransportEntity entity) {
		mOnSend = false;
		mSendProgressBar.setProgress(100);
		mTipsTextView.setText(R.string.trans_tip4);
		mTransportCancelBtn.setText(R.string.trans_finish);
		// Returns to the access-point list after a full transfer, with the button now labelled as
		// finished.
		showView(mSearchResultArea);
		Analytics.getInstance().event("tso", "wid:" + entity.mWid);
	}

	@Override
	public void noSpace(TransportEntity entity) {
		mOnSend = false;
		mTransportCancelBtn.setText(R.string.trans_failed);
	}

	/**
	 * Vertical list of access-point rows, each followed by a 1-pixel divider.
	 */
	private class SearchResultListView extends LinearLayout implements android.view.View.OnClickListener{

		public SearchResultListView(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}

		public void setSearchResult(List<String> resultStrings){
			// An empty or null list keeps the rows already shown.
			if(resultStrings == null || resultStrings.size() == 0){
				return;
			}
			removeAllViews();
			View item;
			for(int i=0; i< resultStrings.size(); i++){
				item = createItemView(resultStrings.get(i));
				addView(item);
				addView(createLineView());
			}
		}

		public View createItemView(String resultString){
			View view = getLayoutInflater().inflate(R.layout.list_item_search_ap_result, null);
			TextView nameText = (TextView) view.findViewById(R.id.tv_ap_name);
			// The label drops the hotspot prefix by length, e.g. "waqu-hot-ap-phone1" shows
			// "phone1"; the full SSID is kept as the tag for connecting.
			nameText.setText(resultString.substring("waqu-hot-ap-".length()));
			view.setTag(resultString);
			view.setOnClickListener(this);
			return view;
		}

		private View createLineView(){
			View view = new View(getContext());
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
			view.setLayoutParams(params);
			view.setBackgroundResource(R.color.gray_light);
			return view;
		}

		@Override
		public void onClick(View v) {
			// The progress dialog is stored so handleConnectChange or the wait timer can dismiss
			// it.
			mProgressDialog = MProgressDialog.dialog(getContext(), R.string.trans_connecting);

			String ssid = (String) v.getTag();
			mWFManager.connectWifi(ssid);
			mConnectedSSID = ssid;
			mNeedSend = true;
			// Cancel then start restarts the full 60 s countdown when another row is tapped.
			mWaitConnectTimer.cancel();
			mWaitConnectTimer.start();
		}

	}

}
