/*
 * Builds a horizontal slide animation timed by the distance it covers, eased by
 * DecelerateAccelerateInterpolator and held at its end position.
 */
package com.teltevik.common;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {
	
	
	/**
	 * 创建平移动画，fromX->toX就是平移的起点和终点
	 * 
	 * @param context
	 * @param fromX
	 * @param toX
	 * @return
	 */
	public static Animation createTranslateAnim(Context context, int fromX, int toX) {
		
		TranslateAnimation tlAnim = new TranslateAnimation(fromX, toX, 0, 0);
		
		// A distance equal to getScreenW(context) takes 4000 ms, so if that returns 1080, a 270 px
		// move gives 1000 ms.
		final long duration = (long)(Math.abs(toX - fromX) * 1.0f / DensityUtil.getScreenW(context) * 4000);
		tlAnim.setDuration(duration);
		
		tlAnim.setInterpolator(new DecelerateAccelerateInterpolator());
		
		tlAnim.setFillAfter(true);
		
		return tlAnim;
		
	}
	
}
