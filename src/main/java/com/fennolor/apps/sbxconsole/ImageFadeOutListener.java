/*
 * Fades a background image out and then hides it, clearing the activity's
 * backgroundFadeOutAnimator reference when the animation ends.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

class ImageFadeOutListener extends AnimatorListenerAdapter {
    final ConsoleActivity activity;
    final ImageView view;

    ImageFadeOutListener(ConsoleActivity activity, ImageView view) {
        this.activity = activity;
        this.view = view;
    }

    public void onAnimationEnd(Animator animation) {
        // INVISIBLE keeps the image's layout space; alpha is reset to zero so the next show starts
        // transparent.
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(0f);
        // Reached after cancel() too, so a stopped fade still hides the image.
        activity.backgroundFadeOutAnimator = null;
    }

    public void onAnimationStart(Animator animation) {
    }
}
