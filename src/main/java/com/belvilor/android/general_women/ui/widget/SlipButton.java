/*
 * Draws a two-state switch and toggles it on click. setChecked is the one place the state changes,
 * so a tap and a call from code both redraw and reach the listener the same way.
 */
package com.belvilor.android.general_women.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belvilor.android.general_women.R;

/**
 * On/off switch: a rounded track, in the main colour when on and grey when off, with a white knob
 * at the matching end. A tap toggles it.
 */
public class SlipButton extends View {

	private boolean mChecked;
	private OnChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public SlipButton(Context context) {
		super(context);
		init();
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setClickable(true);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setChecked(!mChecked);
			}
		});
	}

	/**
	 * Tells the listener only when the state really changes.
	 */
	public void setChecked(boolean checked) {
		// Setting the current value again redraws nothing and fires no callback.
		if (mChecked == checked) {
			return;
		}
		mChecked = checked;
		invalidate();
		if (mListener != null) {
			mListener.onChanged(this, checked);
		}
	}

	public void setOnChangedListener(OnChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The switchview dimensions are the wanted size; resolveSize lets an exact or smaller
		// limit from the parent win.
		setMeasuredDimension(
				resolveSize(getResources().getDimensionPixelSize(R.dimen.switchview_width), widthMeasureSpec),
				resolveSize(getResources().getDimensionPixelSize(R.dimen.switchview_height), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// r is half the height, so the track ends are semicircles. The knob has radius r minus 2
		// and is centred r from the chosen end: in a 100 by 40 view its centre is at x 80 when on
		// and x 20 when off, with radius 18.
		float r = h / 2;
		mRect.set(0, 0, w, h);
		mPaint.setColor(getResources().getColor(mChecked ? R.color.main_color : R.color.gray_ccc));
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(getResources().getColor(R.color.white));
		canvas.drawCircle(mChecked ? w - r : r, r, r - 2, mPaint);
	}

	public interface OnChangedListener {
		void onChanged(View v, boolean checkState);
	}
}
