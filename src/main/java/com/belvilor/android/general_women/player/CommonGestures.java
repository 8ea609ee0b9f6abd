package com.belvilor.android.general_women.player;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 播放器的触屏手势: 单击, 双击, 长按, 缩放, 以及左/中/右的竖向滑动和横向滑动.
 * <p>
 * A drag is horizontal or vertical as it first moves, and stays so until the finger is lifted. A
 * vertical drag belongs to the third of the screen it starts in. Slide percents count from where
 * the drag started: vertical ones over the screen height (up is positive), horizontal ones over
 * the screen width (rightwards is positive).
 */
public class CommonGestures {

	public static final int SCALE_STATE_BEGIN = 0;
	public static final int SCALE_STATE_SCALING = 1;
	public static final int SCALE_STATE_END = 2;

	private static final int DRAG_NONE = 0;
	private static final int DRAG_HORIZONTAL = 1;
	private static final int DRAG_VERTICAL = 2;

	private Activity mContext;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;
	private TouchListener mListener;
	private int mDragType = DRAG_NONE;

	public CommonGestures(Activity ctx) {
		mContext = ctx;
		mGestureDetector = new GestureDetector(ctx, new PlayGestureListener());
		mScaleDetector = new ScaleGestureDetector(ctx, new PlayScaleListener());
	}

	public void setTouchListener(TouchListener l) {
		mListener = l;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Without a listener, events are not consumed and the detectors are not fed.
		if (mListener == null) {
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// Each new touch decides its drag direction afresh.
			mDragType = DRAG_NONE;
			mListener.onGestureBegin();
		}
		mScaleDetector.onTouchEvent(event);
		// While a pinch is in progress, the gesture detector is not fed, so no scroll or tap fires
		// during scaling.
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Only UP or CANCEL ends the gesture. A POINTER_UP, when one of several fingers lifts,
			// does not.
			mListener.onGestureEnd();
		}
		// Every event is consumed so that the later MOVE and UP events arrive here.
		return true;
	}

	private class PlayGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// e1 is null when the detector missed the down. Multi-finger drags are ignored.
			if (e1 == null || e2.getPointerCount() > 1) {
				return false;
			}
			float dx = e2.getX() - e1.getX();
			// Reversed because screen y grows downwards, so up comes out positive.
			float dy = e1.getY() - e2.getY();
			if (mDragType == DRAG_NONE) {
				// Fixed on the first scroll of the touch. A tie (|dx| == |dy|) counts as vertical.
				mDragType = Math.abs(dx) > Math.abs(dy) ? DRAG_HORIZONTAL : DRAG_VERTICAL;
			}
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			if (mDragType == DRAG_HORIZONTAL) {
				// Relative to the whole display, not the view: 540px on a 1080px-wide screen gives
				// 0.5. dx == 0 reports isFromLeft false.
				mListener.onHorizontalSlide(dx / dm.widthPixels, dx > 0);
			} else if (e1.getX() < dm.widthPixels / 3f) {
				mListener.onLeftSlide(dy / dm.heightPixels);
			} else if (e1.getX() > dm.widthPixels * 2 / 3f) {
				mListener.onRightSlide(dy / dm.heightPixels);
			} else {
				mListener.onMidVertical();
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			mListener.onSingleTap();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			mListener.onDoubleTap();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			mListener.onLongPress();
		}
	}

	private class PlayScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mListener.onScale(detector.getScaleFactor(), SCALE_STATE_BEGIN);
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Returning true makes the next getScaleFactor relative to this event, so factors are
			// per step, not cumulative.
			mListener.onScale(detector.getScaleFactor(), SCALE_STATE_SCALING);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mListener.onScale(detector.getScaleFactor(), SCALE_STATE_END);
		}
	}

	/**
	 * 手势回调
	 */
	public interface TouchListener {

		/** A finger went down. */
		void onGestureBegin();

		/** The last finger went up. */
		void onGestureEnd();

		/** Vertical drag in the left third; percent of the screen height since the drag began, up positive. */
		void onLeftSlide(float percent);

		/** Vertical drag in the right third; percent as for onLeftSlide. */
		void onRightSlide(float percent);

		/** Vertical drag in the middle third. */
		void onMidVertical();

		/**
		 * Horizontal drag; percent of the screen width since the drag began, rightwards positive.
		 * isFromLeft is true for a drag rightwards (forwards).
		 */
		void onHorizontalSlide(float percent, boolean isFromLeft);

		void onSingleTap();

		void onDoubleTap();

		void onLongPress();

		/** state: SCALE_STATE_BEGIN, SCALE_STATE_SCALING or SCALE_STATE_END. */
		void onScale(float scaleFactor, int state);
	}
}
