/*
 * Animator listener for hiding a plain view: it is visible while the animation runs and invisible
 * after it ends or is cancelled, and the console's leftPanelAnimator2 field is cleared at the end.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class ViewHideListener extends AnimatorListenerAdapter {

	final ConsoleActivity console;
	final View view;

	ViewHideListener(final ConsoleActivity console, final View view) {
		this.console = console;
		this.view = view;
	}

	@Override
	public void onAnimationEnd(final Animator animator) {
		view.setVisibility(View.INVISIBLE);
		console.leftPanelAnimator2 = null;
	}

	@Override
	public void onAnimationStart(final Animator animator) {
		view.setVisibility(View.VISIBLE);
	}

}
