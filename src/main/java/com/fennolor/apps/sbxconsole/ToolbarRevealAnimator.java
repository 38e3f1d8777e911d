package com.fennolor.apps.sbxconsole;

import android.view.View;

/**
 * Starts the view visible at alpha 0 and keeps it visible at the end, clearing
 * titleAnimator. The final alpha is left to the animation.
 */
class ToolbarRevealAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final View view;

    ToolbarRevealAnimator(ConsoleService service, View view) {
        super();
        this.service = service;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(android.animation.Animator animator) {
        this.view.setVisibility(View.VISIBLE);
        this.service.titleAnimator = null;
    }

    @Override
    public void onAnimationStart(android.animation.Animator animator) {
        this.view.setVisibility(View.VISIBLE);
        this.view.setAlpha(0f);
    }
}
