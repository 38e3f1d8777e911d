/*
 * Shows the panel at the start of its slide-in and clears the service's slideInAnimator at the
 * end; the panel is left visible afterwards.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class PanelShowAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final View view;

    PanelShowAnimator(ConsoleService service, View view) {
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
