/*
 * Fades a fragment layout in from zero opacity and clears the activity's rightPanelAnimator when
 * the fade ends.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fennolor.apps.sbxconsole.widget.FragmentLayout;

class FragmentFadeInListener extends AnimatorListenerAdapter {
    final ConsoleActivity activity;
    final FragmentLayout layout;

    FragmentFadeInListener(ConsoleActivity activity, FragmentLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    public void onAnimationEnd(Animator animation) {
        // Runs on completion and after cancel(), so the reference never outlives the animator.
        activity.rightPanelAnimator = null;
    }

    public void onAnimationStart(Animator animation) {
        // Zeroing alpha before showing the layout avoids a frame at full opacity before the fade
        // begins.
        layout.setAlpha(0f);
        layout.setVisibility(View.VISIBLE);
    }
}
