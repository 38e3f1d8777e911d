/*
 * Hides a background image once its animation ends and clears the activity's
 * backgroundFadeOutAnimator field.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

class ImageHideListener extends AnimatorListenerAdapter {
    final ConsoleActivity activity;
    final ImageView view;

    ImageHideListener(ConsoleActivity activity, ImageView view) {
        this.activity = activity;
        this.view = view;
    }

    public void onAnimationEnd(Animator animation) {
        // INVISIBLE, not GONE, so the parent layout does not shift when the image disappears.
        view.setVisibility(View.INVISIBLE);
        // Leaves alpha at zero so any later fade-in begins transparent.
        view.setAlpha(0f);
        // Also runs after a cancel, because end follows cancel.
        activity.backgroundFadeOutAnimator = null;
    }

    public void onAnimationStart(Animator animation) {
    }
}
