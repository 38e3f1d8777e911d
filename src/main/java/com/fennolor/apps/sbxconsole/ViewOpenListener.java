/*
 * Shows a view as its animation starts and clears the activity's rightPanelAnimator when it ends.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ViewOpenListener extends AnimatorListenerAdapter {
    final ConsoleActivity activity;
    final View view;

    ViewOpenListener(ConsoleActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void onAnimationEnd(Animator animation) {
        // Also reached after cancel(), so the field is cleared either way.
        activity.rightPanelAnimator = null;
    }

    public void onAnimationStart(Animator animation) {
        // The view stays visible after the animation.
        view.setVisibility(View.VISIBLE);
    }
}
