/*
 * Listener for a banner slide-out: the banner is set visible at start so it can be seen moving
 * out. It is made invisible at the end, when slideOutAnimator in the service is cleared.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class BannerHideAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final View view;

    BannerHideAnimator(ConsoleService service, View view) {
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
