/*
 * Shows at most one of three states inflated from include_load_status: a loading bar, an
 * empty-data button or a network-error button. setStatus first hides all three through
 * loadCompletion and then shows the one that matches the status. STATUS_COMPLETION therefore
 * leaves all three hidden. Tapping either button calls the same OnLoadErrorListener.onError.
 */
package com.belvilor.android.general_women.ui.extendviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belvilor.android.general_women.R;

public class LoadStatusView extends RelativeLayout implements View.OnClickListener {
	
	/**
	 * STATUS_LOADING shows the progress bar, STATUS_EMPTY the empty button, STATUS_NET_ERROR the
	 * error button, and STATUS_COMPLETION none of them.
	 */
	public enum Status {STATUS_LOADING, STATUS_EMPTY, STATUS_NET_ERROR, STATUS_COMPLETION};
	private ImageButton mEmptyIv;
	private ImageButton mErrorIv;
	private ProgressBar mLoadingBar;
	private OnLoadErrorListener mLoadErrorListener;
	
	public interface OnLoadErrorListener {	
		public void onError();
	}
	
	public LoadStatusView(Context context) {
		super(context);
		init(context);
	}

	public LoadStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.include_load_status, this);
		mEmptyIv   = (ImageButton) findViewById(R.id.tv_no_data);
		mErrorIv   = (ImageButton) findViewById(R.id.iv_error_view);
		mLoadingBar = (ProgressBar) findViewById(R.id.pb_loading);
		
		mEmptyIv.setOnClickListener(this);
		mErrorIv.setOnClickListener(this);
	}
	
	/**
	 * 设置状态
	 * @param status 状态
	 */
	public void setStatus(Status status) {
		// Hiding everything first means switching from one state to another never leaves two
		// indicators visible.
		this.loadCompletion();
		switch (status) {
			case STATUS_LOADING:
				mLoadingBar.setVisibility(View.VISIBLE);
				break;
			case STATUS_EMPTY:
				mEmptyIv.setVisibility(View.VISIBLE);
				break;
			case STATUS_NET_ERROR:
				mErrorIv.setVisibility(View.VISIBLE);
				break;
			case STATUS_COMPLETION:
				this.loadCompletion();
				break;
		}
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden indicators take no space in the layout.
	 */
	public void loadCompletion() {
		mEmptyIv.setVisibility(View.GONE);
		mErrorIv.setVisibility(View.GONE);
		mLoadingBar.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// The empty and error buttons are not told apart, and taps are ignored while no listener
		// is set.
		if (mLoadErrorListener != null) {
			mLoadErrorListener.onError();
		}
	}
	
	public void setLoadErrorListener(OnLoadErrorListener listener) {
		mLoadErrorListener = listener;
	}
}
