/*
 * Only onAnimationEnd acts, and it only logs the item position held by the runnable. The start and
 * repeat callbacks are empty, so this listener never changes the animation.
 */
package com.fennolor.apps.sbxconsole;

import android.view.animation.Animation;

/**
 * Listens to the scale-in animation that ItemScaleInStartRunnable plays on an available
 * add-on's icon.
 */
class ScaleInEndListener implements Animation.AnimationListener {
    final ItemScaleInStartRunnable runnable;

    ScaleInEndListener(ItemScaleInStartRunnable runnable) {
        this.runnable = runnable;
    }

    public void onAnimationStart(Animation a) {
    }

    public void onAnimationEnd(Animation a) {
        // position is read when the animation ends.
        SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[onAnimationEnd] scale-in " + runnable.position);
    }

    public void onAnimationRepeat(Animation a) {
    }
}
