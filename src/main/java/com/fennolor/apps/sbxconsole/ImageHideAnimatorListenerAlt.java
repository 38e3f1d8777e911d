/*
 * Fade-out listener for an ImageView. When the animation ends the view is left invisible with
 * alpha 0 and the activity's backgroundFadeOutAnimator is set to null; the start callback is
 * empty.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

class ImageHideAnimatorListenerAlt extends AnimatorListenerAdapter {
	final ConsoleActivity activity;
	final ImageView view;

	ImageHideAnimatorListenerAlt(ConsoleActivity activity, ImageView view) {
		this.activity = activity;
		this.view = view;
	}

	public void onAnimationEnd(Animator animation) {
		this.view.setVisibility(View.INVISIBLE);
		this.view.setAlpha(0.0F);
		this.activity.backgroundFadeOutAnimator = null;
	}

	public void onAnimationStart(Animator animation) {
	}
}
