/*
 * Panel slide-out listener: the panel is shown when the animation starts and made invisible once
 * it ends, and the service's slideOutAnimator is then cleared.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class PanelHideAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final View view;

    PanelHideAnimator(ConsoleService service, View view) {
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
