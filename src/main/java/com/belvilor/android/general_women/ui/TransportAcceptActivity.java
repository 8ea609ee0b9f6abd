/*
 * Receives a video from a nearby sender over a local Wi-Fi hotspot. While the screen is in front,
 * initServer opens the hotspot, starts a file server on port 8899 and turns mobile data off.
 * closeServer undoes this on pause, on back, and before play or the list. The server reports
 * through the TransportListener callbacks. transportMessage swaps the waiting view for the
 * incoming file's details, updateMessage moves the progress bar, transportFinish keeps the result
 * and shows the follow-up buttons, and noSpace offers a reset.
 */
package com.belvilor.android.general_women.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.model.TransportVideo;
import com.belvilor.android.framework.transport.FileTransportServer;
import com.belvilor.android.framework.transport.TransportConstants;
import com.belvilor.android.framework.transport.TransportEntity;
import com.belvilor.android.framework.transport.TransportListener;
import com.belvilor.android.framework.transport.WFApManager;
import com.belvilor.android.framework.transport.WFManager;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.dialog.MAlertDialog;
import com.belvilor.android.general_women.ui.animation.AnimationUtils;

import io.vov.vitamio.utils.StringUtils;

import java.util.ArrayList;

/**
 * 离线传输接受视图
 */
public class TransportAcceptActivity extends BaseActivity implements TransportListener, View.OnClickListener {
	/**
	 * Shown until a sender connects. Hidden by transportMessage and shown again by "accept again"
	 * or by the no-space alert.
	 */
	private ViewGroup mWaitingArea;	
	private ViewGroup mTransportArea;
	/**
	 * Holds the follow-up buttons. It becomes visible only in transportFinish.
	 */
	private ViewGroup mGuideArea;	
	private Button mAgainAcceptBtn;
	private Button mPlayBtn;
	private Button mTransportListBtn;
	
	private ProgressBar mAcceptProgressBar;
	private TextView mVideoDesc;
	private TextView mVideoSize;
	private TextView mVideoDuration;
	private TextView mVideoScore;
	private ImageView mSearchingImg;
	private ImageView mVideoIcon;
	
	/**
	 * Set only by transportFinish. The play button passes it to PlayActivity as a one-element
	 * list.
	 */
	private TransportVideo mTransportVideo;
	
	private FileTransportServer mTransportServer;
	private WFApManager mWFApManager;
	private WFManager mWFManager;
	/**
	 * True from transportMessage until transportFinish, noSpace or transportError clears it.
	 */
	private	boolean mOnAccept = false;
	
	public static void invoke(Context context){
		Intent intent = new Intent(context, TransportAcceptActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layer_transport_accept);
		super.onCreate(savedInstanceState);
		
		initView();
		registListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause tears the server down, so it is rebuilt on every resume. Coming back from
		// another screen therefore starts a fresh wait.
		initServer();
		//搜索动画
		AnimationDrawable anim = AnimationUtils.searchFrameAnimation(this);
		mSearchingImg.setBackgroundDrawable(anim);
		// The frame animation is started only after it is attached as the background.
		anim.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Teardown on pause means the receiver listens only while this screen is in front.
		closeServer();
	}
	
	@Override
	public void onBackPressed() {
		// When finishing, onPause runs closeServer again. Each step checks only its field, so the
		// same stop calls repeat on the same objects.
		closeServer();
		super.onBackPressed();
	}
	
	private void initView() {
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(R.string.app_transport);
		
		mWaitingArea = (ViewGroup) findViewById(R.id.v_waiting_area);
		mSearchingImg = (ImageView) findViewById(R.id.img_searching);
		
		mTransportArea = (ViewGroup) findViewById(R.id.v_transport_area);
		mAcceptProgressBar = (ProgressBar) findViewById(R.id.pro_accept);
		
		mVideoIcon = (ImageView) findViewById(R.id.img_video_icon);
		mVideoDesc = (TextView) findViewById(R.id.tv_video_desc);
		mVideoSize = (TextView) findViewById(R.id.tv_video_size);
		mVideoDuration = (TextView) findViewById(R.id.tv_duration);
		mVideoScore = (TextView) findViewById(R.id.tv_score);
		
		mGuideArea = (ViewGroup) findViewById(R.id.v_guide_area);
		mAgainAcceptBtn = (Button) findViewById(R.id.btn_trans_again);
		mPlayBtn = (Button) findViewById(R.id.btn_play);
		mTransportListBtn = (Button) findViewById(R.id.btn_trans_list);
	}
	
