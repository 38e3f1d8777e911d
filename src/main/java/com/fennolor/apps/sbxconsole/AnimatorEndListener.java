/*
 * Shows the fragment's availableFrame when the animation starts, and sets the fragment's
 * slideUpAnimator field back to null once the animation ends.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class AnimatorEndListener extends AnimatorListenerAdapter {
    final MainFragment fragment;

    AnimatorEndListener(MainFragment fragment1) {
        super();
        fragment = fragment1;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        fragment.slideUpAnimator = null;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        fragment.availableFrame.setVisibility(View.VISIBLE);
    }
}
