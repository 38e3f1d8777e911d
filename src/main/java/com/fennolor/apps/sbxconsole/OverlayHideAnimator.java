/*
 * Overlay slide-out listener: the overlay is visible at start so it is drawn while leaving, and
 * invisible at the end, after which the service's slideOutAnimator is cleared.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class OverlayHideAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final View view;

    OverlayHideAnimator(ConsoleService service, View view) {
        super();
        this.service = service;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(android.animation.Animator animator) {
        this.view.setVisibility(View.INVISIBLE);
        this.service.slideOutAnimator = null;
    }

    @Override
    public void onAnimationStart(android.animation.Animator animator) {
        this.view.setVisibility(View.VISIBLE);
    }
}
