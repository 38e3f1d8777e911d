/*
 * Animator listener that keeps a view visible while it animates, then hides it and clears
 * leftPanelAnimator2.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ViewConcealListener extends AnimatorListenerAdapter {
    final ConsoleActivity activity;
    final View view;

    ViewConcealListener(ConsoleActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void onAnimationEnd(Animator animation) {
        // A cancelled animation also ends here, so the view is hidden either way.
        view.setVisibility(View.INVISIBLE);
        activity.leftPanelAnimator2 = null;
    }

    public void onAnimationStart(Animator animation) {
        // Shown first so the hiding motion is seen.
        view.setVisibility(View.VISIBLE);
    }
}
