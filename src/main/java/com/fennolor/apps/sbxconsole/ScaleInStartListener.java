/*
 * Only onAnimationStart acts, and it only logs the runnable's item position. The end and repeat
 * callbacks are empty, so the animation runs unaffected.
 */
package com.fennolor.apps.sbxconsole;

import android.view.animation.Animation;

/**
 * Listens to the scale-in animation that ItemScaleInRunnable plays on an available add-on's icon.
 */
class ScaleInStartListener implements Animation.AnimationListener {
    final ItemScaleInRunnable runnable;

    ScaleInStartListener(ItemScaleInRunnable runnable) {
        this.runnable = runnable;
    }

    public void onAnimationStart(Animation a) {
        // position is read when the animation starts.
        SbxLog.logVerbose("SbxConsole.MainAddOnsFragment", "[onAnimationStart] scale-in " + runnable.position);
    }

    public void onAnimationEnd(Animation a) {
    }

    public void onAnimationRepeat(Animation a) {
    }
}
