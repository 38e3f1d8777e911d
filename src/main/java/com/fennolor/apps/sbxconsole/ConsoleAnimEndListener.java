/*
 * Clears the activity's blinkAnim reference when the animation it listens to ends; the start
 * callback does nothing.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ConsoleAnimEndListener extends AnimatorListenerAdapter {
    final ConsoleActivity activity;

    ConsoleAnimEndListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    public void onAnimationEnd(Animator animation) {
        // Also reached after cancel(), because onAnimationEnd follows onAnimationCancel.
        activity.blinkAnim = null;
    }

    public void onAnimationStart(Animator animation) {
    }
}
