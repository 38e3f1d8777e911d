/*
 * Makes the overlay visible as its slide-in starts. When it finishes or is cancelled, it resets
 * the service's slideInAnimator to null without changing the overlay.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class OverlayShowAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final View view;

    OverlayShowAnimator(ConsoleService service, View view) {
        super();
        this.service = service;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(android.animation.Animator animator) {
        this.service.slideInAnimator = null;
    }

    @Override
    public void onAnimationStart(android.animation.Animator animator) {
        this.view.setVisibility(View.VISIBLE);
    }
}
