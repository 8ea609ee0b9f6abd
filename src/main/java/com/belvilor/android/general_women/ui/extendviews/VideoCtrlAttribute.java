/*
 * Compound view that inflates the video-card layout into itself, exposes its child views as public
 * fields, and switches their visibility through a small set of preview states. A caller moves
 * through previewBegin while the clip loads, updateLoadingProgress during loading, and
 * previewPrepared once playback shows, then previewCompletion or previewStop. Each state method
 * sets the cover, spinner, percentage, mute, countdown and play-area views together, so the result
 * does not depend on which state came before. The text setters wrap a value in a span colored with
 * main_color and render it through Html.fromHtml.
 */
package com.belvilor.android.general_women.ui.extendviews;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;

public class VideoCtrlAttribute extends LinearLayout {

	public ImageView mVideoImage; // 视频封面
	public ImageView mVideoMute; // 视频静音
	public TextView mVideoTimeCount; // 视频左上角预览倒计时
	public ImageView mLoadingBar;//加载进度
	private TextView mLoadrate;//加载进度百分比
	
	public ViewGroup mPlayArea;//播放区
	public TextView mVideoReplay;
	public TextView mVideoPlay;
	public TextView mVideoClickPlay;

	public TextView mVideoDesc;//标题
	public TextView mPlayCount;//播放次数
	public ImageView mSourceTypeTv;//类型 如 科技   动画  美女
	public TextView mPubTimeTv;//距现在发布时间
	public TextView mDurationTv;//时长

	/**
	 * Rotation for the loading indicator. previewBegin attaches it, and the other three state
	 * methods detach it with setAnimation(null) whenever the indicator is hidden.
	 */
	private Animation mLoadingAnim;

	public VideoCtrlAttribute(Context context) {
		super(context);
		init();
	}

