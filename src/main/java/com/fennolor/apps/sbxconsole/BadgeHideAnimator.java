/*
 * Ends a badge fade-out by hiding the image and forcing its alpha to 0, then clears the service's
 * bgFadeOutAnimator. The start callback does nothing.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.widget.ImageView;

class BadgeHideAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final ImageView view;

    BadgeHideAnimator(ConsoleService service, ImageView view) {
        super();
        this.service = service;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(android.animation.Animator animator) {
        this.view.setVisibility(View.INVISIBLE);
        // Forcing alpha covers a cancelled fade that stopped partway.
        this.view.setAlpha(0f);
        this.service.bgFadeOutAnimator = null;
    }

    @Override
    public void onAnimationStart(android.animation.Animator animator) {
    }
}
