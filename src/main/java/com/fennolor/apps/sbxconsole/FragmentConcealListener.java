/*
 * Hides a fragment layout after an animation: the layout is visible while it runs and becomes
 * INVISIBLE at the end, when leftPanelAnimator2 is also cleared.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fennolor.apps.sbxconsole.widget.FragmentLayout;

class FragmentConcealListener extends AnimatorListenerAdapter {
    final ConsoleActivity activity;
    final FragmentLayout layout;

    FragmentConcealListener(ConsoleActivity activity, FragmentLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    public void onAnimationEnd(Animator animation) {
        // INVISIBLE, not GONE, so the layout keeps its space in the parent.
        layout.setVisibility(View.INVISIBLE);
        // Cleared after cancel() as well, because end follows cancel.
        activity.leftPanelAnimator2 = null;
    }

    public void onAnimationStart(Animator animation) {
        // Ensures the animation is seen even if the layout started hidden.
        layout.setVisibility(View.VISIBLE);
    }
}
