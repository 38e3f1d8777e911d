/*
 * Animator listener for hiding a fragment panel: the layout is made visible while the animation
 * plays, then made invisible when it ends, and the console's leftPanelAnimator2 field is cleared
 * at that point.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fennolor.apps.sbxconsole.widget.FragmentLayout;

final class FragmentHideListener extends AnimatorListenerAdapter {

	final ConsoleActivity console;
	final FragmentLayout layout;

	FragmentHideListener(final ConsoleActivity console, final FragmentLayout layout) {
		this.console = console;
		this.layout = layout;
	}

	@Override
	public void onAnimationEnd(final Animator animator) {
		layout.setVisibility(View.INVISIBLE);
		console.leftPanelAnimator2 = null;
	}

	@Override
	public void onAnimationStart(final Animator animator) {
		layout.setVisibility(View.VISIBLE);
	}

}
