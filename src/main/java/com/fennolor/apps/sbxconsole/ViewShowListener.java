/*
 * Animator listener for showing a plain view: it is visible from the animation's start and left
 * visible afterwards, and the console's rightPanelAnimator field is cleared when the animation
 * ends or is cancelled.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class ViewShowListener extends AnimatorListenerAdapter {

	final ConsoleActivity console;
	final View view;

	ViewShowListener(final ConsoleActivity console, final View view) {
		this.console = console;
		this.view = view;
	}

	@Override
	public void onAnimationEnd(final Animator animator) {
		console.rightPanelAnimator = null;
	}

	@Override
	public void onAnimationStart(final Animator animator) {
		view.setVisibility(View.VISIBLE);
	}

}
