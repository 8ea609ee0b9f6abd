/*
 * Builds reusable UI animations: two rotations about the view's own center that mirror each other,
 * and a looping frame animation assembled from numbered drawable resources looked up by name at
 * runtime.
 */
package com.belvilor.android.general_women.ui.animation;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class AnimationUtils {

	/**
	 * 列表向下翻转动画
	 * @return
	 */
	public static RotateAnimation createReverseAnimation() {
		// Rotates from -180 to 0 degrees with both pivots at 0.5 of the view's own size, so it
		// ends where createPopAnimation starts.
		return new RotateAnimation(-180,0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	}
	
	/**
	 * 列表向上翻转动画
	 * @return
	 */
	public static RotateAnimation createPopAnimation() {
		return new RotateAnimation(0,-180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	}
	
	/**
	 * 搜索框动画
	 * @param context
	 * @return
	 */
	public static AnimationDrawable searchFrameAnimation(Context context) {
		AnimationDrawable anim = new AnimationDrawable();
        for (int i = 1; i <= 4; i++) {
            // Resolves frames 1 through 4 by name in this app's package. Each frame shows for 200
            // ms, so one loop lasts 800 ms.
            int id = context.getResources().getIdentifier("ic_search_ap_" + i, "drawable", context.getPackageName());
            Drawable drawable = context.getResources().getDrawable(id);
            anim.addFrame(drawable, 200);
        }

        // Not one-shot, so the frames repeat until the animation is stopped.
        anim.setOneShot(false);
        return anim;
	}
	
}
