/*
 * Animator listener for a background layout: it makes the layout visible when the animation starts
 * and drops the activity's backgroundSlideAnimator reference when the animation ends.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fennolor.apps.sbxconsole.widget.BackgroundLayout;

class BackgroundRevealListener extends AnimatorListenerAdapter {
    final ConsoleActivity activity;
    final BackgroundLayout layout;

    BackgroundRevealListener(ConsoleActivity activity, BackgroundLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    public void onAnimationEnd(Animator animation) {
        // onAnimationEnd also runs after cancel(), so the field is cleared whether the slide
        // finishes or is stopped.
        activity.backgroundSlideAnimator = null;
    }

    public void onAnimationStart(Animator animation) {
        // Set at start rather than at end so the layout is on screen for every frame of the slide.
        layout.setVisibility(View.VISIBLE);
    }
}
