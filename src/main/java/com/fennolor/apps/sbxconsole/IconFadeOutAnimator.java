/*
 * Hides an icon after its fade-out: at the end, including a cancelled one, visibility becomes
 * INVISIBLE and alpha 0, then bgFadeOutAnimator is cleared. The start callback is empty.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.widget.ImageView;

class IconFadeOutAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final ImageView view;

    IconFadeOutAnimator(ConsoleService service, ImageView view) {
        super();
        this.service = service;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(android.animation.Animator animator) {
        this.view.setVisibility(View.INVISIBLE);
        this.view.setAlpha(0f);
        this.service.bgFadeOutAnimator = null;
    }

    @Override
    public void onAnimationStart(android.animation.Animator animator) {
    }
}
