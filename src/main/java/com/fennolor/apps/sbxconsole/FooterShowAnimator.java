/*
 * Shows the footer when its slide-in begins. At the end only the service's slideInAnimator is
 * cleared, so the footer stays visible; other show listeners here clear the same field.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class FooterShowAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final View view;

    FooterShowAnimator(ConsoleService service, View view) {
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
