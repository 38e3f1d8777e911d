/*
 * Animator listener for showing a fragment panel: it makes the layout visible as the animation
 * starts and clears the console's rightPanelAnimator when it ends. Its code matches
 * FragmentShowListener.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fennolor.apps.sbxconsole.widget.FragmentLayout;

final class FragmentShowEndListener extends AnimatorListenerAdapter {

	final ConsoleActivity console;
	final FragmentLayout layout;

	FragmentShowEndListener(final ConsoleActivity console, final FragmentLayout layout) {
		this.console = console;
		this.layout = layout;
	}

	@Override
	public void onAnimationEnd(final Animator animator) {
		console.rightPanelAnimator = null;
	}

	@Override
	public void onAnimationStart(final Animator animator) {
		layout.setVisibility(View.VISIBLE);
	}

}
