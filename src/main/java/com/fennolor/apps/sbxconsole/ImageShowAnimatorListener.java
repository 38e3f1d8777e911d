/*
 * Fade-in listener for an ImageView. At the start the view becomes visible at alpha 0, so the
 * animation begins transparent; at the end it only clears the activity's backgroundFadeInAnimator.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

class ImageShowAnimatorListener extends AnimatorListenerAdapter {
	final ConsoleActivity activity;
	final ImageView view;

	ImageShowAnimatorListener(ConsoleActivity activity, ImageView view) {
		this.activity = activity;
		this.view = view;
	}

	public void onAnimationEnd(Animator animation) {
		this.activity.backgroundFadeInAnimator = null;
	}

	public void onAnimationStart(Animator animation) {
		this.view.setVisibility(View.VISIBLE);
		this.view.setAlpha(0.0F);
	}
}
