/*
 * Fades a background image in: the image is made visible and fully transparent at start, and the
 * activity's backgroundFadeInAnimator is cleared at the end.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

class ImageFadeInListener extends AnimatorListenerAdapter {
    final ConsoleActivity activity;
    final ImageView view;

    ImageFadeInListener(ConsoleActivity activity, ImageView view) {
        this.activity = activity;
        this.view = view;
    }

    public void onAnimationEnd(Animator animation) {
        // Also called after cancel(), so the field is cleared either way.
        activity.backgroundFadeInAnimator = null;
    }

    public void onAnimationStart(Animator animation) {
        view.setVisibility(View.VISIBLE);
        // Starting from zero opacity means the fade always begins transparent, even if the image
        // was left opaque earlier.
        view.setAlpha(0f);
    }
}
