/*
 * Animator listener that keeps the activity's bottom bar shown and on top of its siblings while
 * offline browsing mode is on, and clears bottomBarAnim once the animation ends.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ConsoleFrontListener extends AnimatorListenerAdapter {
    final ConsoleActivity activity;

    ConsoleFrontListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    public void onAnimationEnd(Animator animation) {
        // The mode is read again here rather than at start, so a change during the animation is
        // respected.
        if (activity.offlineBrowsingMode) {
            activity.bottomBar.setVisibility(View.VISIBLE);
            // Applied again at the end so the bar is visible and topmost after the animation,
            // whatever moved in between.
            activity.bottomBar.bringToFront();
        }
        // Cleared in every mode, and after a cancel too.
        activity.bottomBarAnim = null;
    }

    public void onAnimationStart(Animator animation) {
        // With the mode off, the bar is left as the caller set it.
        if (activity.offlineBrowsingMode) {
            activity.bottomBar.setVisibility(View.VISIBLE);
            activity.bottomBar.bringToFront();
        }
    }
}
