/*
 * Shows a view for its animation and clears the activity's rightPanelAnimator when the animation
 * ends.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ViewShowListener2 extends AnimatorListenerAdapter {
    final ConsoleActivity activity;
    final View view;

    ViewShowListener2(ConsoleActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void onAnimationEnd(Animator animation) {
        // Called on normal completion and after cancel().
        activity.rightPanelAnimator = null;
    }

    public void onAnimationStart(Animator animation) {
        // Set before the first frame so the whole animation is drawn.
        view.setVisibility(View.VISIBLE);
    }
}
