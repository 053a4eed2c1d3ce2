/*
 * Eases animation progress along a tangent curve, so motion is quicker at the start and end and
 * slower in the middle.
 */
package com.teltevik.common;

import android.view.animation.Interpolator;

public class DecelerateAccelerateInterpolator implements Interpolator {

	public float getInterpolation(float val) {
		// Maps 0 to 0, 0.5 to 0.5 and 1 to 1, with a slope of 2 at both ends and 1 at the
		// midpoint.
		return (float)Math.tan(Math.PI * (2 * val - 1) / 4) / 2 + 0.5f;
	}

}
