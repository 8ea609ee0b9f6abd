/*
 * Hosts a video header view that the user can drag down into a small window docked at the bottom
 * of this layout and back up to full size, using a ViewDragHelper whose callback records the
 * header's top and left and turns them into vertical and horizontal offsets between 0 and 1.
 * Touches pass from onInterceptTouchEvent and onTouchEvent into the helper, which moves the
 * header. Each position change shrinks the header's layout params and requests a layout, and
 * onLayout then places the header from the stored position. When movement settles, the callback
 * sets the slide state, the requested orientation and the media controller's sliding flag, and
 * notifies the listener. setPlayFragment must be called before any touch, minimize or maximize,
 * because all of them read the fragment.
 */
package com.belvilor.android.general_women.ui.extendviews;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.feedback.FbFloatingWindowService;
import com.belvilor.android.general_women.player.PlayFragment;
import com.belvilor.android.general_women.ui.PlayActivity;

import java.util.ArrayList;

public class SlipVideoLayout extends RelativeLayout{

	/**
	 * Set on a tap-sized ACTION_UP while the header is fully expanded. While it is set, the next
	 * ACTION_DOWN cancels the helper and is not intercepted, so children get the tap. It is
	 * cleared only by a move of more than 10 px right or down.
	 */
	private boolean isTapTouch;

	private Activity mActivity;

	private enum SlideState{
		EXPANDED,
		COLLAPSED
	}
	private final ViewDragHelper mDragHelper;

	/**
	 * Recomputed in every onLayout as this view's size minus the header's measured size. They are
	 * the divisors for the drag offsets and the ranges reported to the helper.
	 */
	private int mVerticalDragRange;
	private int mHorizontalDragRange;

	private RelativeLayout mHeaderView;


	private PanelSlideListener mSlideListener;

	private boolean isEnable = true;

	private PlayFragment mPlayFragment;

	/**
	 * Starts as EXPANDED and is carried across instance-state save and restore.
	 */
	private SlideState mSlideState = SlideState.EXPANDED;

	/**
	 * Recorded only by onInterceptTouchEvent on ACTION_DOWN. onTouchEvent uses them for tap
	 * detection, and the idle callback uses the y value to decide whether sensor orientation is
	 * allowed.
	 */
	private float mInitialMotionX;
	private float mInitialMotionY;

	/**
	 * A vertical offset of 0 means the header top is at the top padding, and 1 means it is at the
	 * bottom of its range. The code tests both ends with exact equality.
	 */
	private float mVerticalDragOffset;
	private float mHorizontalDragOffset;
	/**
	 * Last header position reported by the helper. onLayout reuses it so a relayout does not snap
	 * the header back to the origin.
	 */
	private int mTop;
	private int mLeft;

	private FbFloatingWindowService mFloatingWin;

	/**
	 * Sets the panel slide listener
	 *
	 * @param listener
	 */
	public void setPanelSlideListener(PanelSlideListener listener) {
		mSlideListener = listener;
	}



	/**
	 * Listener for monitoring events about sliding panels.
	 */
	public interface PanelSlideListener {
		/**
		 * Called when a sliding panel's position changes
		 *
		 * @param panel       The child view that was moved
		 * @param slideOffset The new offset of this sliding pane within its range, from 0-1
		 */
		 void onPanelSlide(View panel, float slideOffset);

		/**
		 * Called when a sliding panel becomes fully collapsed.
		 *
		 * @param panel The child view that was slid to collapsed.
		 */
		 void onPanelCollapsed(View panel);

		/**
		 * Called when a sliding panel expands.
		 *
		 * @param panel The child view that expanded
		 */
		 void onPanelExpanded(View panel);

		/**
		 * Called when a drawer becomes anchored.
		 *
		 * @param panel The child view that expanded
		 */
		 void onPanelAnchored(View panel);
	}

