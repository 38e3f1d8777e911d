/*
 * Fade-out listener for an ImageView. At the end it makes the view invisible at alpha 0 and clears
 * the activity's backgroundFadeOutAnimator; nothing happens at the start.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

class ImageHideAnimatorListener extends AnimatorListenerAdapter {
	final ConsoleActivity activity;
	final ImageView view;

	ImageHideAnimatorListener(ConsoleActivity activity, ImageView view) {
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