	public VideoCtrlAttribute(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Called from both constructors. Inflating with this as root attaches the layout's views to
	 * this LinearLayout, so every findViewById below searches inside it and must run after the
	 * inflate.
	 */
	public void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.include_video_ctrl_attr, this);
		mVideoImage = (ImageView) findViewById(R.id.img_video);
		mVideoMute = (ImageView) findViewById(R.id.img_mute);
		mVideoTimeCount = (TextView) findViewById(R.id.tv_time_count);
		mLoadingBar = (ImageView) findViewById(R.id.iv_loading);
		mLoadrate = (TextView)findViewById(R.id.load_rate);
		mLoadingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animation);
		// A linear interpolator keeps the rotation at a constant speed through each cycle.
		mLoadingAnim.setInterpolator(new LinearInterpolator());

		mPlayArea = (ViewGroup) findViewById(R.id.v_play_area);
		mVideoReplay = (TextView) findViewById(R.id.tv_replay_preview);
		mVideoPlay = (TextView) findViewById(R.id.tv_play_video);
		mVideoClickPlay = (TextView) findViewById(R.id.tv_click_play_preview);
		
		mVideoDesc = (TextView) findViewById(R.id.tv_video_desc);
		mPlayCount = (TextView)findViewById(R.id.tv_play_count);
		mPubTimeTv = (TextView)findViewById(R.id.tv_pub_time);
		mDurationTv = (TextView)findViewById(R.id.tv_duration);
		mSourceTypeTv = (ImageView)findViewById(R.id.iv_tag);
	}

	/**
	 * 预览已准备加载
	 */
	public void previewPrepared() {
		// The cover, spinner, percentage and play area are all hidden, and only the mute toggle
		// and countdown are shown.
		mVideoImage.setVisibility(View.GONE);
		mLoadingBar.setVisibility(View.GONE);
		mLoadingBar.setAnimation(null);
		mLoadrate.setVisibility(View.GONE);
		mPlayArea.setVisibility(View.GONE);
		mVideoMute.setVisibility(View.VISIBLE);
		mVideoTimeCount.setVisibility(View.VISIBLE);
	}

	/**
	 * 预览播放完后
	 */
	public void previewCompletion() {
		// The cover and play area return, while the mute toggle, countdown and loading indicators
		// are hidden.
		mVideoImage.setVisibility(View.VISIBLE);
		mPlayArea.setVisibility(View.VISIBLE);
		mVideoMute.setVisibility(View.GONE);
		mVideoTimeCount.setVisibility(View.GONE);
		mLoadingBar.setVisibility(View.GONE);
		mLoadingBar.setAnimation(null);
		mLoadrate.setVisibility(View.GONE);
	}

	/**
	 * 停止预览，只显示封面
	 */
	public void previewStop() {
		mVideoImage.setVisibility(View.VISIBLE);
		mLoadingBar.setVisibility(View.GONE);
		mLoadingBar.setAnimation(null);
		mLoadrate.setVisibility(View.GONE);
		// Clears the percentage so no stale progress stays on the hidden label.
		mLoadrate.setText("0%");
		mVideoMute.setVisibility(View.GONE);
		mVideoTimeCount.setVisibility(View.GONE);
		mPlayArea.setVisibility(View.GONE);
		mVideoClickPlay.setVisibility(View.GONE);
	}

	/**
	 * 开始预览，开始加载
	 */
	public void previewBegin() {
		mVideoImage.setVisibility(View.VISIBLE);
		mLoadingBar.setVisibility(View.VISIBLE);
		// Attaches the rotation; each of the other state methods clears it again.
		mLoadingBar.setAnimation(mLoadingAnim);
		mLoadrate.setText("0%");
		mLoadrate.setVisibility(View.VISIBLE);
		mVideoMute.setVisibility(View.GONE);
		mVideoTimeCount.setVisibility(View.GONE);
		mPlayArea.setVisibility(View.GONE);
		mVideoClickPlay.setVisibility(View.GONE);
		// The mute icon follows the stored preference, which defaults to true when unset: true
		// selects ic_unmute and false selects ic_mute.
		mVideoMute.setImageResource(PrefsUtil.getBooleanPrefs("flag_pre_view_mute", true) ? R.drawable.ic_unmute: R.drawable.ic_mute);
	}

	/**
	 * 加载进度
	 * @param progress
	 */
	public void updateLoadingProgress(final int progress) {
		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Posted through runOnUiThread so this method may be called from any thread. This
				// requires the view's context to be an Activity, or the cast throws
				// ClassCastException. A progress of 42 shows as 42%.
				mLoadrate.setText(progress + "%");
			}
		});
	}
	
	/**
	 * Puts timeCount inside a font tag colored with the decimal value of main_color and passes it
	 * as the format argument of video_time_count. The span only appears if that string has a
	 * placeholder for it.
	 */
	public void setPreviewTimeCount(String timeCount) {
		int color = getResources().getColor(R.color.main_color);
		String content = getContext().getString(R.string.video_time_count,
				"<font color='" + color + "'>" + timeCount + "</font>");
		mVideoTimeCount.setText(Html.fromHtml(content));
	}

	/**
	 * Same pattern as setPreviewTimeCount, but the highlighted value is fixed text and the result
	 * goes to the replay label.
	 */
	public void setPreviewCompletion() {
		int color = getResources().getColor(R.color.main_color);
		String content = getContext().getString(R.string.video_end_time_count,
				"<font color='" + color + "'>6秒</font>");
		mVideoReplay.setText(Html.fromHtml(content));
	}

	/**
	 * Highlights the given text in main_color inside video_play_video and shows the result on the
	 * play label.
	 */
	public void setPlayBtnText(String full) {
		int color = getResources().getColor(R.color.main_color);
		String content = getContext().getString(R.string.video_play_video,
				"<font color='" + color + "'>" + full + "</font>");
		mVideoPlay.setText(Html.fromHtml(content));
	}

	/**
	 * Only shows the click-to-play label; previewStop and previewBegin are the calls that hide it
	 * again.
	 */
	public void setClickPlayBtn() {
		mVideoClickPlay.setVisibility(View.VISIBLE);
	}

}
