/*
 * Title bar that inflates include_base_title_bar into itself and exposes its child views as public
 * fields, so screens can set them up directly. Only the back view gets a listener: tapping it
 * finishes the hosting Activity unless setTitleBackInvalid has disabled it. The other helpers
 * change the background, hide the navigation area or toggle the action button.
 */
package com.belvilor.android.general_women.ui.extendviews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilor.android.general_women.R;

/**
 * 扩展标题栏，含有标题内容、返回图标、导航信息区域、搜索按钮
 */
public class BaseTitleBar extends LinearLayout implements View.OnClickListener {

	public TextView mTitleContent;        // 标题内容
	public View mBackView;                // 返回按钮
	public ImageView mImageLogo;         // Logo图标
	public ImageButton mImageSearch;     // 搜索图标
	public ImageButton mImageMenu;       // 导航图标
	public ImageButton mImageLike;       // 喜欢图标
	public Button mAction;               // 履历，修改等action
	public View mNaviView;               //导航信息区域
	public View mTitleBarView;           //标题栏view
	
	public BaseTitleBar(Context context) {
		super(context);
		init();
	}

	public BaseTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Inflates with this view as the root, so the layout's children become this bar's children
		// before the lookups below. Every field stays null until this runs.
		LayoutInflater.from(getContext()).inflate(R.layout.include_base_title_bar, this);
		mTitleBarView = findViewById(R.id.v_title_bar);
		mBackView = findViewById(R.id.v_back);
		mImageLogo = (ImageView) findViewById(R.id.img_logo);
		mTitleContent = (TextView) findViewById(R.id.tv_title_content);
		mNaviView = findViewById(R.id.v_navi_area);
		mImageSearch = (ImageButton)findViewById(R.id.img_search);
		mImageMenu = (ImageButton)findViewById(R.id.img_menu);
		mImageLike = (ImageButton)findViewById(R.id.img_like);
		mAction = (Button) findViewById(R.id.btn_action);

		mBackView.setOnClickListener(this);
	}
	
	/**
	 * 设置标题背景资源
	 * @param resId
	 */
	public void setTitleBgResource(int resId){
		mTitleBarView.setBackgroundResource(resId);
	}

	@Override
	public void onClick(View v) {
		// Finishes only when the back view is enabled and the context is an Activity; otherwise
		// the tap is ignored.
		if (mBackView.isEnabled()&&getContext() instanceof Activity) {
			((Activity)getContext()).finish();
		}
	}

	/**
	 * 设置标题的返回按钮失效
	 */
	public void setTitleBackInvalid() {
		// The back view stays visible but no longer finishes the Activity.
		mBackView.setEnabled(false);
	}

	/**
	 * 设置导航区域隐藏
	 */
	public void setNaviViewHide() {
		this.mNaviView.setVisibility(View.GONE);
	}

	/**
	 *  设置Action按钮的显示状态
	 *  @param visiable true 可见 ,false 隐藏
	 */
	public void setActionVisible(boolean visiable) {
		// Hiding uses GONE, so the button gives up its space in the layout.
		if(visiable) {
			this.mAction.setVisibility(View.VISIBLE);
		}
		else {
			this.mAction.setVisibility(View.GONE);
		}
	}


}
