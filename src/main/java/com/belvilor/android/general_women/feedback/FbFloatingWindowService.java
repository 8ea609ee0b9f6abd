/*
 * Places a small clickable badge in the bottom-right corner of an Activity's own window and lets
 * the caller show an unread count on it. The constructor builds and attaches the view at once;
 * setCount and setVisibility change it afterwards, and remove detaches it. All of them go through
 * the same WindowManager and layout fields. A tap opens FeedbackCenterActivity, clears the count
 * and logs an analytics event tagged with the refer string given at construction.
 */
package com.belvilor.android.general_women.feedback;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.ui.FeedbackCenterActivity;

/**
 * 浮动窗口
 * */
public class FbFloatingWindowService{
	
	private Activity mActivity;
	
	private WindowManager mWindowManager;
	private RelativeLayout mFloatLayout;
	private TextView mFloatView;
	private String mRefer;
	
	public FbFloatingWindowService(Activity activity, String refer) {
		this.mRefer = refer;
		this.mActivity = activity;
		createView();
	}
	
	
	private void createView() {  
		mWindowManager = this.mActivity.getWindowManager();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key events and input focus stay with the Activity underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // With BOTTOM|RIGHT gravity these offsets count inward from the right and bottom edges:
        // 10dp and 50dp.
        layoutParams.x = ScreenUtil.dip2px(mActivity, 10);
        layoutParams.y = ScreenUtil.dip2px(mActivity, 50);
        mFloatLayout = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.include_fb_fv, null);
        mFloatView = (TextView) mFloatLayout.findViewById(R.id.tv_tip_size);
        // The count text starts hidden until setCount receives a non-zero value.
        mFloatView.setVisibility(View.GONE);
        mWindowManager.addView(mFloatLayout, layoutParams);
        mFloatLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedbackCenterActivity.invoke(mActivity);
				setCount(0);
				Analytics.getInstance().event("fec", "refer:" + mRefer);
			}
		});
    }
	
	public void setCount(int count) {
		// Zero hides the badge text; any other value, negative included, is shown as its decimal
		// string.
		if(count == 0) {
			mFloatView.setVisibility(View.GONE);
		} else {
			mFloatView.setVisibility(View.VISIBLE);
			mFloatView.setText(String.valueOf(count));
		}
	}
	
	public void setVisibility(int visibility) {
		mFloatLayout.setVisibility(visibility);
	}
	
	/**
	 * Call this before the Activity goes away, since the view is attached to that Activity's
	 * window.
	 */
	public void remove() {
		if(mFloatLayout != null)
			mWindowManager.removeView(mFloatLayout);
	}
}
