/*
 * Overlays the video and turns landscape touch drags into volume, brightness and seek changes, and
 * handles the volume keys, showing a percentage or time panel for each. Touch events go to
 * CommonGestures, which calls back into mTouchListener. onGestureBegin records the starting
 * brightness and volume, each slide adds its percent to that starting value, and onGestureEnd
 * applies any pending seek through the Player. setPlayHelper must be called before the first touch
 * or key event, since both paths query the Player's fragment. MHandler hides the panels after
 * short delays.
 */
package com.belvilor.android.general_women.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvilor.android.general_women.R;

import io.vov.vitamio.utils.StringUtils;

import java.text.NumberFormat;

/**
 * 控制器容器<br>
 * 
 */
public class PlayController extends RelativeLayout {

	// 隐藏提示层的消息
	private static final int				MSG_HIDE_OPERATION_VOLLUM	= 3000;
	private static final int				MSG_HIDE_OPERATION_TIMING	= 3001;
	private static final int				MSG_HIDE_OPERATION_BRIGHTNESS	= 3002;
	private AudioManager 					mAM;
	private int 							mMaxVolume;
	/**
	 * Starting volume and brightness are recorded in onGestureBegin. Slides are measured from
	 * these stored values, not from the live ones, so the changes within one drag do not compound.
	 */
	private int 							mVolume	= 0;
	private float 							mBrightness	= 0.01f;

	/**
	 * Seek target from the latest horizontal slide. It is applied at gesture end only when
	 * mPositionChanged is set, and the flag is then cleared.
	 */
	private long 							mNewPosition;
	private boolean 						mPositionChanged;

	private CommonGestures 					mGestures;

	private Activity 				mContext;

	private TextView 						tv_drag_time;
	private ImageView 						iv_drag_forward, iv_drag_back;
	private LinearLayout 					ll_timing;

	private TextView 						tv_brightness_percent;
	private ImageView 						iv_brightness;
	private LinearLayout 					ll_brightness;

	private TextView 						tv_volume_percent;
	private ImageView 						iv_volume;
	private LinearLayout 					ll_volume_center;

	private Handler 						mHandler;

	private Player 				mPlayer;

	/**开始初始化触屏手势*/
	private CommonGestures.TouchListener	mTouchListener				= new CommonGestures.TouchListener() {

		@Override
		public void onSingleTap() {
		}

		@Override
		public void onRightSlide(float percent) {
			// The percent scales the full volume range and is added to the starting volume: with
			// max 15, percent 0.2 and start 5, the result is 3 + 5 = 8, shown as 53%.
			setVolume((int) (mMaxVolume * percent) + mVolume);
		}

		@Override
		public void onMidVertical() {
		}

		@Override
		public void onLeftSlide(float percent) {
			setBrightness(mBrightness + percent);
			// The panel shows the value read back from the window, so it reflects the clamp in
			// setBrightness; a start of 0.5 plus 0.7 shows 100%.
			setBrightnessScale(mContext.getWindow().getAttributes().screenBrightness);
		}

		@Override
		public void onLongPress() {
		}

		@Override
		public void onHorizontalSlide(float percent, boolean isFromLeft) {

			setTimlingScale(percent, isFromLeft);
		}

		@Override
		public void onGestureEnd() {
			// Only a horizontal slide sets the flag, so a volume or brightness drag ends without
			// seeking.
			if (mPositionChanged) {
				mPlayer.seekToPos(mNewPosition);
			}
			mPositionChanged = false;
			// The volume and brightness panels hide at once, while the timing panel waits for its
			// delayed hide message.
			ll_brightness.setVisibility(View.GONE);
			ll_volume_center.setVisibility(View.GONE);
		}

		@Override
		public void onGestureBegin() {
			
			mBrightness = mContext.getWindow().getAttributes().screenBrightness;
			mVolume = mAM.getStreamVolume(AudioManager.STREAM_MUSIC);
			mNewPosition = mPlayer.getPlayVideoView().getDuration();
			// A negative screenBrightness means the window follows the system setting, so the
			// baseline falls back to 0.5. Values between 0 and 0.01 are raised to the 0.01 floor.
			if (mBrightness <= 0) {
				mBrightness = 0.5f;
			}
			if (mBrightness < 0.01f) {
				mBrightness = 0.01f;
			}
			if (mVolume < 0) {
				mVolume = 0;
			}
		}

		@Override
		public void onDoubleTap() {
		}

		@Override
		public void onScale(float scaleFactor, int state) {
		}

	};

	public PlayController(Context context) {
		super(context);
		init(context);
	}

	public PlayController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The view must be created with an Activity context, because the cast throws otherwise and
		// the window is needed for brightness.
		mContext = (Activity) context;
		// The handler is bound to the looper of the thread running init, and it carries the
		// delayed hide messages.
		mHandler = new MHandler();
		LayoutInflater.from(mContext).inflate(R.layout.include_play_controller, this);
		tv_drag_time = (TextView) findViewById(R.id.tv_drag_time);
		iv_drag_forward = (ImageView) findViewById(R.id.iv_drag_forward);
		iv_drag_back = (ImageView) findViewById(R.id.iv_drag_back);
		ll_timing = (LinearLayout) findViewById(R.id.ll_timing);

		tv_brightness_percent = (TextView) findViewById(R.id.tv_brightness_percent);
		iv_brightness = (ImageView) findViewById(R.id.iv_brightness);
		ll_brightness = (LinearLayout) findViewById(R.id.ll_brightness);

		tv_volume_percent = (TextView) findViewById(R.id.tv_volume_percent);
		iv_volume = (ImageView) findViewById(R.id.iv_volume);
		ll_volume_center = (LinearLayout) findViewById(R.id.ll_volume_center);

