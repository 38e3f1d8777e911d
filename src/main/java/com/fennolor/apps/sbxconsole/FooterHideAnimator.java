/*
 * Keeps the footer visible while it slides out, hides it once the animation ends, and then clears
 * the service's slideOutAnimator, a field several hide listeners in this package reset.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class FooterHideAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final View view;

    FooterHideAnimator(ConsoleService service, View view) {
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
