/*
 * Keeps the screen size in static fields, which stay 0 until setDisplay runs, and converts dp to
 * pixels.
 */
package com.belvilor.android.framework.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

	/** Short side (the portrait width) in px. */
	public static int WIDTH;

	/** Long side in px. */
	public static int HEIGHT;

	public static int DENSITY_DPI;

	public static void setDisplay(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		WIDTH = Math.min(dm.widthPixels, dm.heightPixels);
		HEIGHT = Math.max(dm.widthPixels, dm.heightPixels);
		DENSITY_DPI = dm.densityDpi;
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to nearest: 3dp at density 1.5 is 4.5, plus 0.5
		// gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