		mAM = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// The music stream's maximum volume is read once; setVolume clamps to it and divides by it
		// to get the percent.
		mMaxVolume = mAM.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		mGestures = new CommonGestures(mContext);
		mGestures.setTouchListener(mTouchListener);
	}

	/**
	 * 设置外部调用类
	 */
	public void setPlayHelper(Player helper) {
		mPlayer = helper;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A locked player consumes every touch, so nothing underneath reacts.
		if (mPlayer.getPlayFragment().isLocked()) {
			return true;
		}
		// Gestures apply only in landscape. The parent is told not to intercept, so vertical and
		// horizontal drags are not stolen.
		if (mPlayer.getPlayFragment().getPlayMode() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			getParent().requestDisallowInterceptTouchEvent(true);
			mGestures.onTouchEvent(event);
		} else {
			return super.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mPlayer.getPlayFragment().isLocked()) {
			return true;
		}
		// Volume keys are handled here only outside portrait. The overlay hides 1 second after
		// the last press.
		if (mPlayer.getPlayFragment().getPlayMode() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			return super.dispatchKeyEvent(event);
		}
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// One step per press: the key's up event is consumed without a change.
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				break;
			}
			// The volume is re-read on each press, so a change made elsewhere is stepped from
			// rather than overwritten: 7 with volume up becomes 8.
			mVolume = mAM.getStreamVolume(AudioManager.STREAM_MUSIC);
			int ratio = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1;
			setVolume(mVolume + ratio);
			mHandler.removeMessages(MSG_HIDE_OPERATION_VOLLUM);
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_OPERATION_VOLLUM, 1000);
			break;
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			return super.dispatchKeyEvent(event);
		default:
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	private void setVolume(int volume) {

		if (volume > mMaxVolume) {
			volume = mMaxVolume;
		} else if (volume < 0) {
			volume = 0;
		}
		// Flags 0 asks for no system volume UI; this overlay's own panel is shown instead.
		mAM.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

		// For example, 8 of 15 gives about 0.533.
		setVolumeScale((float) volume / mMaxVolume);
	}

	private void setVolumeScale(float scale) {
		ll_timing.setVisibility(View.GONE);
		ll_brightness.setVisibility(View.GONE);
		ll_volume_center.setVisibility(View.VISIBLE);
		tv_volume_percent.setText(coverPercent(scale));
		// Only a scale of exactly 0 shows the mute icon.
		if (scale == 0) {
			iv_volume.setImageResource(R.drawable.bg_player_mute);
		} else {
			iv_volume.setImageResource(R.drawable.bg_player_volume);
		}
	}

	private void setBrightness(float brightness) {

		WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
		lp.screenBrightness = brightness;
		// The value is clamped to 0.01..1.0, so this method never sets the window fully dark.
		if (lp.screenBrightness > 1.0f) {
			lp.screenBrightness = 1.0f;
		} else if (lp.screenBrightness < 0.01f) {
			lp.screenBrightness = 0.01f;
		}
		mContext.getWindow().setAttributes(lp);
	}

	private void setBrightnessScale(float scale) {
		ll_timing.setVisibility(View.GONE);
		ll_volume_center.setVisibility(View.GONE);
		ll_brightness.setVisibility(View.VISIBLE);
		tv_brightness_percent.setText(coverPercent(scale));
		// The darkness icon appears only at the 0.01 floor.
		if (scale <= 0.01f) {
			iv_brightness.setImageResource(R.drawable.bg_player_darkness);
		} else {
			iv_brightness.setImageResource(R.drawable.bg_player_brightness);
		}

	}

	/**
	 * percent scales the full duration and is added to the current position. A target before the
	 * start is taken as 0; a target past the end is ignored, and the previous target is kept.
	 */
	private void setTimlingScale(float percent, boolean isFromLeft) {
		long duration = mPlayer.getPlayVideoView().getDuration();
		long timing = mPlayer.getPlayVideoView().getCurrentPosition();
		// With duration 600000 ms, position 120000 and percent 0.1, the target is 180000; percent
		// -0.3 gives -60000, which is taken as 0.
		long changeTo = Math.max(0, (long) (duration * percent) + timing);
		if (changeTo <= duration) {
			mNewPosition = changeTo;
			mPositionChanged = true;
			// 隐藏声音与屏幕亮度的调节提示
			ll_brightness.setVisibility(View.GONE);
			ll_volume_center.setVisibility(View.GONE);

			ll_timing.setVisibility(View.VISIBLE);
			// At position 0, "0" is shown instead of the target.
			tv_drag_time.setText(StringUtils.generateTime(timing == 0 ? 0 : changeTo));
			iv_drag_back.setVisibility(isFromLeft ? View.GONE : View.VISIBLE);
			iv_drag_forward.setVisibility(isFromLeft ? View.VISIBLE : View.GONE);
			mHandler.removeMessages(MSG_HIDE_OPERATION_TIMING);
			// Each accepted slide restarts the 500 ms hide timer, so the panel stays visible while
			// dragging.
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_OPERATION_TIMING, 500);
		}
	}

	/**
	 * Each message code hides the one panel that matches it.
	 */
	private class MHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_OPERATION_VOLLUM:
				ll_volume_center.setVisibility(View.GONE);
				break;
			case MSG_HIDE_OPERATION_TIMING:
				ll_timing.setVisibility(View.GONE);
				break;
			case MSG_HIDE_OPERATION_BRIGHTNESS:
				ll_brightness.setVisibility(View.GONE);
				break;
			}
		}
	}

	private String coverPercent(float scale) {
		// Whole-number percent in the default locale, so 0.533 becomes "53%" in an English locale.
		NumberFormat format = NumberFormat.getPercentInstance();
		format.setMaximumFractionDigits(0);
		return format.format(scale);
	}

}
