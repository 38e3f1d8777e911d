/*
 * Fade-in listener for a view. At the start the view becomes visible at alpha 0; at the end it
 * stays visible and the activity's titleAnimator is set to null.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ViewShowAnimatorListener extends AnimatorListenerAdapter {
	final ConsoleActivity activity;
	final View view;

	ViewShowAnimatorListener(ConsoleActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	public void onAnimationEnd(Animator animation) {
		this.view.setVisibility(View.VISIBLE);
		this.activity.titleAnimator = null;
	}

	public void onAnimationStart(Animator animation) {
		this.view.setVisibility(View.VISIBLE);
		this.view.setAlpha(0.0F);
	}
}
