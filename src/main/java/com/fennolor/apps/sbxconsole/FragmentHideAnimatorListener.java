/*
 * Listener for hiding a FragmentLayout. It makes the layout visible when the animation starts so
 * the animation is seen, then invisible at the end, and clears the activity's leftPanelAnimator2.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fennolor.apps.sbxconsole.widget.FragmentLayout;

class FragmentHideAnimatorListener extends AnimatorListenerAdapter {
	final ConsoleActivity activity;
	final FragmentLayout layout;

	FragmentHideAnimatorListener(ConsoleActivity activity, FragmentLayout layout) {
		this.activity = activity;
		this.layout = layout;
	}

	public void onAnimationEnd(Animator animation) {
		this.layout.setVisibility(View.INVISIBLE);
		this.activity.leftPanelAnimator2 = null;
	}

	public void onAnimationStart(Animator animation) {
		this.layout.setVisibility(View.VISIBLE);
	}
}
