/*
 * Pops a view in by setting its scale to zero, then animating both axes back to full size.
 */
package com.prilato.anss.util;

import android.view.View;

public class ScaleAnimator {
	public void animateScaleIn(View view) {
		view.setScaleX(0);
		view.setScaleY(0);
		view.animate().scaleX(1).scaleY(1).start();
	}
}
