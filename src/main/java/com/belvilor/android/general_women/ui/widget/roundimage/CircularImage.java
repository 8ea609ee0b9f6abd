package com.belvilor.android.general_women.ui.widget.roundimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose drawable shows only inside the largest circle centred in the view.
 */
public class CircularImage extends ImageView {

	private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircularImage(Context context) {
		super(context);
		init();
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// DST_IN keeps the layer only where the mask circle is drawn and clears it everywhere
		// else.
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// With no drawable or no size, nothing is drawn at all.
		if (getDrawable() == null || w == 0 || h == 0) {
			return;
		}
		// The image is drawn into a layer, then everything outside the circle is cut from it.
		int saveCount = canvas.saveLayer(0, 0, w, h, null, Canvas.ALL_SAVE_FLAG);
		super.onDraw(canvas);
		// Largest circle that fits: a 100x60 view gives radius 30 centred at (50, 30).
		canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, mMaskPaint);
		// Restoring puts the masked layer back onto the view's canvas.
		canvas.restoreToCount(saveCount);
	}
}