	public void setFloatingWindow(FbFloatingWindowService mFloatingWin) {
		this.mFloatingWin = mFloatingWin;
	}
    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
    }
    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
    }

	/**
	 * Sends the "psw" event with "slip:" plus the flag. It is called with 1 when a released drag
	 * heads for the small window.
	 */
	private void analyticsToSmallWin(int flag) {
		Analytics.getInstance().event("psw",  "slip:" + flag);
	}

	public boolean enableDrag() {
		// Dragging is allowed only in portrait play mode; in other modes touches still run but the
		// drag helper never sees them.
		return mPlayFragment.getPlayMode() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/**
	 * Simple constructor to use when creating a SlipVideoLayout from code.
	 *
	 * @param context The parent context
	 */
	public SlipVideoLayout(Context context) {
		this(context, null);
	}

	/**
	 * Constructor that is called when inflating SlipVideoLayout from XML.
	 *
	 * @param context The parent context
	 * @param attrs The XML attributes.
	 */
	public SlipVideoLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The base constructor for SlipVideoLayout.
	 *
	 * @param context  The parent context
	 * @param attrs The XML attributes.
	 * @param defStyle The default style to apply to this view. If 0, no style will be applied
	 *                 (beyond what is included in the theme). This may either be an attribute
	 *                 resource, whose value will be retrieved from the current theme, or an
	 *                 explicit style resource.
	 */
	public SlipVideoLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The context is cast to Activity, so building this view from any other context throws
		// ClassCastException.
		mActivity = (Activity) context;
		// Initialize the drag helper with us and a fixed sensitivity value
		mDragHelper = ViewDragHelper.create(this, 0.5f, new DragHelperCallback());
		mDragHelper.abort();
	}

	/**
	 * Persists only the slide state, written as the enum constant's name. A stored name that
	 * matches no constant is read back as COLLAPSED.
	 */
	private static class SavedState extends BaseSavedState {
		SlideState mSlideState;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			try {
				mSlideState = Enum.valueOf(SlideState.class, in.readString());
			} catch (IllegalArgumentException e) {
				mSlideState = SlideState.COLLAPSED;
			}
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(mSlideState.toString());
		}

		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		ss.mSlideState = mSlideState;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state came from this class's onSaveInstanceState.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		mSlideState = ss.mSlideState;
	}

	@Override
	protected void onFinishInflate() {
		mHeaderView = (RelativeLayout) findViewById(R.id.v_video_header);
	}


	public void setPlayFragment(PlayFragment fragment){
		mPlayFragment = fragment;
	}

	public boolean isSmallStatus(){
		return mSlideState == SlideState.COLLAPSED;
	}

	public void enable(boolean enable){
		isEnable = enable;
	}

	public RelativeLayout getHeaderLayout(){
		return mHeaderView;
	}

	/**
	 * Does nothing while disabled. It sets EXPANDED at once, before the animation ends, so when
	 * the helper goes idle at offset 0 onPanelExpanded is not dispatched for this slide.
	 */
	public void maximize() {
		if (isEnable) {
			smoothSlideTo(0);
			mSlideState = SlideState.EXPANDED;
		}
	}

    /**
     * 视频播放界面缩小
     */
    public void minimize() {
		// If playback has completed, the player is hidden and portrait is forced with no slide.
		// Otherwise, when enabled, the header animates to the docked position, the controls are
		// hidden and marked as sliding, and the one-time tip is offered.
		if (mPlayFragment.isComplition()) {
			mPlayFragment.getPlayer().hiddenPlayer();
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else if (isEnable) {
			smoothSlideTo(1);
			mSlideState = SlideState.COLLAPSED;
			mPlayFragment.getMediaController().hide();
			mPlayFragment.getMediaController().setSliping(true);
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			helpTip();
		}
	}

	//缩小滑动教程提示语
	private void helpTip(){
		// The flag is saved only in the tip's click handler, so until the tip is tapped every
		// minimize adds a tip again.
		boolean flag = PrefsUtil.getBooleanPrefs("flag_slipvideo_tip", false);
		if (!flag) {
			if(mFloatingWin != null){
				// The floating feedback window is hidden while the tip covers the screen and is
				// shown again when the tip is tapped.
				mFloatingWin.setVisibility(GONE);
			}

			//添加操作提示
			final ViewGroup contentView = (ViewGroup) mActivity.getWindow().findViewById(android.R.id.content);
			// Inflated with no parent and added to the activity's content view, so it overlays the
			// whole window rather than this layout.
			final RelativeLayout tipView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.include_slipvideo_tip,null);
			contentView.addView(tipView);

			tipView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					contentView.removeView(tipView);
					PrefsUtil.saveBooleanPrefs("flag_slipvideo_tip",true);
					if (mFloatingWin != null) {
						mFloatingWin.setVisibility(VISIBLE);
					}
				}
			});

		}
	}

	/**
	 * Smoothly animate mDragView to the given top coordinate.
	 *
	 * @param slideOffset position to animate to
	 * @return true if the slideTo view was moved from its current position, false otherwise.
	 */
	private boolean smoothSlideTo(float slideOffset) {
		// Offset 1 targets this view's height minus a fixed fraction of the header's full height
		// (aspect ratio times screen width). For example, with height 1800, width 1080 and aspect
		// 0.5625, the full height is 607.5 and the fraction gives 331, so y is 1469. Any other
		// offset is linear from the top padding. The left target is always 0. It returns true when
		// the helper starts animating, and the posted invalidate then drives computeScroll.
		int topBound = getPaddingTop();
		int y;

		if (slideOffset == 1) {
			y = getHeight() - (int) (0.5454545454545454 * (mPlayFragment.getAspectRatio() * ScreenUtil.WIDTH));
		}else{
			y = (int) (topBound + slideOffset * mVerticalDragRange);
		}

		if (mDragHelper.smoothSlideViewTo(mHeaderView,0,y)) {
			ViewCompat.postInvalidateOnAnimation(this);
			return true;
		}
		return false;
	}

	@Override
	public void computeScroll() {
		// Advances the helper one frame at a time and keeps invalidating until settling ends. The
		// helper reports each step through onViewPositionChanged.
		if (mDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean wantTouchEvents = false;
		// When disabled, plain RelativeLayout interception applies.
		if (!isEnable) {
			wantTouchEvents = super.onInterceptTouchEvent(ev);
		} else {

			final int action = MotionEventCompat.getActionMasked(ev);
			final float x = ev.getX();
			final float y = ev.getY();

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					mInitialMotionX = x;
					mInitialMotionY = y;
					wantTouchEvents = false;
					// A down that follows a tap on the expanded header stops any drag and is left
					// to the children.
					if (isTapTouch) {
						mDragHelper.cancel();
						wantTouchEvents = false;
					} else {
						wantTouchEvents = isDragViewUnder((int) x, (int) y);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					float adx = (x - mInitialMotionX);
					float ady = (y - mInitialMotionY);
					// The deltas are signed, so only movement right or down beyond 10 px ends tap
					// mode.
					if ((adx > 10 || ady > 10) && isTapTouch) {
						isTapTouch = false;
						wantTouchEvents = isDragViewUnder((int) x, (int) y);
					}
					break;
			}
			wantTouchEvents = super.onInterceptTouchEvent(ev) || wantTouchEvents;


		}
		return wantTouchEvents;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean isDragViewHit = false;

		if (!isEnable) {
			isDragViewHit = super.onTouchEvent(ev);
		} else {

			// The helper sees events only in portrait play mode, but the tap and move handling
			// below still runs in every mode.
			if(enableDrag()){
				mDragHelper.processTouchEvent(ev);
			}

			final int action = ev.getAction();
			final float x = ev.getX();
			final float y = ev.getY();

			switch (action & MotionEventCompat.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Returning false for a down outside the header lets the event fall through to
					// views below.
					if (!isDragViewUnder((int) x, (int) y)) {
						return false;
					}
					break;
				case MotionEvent.ACTION_UP:
					// This relies on onInterceptTouchEvent having recorded the down position. With
					// slop 16, dx 5 and dy 10 give 125, which is below 256, so the gesture counts
					// as a tap.
					final float dx = x - mInitialMotionX;
					final float dy = y - mInitialMotionY;
					final int slop = mDragHelper.getTouchSlop();
					if (dx * dx + dy * dy < slop * slop) {
						//点击头部关闭小视频窗口,跳转到原来的全屏播放页
						if (mVerticalDragOffset == 0) {
							isTapTouch = true;
							return super.onTouchEvent(ev);
						}

						ArrayList<Video> videos = new ArrayList<>(1);
						videos.add(mPlayFragment.getCurVideo());
						long position = mPlayFragment.getVideoView().getCurrentPosition();

						PlayActivity.invoke(mActivity, videos, 0, "ppls", "", position);
						mPlayFragment.getPlayer().stopPlayVideo(true);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				case MotionEvent.ACTION_MOVE:
					final float ady = y - mInitialMotionY;
					// Unlike the tap check, this uses the absolute vertical distance, so a drag up
					// or down beyond 10 px hides the controls once and marks them as sliding.
					if (Math.abs(ady) > 10 && !mPlayFragment.getMediaController().isSliping() &&enableDrag()) {
						mPlayFragment.getMediaController().hide();
						mPlayFragment.getMediaController().setSliping(true);
					}
					break;
			}
			// Every event that reaches this point while enabled is consumed.
			isDragViewHit = true;
		}
		return isDragViewHit;
	}

	/**
	 * Check if the given point in local view coordinates falls within the bounds of the sliding
	 * panel layout.
	 */
	private boolean isDragViewUnder(int x, int y) {
		// Local touch coordinates are shifted by this view's screen position and compared with the
		// header's screen rectangle, with the right and bottom edges excluded. For example, with
		// the parent at (0,72), a touch at (100,50) becomes (100,122), which lies inside a header
		// at (0,72) of size 1080×607.
		int[] viewLocation = new int[2];
		mHeaderView.getLocationOnScreen(viewLocation);
		int[] parentLocation = new int[2];
		this.getLocationOnScreen(parentLocation);
		int screenX = parentLocation[0] + x;
		int screenY = parentLocation[1] + y;
		return
				screenX >= viewLocation[0] && screenX < viewLocation[0] + mHeaderView.getMeasuredWidth() &&
				screenY >= viewLocation[1] && screenY < viewLocation[1] + mHeaderView.getMeasuredHeight();
	}

	/**
	 * Expects x and y already in screen coordinates, and includes the right and bottom edges.
	 */
	private boolean isViewUnder(View view,int x,int y){
		int[] viewLocation = new int[2];
		view.getLocationOnScreen(viewLocation);
		return x >= viewLocation[0] && x <= viewLocation[0] + view.getMeasuredWidth() &&
				y >= viewLocation[1] && y <= viewLocation[1] + view.getMeasuredHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// First pass. Measure based on child LayoutParams width/height.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		// Children are measured with the parent's specs, but this view always takes the spec sizes
		// itself, so its children never change its own size.
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(resolveSizeAndState(widthSize, widthMeasureSpec, 0),
				resolveSizeAndState(heightSize, heightMeasureSpec, 0));

	}

	/**
	 * For UNSPECIFIED it returns size. For AT_MOST it returns the smaller value, adding the
	 * too-small flag when the spec is smaller. For EXACTLY it returns the spec size. Here size
	 * always equals the spec size, so the result is the spec size.
	 */
	public static int resolveSizeAndState(int size, int measureSpec, int childMeasuredState) {
		int result = size;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize =  MeasureSpec.getSize(measureSpec);
		switch (specMode) {
			case MeasureSpec.UNSPECIFIED:
				result = size;
				break;
			case MeasureSpec.AT_MOST:
				if (specSize < size) {
					result = specSize | MEASURED_STATE_TOO_SMALL;
				} else {
					result = size;
				}
				break;
			case MeasureSpec.EXACTLY:
				result = specSize;
				break;
		}
		return result | (childMeasuredState&MEASURED_STATE_MASK);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Recomputed on each layout because dragging keeps changing the header's size.
		mVerticalDragRange = getHeight() - mHeaderView.getMeasuredHeight();
		mHorizontalDragRange = getWidth() - mHeaderView.getMeasuredWidth();

		// Until the header is fully docked it is placed at x 0 and the stored top. At exactly
		// offset 1 it is pinned to the bottom edge at the stored left, so a sideways drag of the
		// small window is kept.
		if(mVerticalDragOffset != 1) {
            mHeaderView.layout(0, mTop, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight() + mTop);
		}else{
			mHeaderView.layout(mLeft, getHeight() - mHeaderView.getMeasuredHeight(),
					mLeft + mHeaderView.getMeasuredWidth(), getHeight());
		}

	}

	private void onPanelDragged(int newTop, int newLeft) {

		final int topBound = getPaddingTop();
		final int leftBound = getPaddingLeft();

		// For example, with top 700, padding 0 and a range of 1200, the offset is about 0.583.
		mVerticalDragOffset = (float) (newTop - topBound) / mVerticalDragRange;
		mHorizontalDragOffset = (float) (newLeft - leftBound) / mHorizontalDragRange;

		dispatchOnPanelSlide(mHeaderView);
	}

	private class DragHelperCallback extends ViewDragHelper.Callback {
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only the header can be dragged, and no other child is ever captured.
			return child == mHeaderView;
		}

		@Override
		public void onViewCaptured(View capturedChild, int activePointerId) {
			super.onViewCaptured(capturedChild, activePointerId);
		}

		@Override
		public void onViewDragStateChanged(int state) {

			switch (state){
				case ViewDragHelper.STATE_IDLE:

					// Back at the top, sliding ends, and sensor rotation is allowed if the gesture
					// began below half of ScreenUtil.HEIGHT, comparing this view's local y. Any
					// non-zero offset, including a partial position, counts as collapsed and
					// forces portrait.
					if (mVerticalDragOffset == 0) {
						mPlayFragment.getMediaController().setSliping(false);
						if(mInitialMotionY > (ScreenUtil.HEIGHT / 2)){
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
						if (mSlideState != SlideState.EXPANDED) {
							dispatchOnPanelExpanded(mHeaderView);
							mSlideState = SlideState.EXPANDED;
						}
					} else{
						if (mSlideState != SlideState.COLLAPSED) {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							dispatchOnPanelCollapsed(mHeaderView);
							mSlideState = SlideState.COLLAPSED;
						}
					}
					// A docked small window that settles more than halfway to the right stops
					// playback.
					if(mVerticalDragOffset == 1 && mHorizontalDragOffset > 0.5f){
						mPlayFragment.getPlayer().stopPlayVideo(true);
					}
					break;
				case ViewDragHelper.STATE_DRAGGING:
					break;
			}
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			mTop = top;
			mLeft = left;
			onPanelDragged(top, left);

			// Below full docking, the width and height shrink by the factor 1 - offset/2.2. At
			// offset 0.5 the factor is about 0.773, so a width of 1080 becomes 834. At offset 1
			// the params keep their last size.
			if(CommonUtil.hasHoneycomb() && mVerticalDragOffset != 1){

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mHeaderView.getLayoutParams();
				lp.width = (int)((1 - mVerticalDragOffset / 2.2) * ScreenUtil.WIDTH);
				lp.height = (int)((1 - mVerticalDragOffset / 2.2) * (mPlayFragment.getAspectRatio() * ScreenUtil.WIDTH));
				mHeaderView.setLayoutParams(lp);

			}

			// Forces onLayout to place the header again from mTop and mLeft with its new size.
			requestLayout();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			int top = getPaddingTop();
			int left = getPaddingLeft();

			// A downward fling, or a stop past halfway, heads for the docked position. An upward
			// fling returns to the top even when the header is past halfway.
			if(yvel > 0 || (yvel == 0 && mVerticalDragOffset > 0.5f)){
				top += getHeight() - (int)(0.5454545454545454 * (mPlayFragment.getAspectRatio() * ScreenUtil.WIDTH));

				analyticsToSmallWin(1);
			}
			if(xvel > 0 || (xvel == 0 && mHorizontalDragOffset > 0.5f)){
				left += mHorizontalDragRange;
			}

			// The horizontal target applies only when the header is already fully docked.
			// Otherwise the header settles at x 0.
			mDragHelper.settleCapturedViewAt(mVerticalDragOffset == 1?left:0, top);
			invalidate();

		}

		@Override
		public int getViewVerticalDragRange(View child) {
			return mVerticalDragRange;
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return mHorizontalDragRange;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			final int topBound = getPaddingTop();
			// The header stays between the top padding and the bottom edge, minus its own height
			// and its bottom padding.
			final int bottomBound = getHeight() - mHeaderView.getMeasuredHeight() - mHeaderView.getPaddingBottom();

			return Math.min(Math.max(top, topBound), bottomBound);
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			final int leftBound = getPaddingLeft();
			// The header stays between the left padding and the right edge minus its own width.
			final int rightBound = getWidth() - mHeaderView.getMeasuredWidth();

			return Math.min(Math.max(left, leftBound), rightBound);
		}
	}

	private void dispatchOnPanelSlide(View panel) {
		if (mSlideListener != null) {
			// Only the vertical offset is reported, and the horizontal offset is never passed on.
			mSlideListener.onPanelSlide(panel, mVerticalDragOffset);
		}
	}

	private void dispatchOnPanelExpanded(View panel) {
		if (mSlideListener != null) {
			mSlideListener.onPanelExpanded(panel);
		}
		// The accessibility event is sent even when no listener is set.
		sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
	}

	private void dispatchOnPanelCollapsed(View panel) {
		if (mSlideListener != null) {
			mSlideListener.onPanelCollapsed(panel);
		}
		sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
	}

	private void dispatchOnPanelAnchored(View panel) {
		if (mSlideListener != null) {
			mSlideListener.onPanelAnchored(panel);
		}
		sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
	}
}