	private void registListener() {
		mAgainAcceptBtn.setOnClickListener(this);
		mPlayBtn.setOnClickListener(this);
		mTransportListBtn.setOnClickListener(this);
	}
	
	/**
	 * Undoes initServer in order: stop the server, close the hotspot, turn Wi-Fi back on, then
	 * re-enable mobile data. Fields are not cleared afterwards.
	 */
	private void closeServer() {
		if (mTransportServer != null) {
			mTransportServer.stopServer();
		}
		if (mWFApManager != null) {
			mWFApManager.closeWifiAp();
		}
		if (mWFManager != null) {
			mWFManager.setWifiEnabled(true);
		}
		//启用数据连接
		NetworkUtil.setMobileDataEnabled(this, true);
	}
	
	private void initServer() {
		// Each call creates new hotspot, server and Wi-Fi manager objects and replaces the fields.
		mWFApManager = new WFApManager(this);
		//创建热点
		mWFApManager.openWifiAp(TransportConstants.SSID);
		// Fixed port 8899. Progress and results come back through this activity's listener
		// methods.
		mTransportServer = new FileTransportServer(8899);
		mTransportServer.setTransportListener(this);
		mTransportServer.startServer();
		// Created here only so that closeServer can switch Wi-Fi back on later.
		mWFManager = new WFManager(this);
		//禁用数据连接
		NetworkUtil.setMobileDataEnabled(this, false);
	}

	@Override
	public void onClick(View v) {
		if (v == mPlayBtn) {
			// Teardown runs before leaving, so the hotspot and data settings are restored first.
			closeServer();
			ArrayList<TransportVideo> list = new ArrayList<TransportVideo>();
			list.add(mTransportVideo);
			PlayActivity.invoke(TransportAcceptActivity.this, list, 0, "patd", "");
		} else if (v == mAgainAcceptBtn) {
			//重置，等待进入
			initServer();
			// Back to the waiting view after the server restarts.
			mWaitingArea.setVisibility(View.VISIBLE);
			mTransportArea.setVisibility(View.GONE);
		} else if (v == mTransportListBtn) {
			closeServer();
			TransportListActivity.invoke(this);
		}
	}
	
	@Override
	public void transportMessage(TransportEntity entity) {
		// Logs an "aft" event tagged with the entity's mWid.
		Analytics.getInstance().event("aft", "wid:" + entity.mWid);
		mOnAccept = true;
		mWaitingArea.setVisibility(View.GONE);
		mTransportArea.setVisibility(View.VISIBLE);
		mAcceptProgressBar.setVisibility(View.VISIBLE);
		mGuideArea.setVisibility(View.GONE);
		
		if (entity != null) {
			mVideoIcon.setImageBitmap(entity.mBmp);
			mVideoDesc.setText(entity.mFileTitle);
			mVideoSize.setText(FileHelper.formatFileSize(entity.mFileLength));
			// mDuration is multiplied by 1000L before formatting, so 90 becomes 90000.
			mVideoDuration.setText(StringUtils.generateTime(entity.mDuration * 1000L));
			mVideoScore.setText(CommonUtil.getScore(entity.mImdbScore));
		}
	}
	
	@Override
	public void updateMessage(TransportEntity entity) {
		if (entity != null) {
			// The multiply happens in long before the int cast, so large sizes do not overflow.
			// For example, 314572800 × 100 / 629145600 gives 50. If mFileLength is 0, this throws
			// ArithmeticException.
			int pro = (int) (entity.mCurrentTransLength * 100L / entity.mFileLength);
			mAcceptProgressBar.setProgress(pro);
		}
	}

	@Override
	public void transportFinish(TransportEntity entity) {
		mOnAccept = false;
		mTransportVideo = new TransportVideo(entity);
		// Set to 100 before hiding, so the bar ends full.
		mAcceptProgressBar.setProgress(100);
		mAcceptProgressBar.setVisibility(View.GONE);
		mGuideArea.setVisibility(View.VISIBLE);
		Analytics.getInstance().event("tao", "wid:" + entity.mWid);
	}
	
	@Override
	public void noSpace(TransportEntity entity) {
		mOnAccept = false;
		// Confirming the alert tears everything down and shows the waiting view. The "accept
		// again" button sits inside the hidden transfer area, so listening resumes only on the
		// next onResume.
		MAlertDialog.showAlert(this, getString(R.string.trans_no_space), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				closeServer();
				mWaitingArea.setVisibility(View.VISIBLE);
				mTransportArea.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void transportError(Throwable ex) {
		// Errors only clear the flag. The views stay as they were.
		mOnAccept = false;
	}
}
