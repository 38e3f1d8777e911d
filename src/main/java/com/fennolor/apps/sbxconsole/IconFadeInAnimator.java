/*
 * Prepares an icon for fading in by making it visible at alpha 0 at start. When the animation
 * ends, the service's bgFadeInAnimator is set to null and the alpha is not touched.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.widget.ImageView;

class IconFadeInAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final ImageView view;

    IconFadeInAnimator(ConsoleService service, ImageView view) {
        super();
        this.service = service;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(android.animation.Animator animator) {
        this.service.bgFadeInAnimator = null;
    }

    @Override
    public void onAnimationStart(android.animation.Animator animator) {
        this.view.setVisibility(View.VISIBLE);
        this.view.setAlpha(0f);
    }
}
