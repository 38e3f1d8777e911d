/*
 * Listener for the fade-in animator that MainAddOnsHandler runs on the no-SD-card frame; it
 * reaches the fragment through the handler's owner.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class FadeInAnimatorListener extends AnimatorListenerAdapter {
        final MainAddOnsHandler owner;

        FadeInAnimatorListener(MainAddOnsHandler owner) {
            this.owner = owner;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The frame is kept visible only while the feature is still disabled or the SD card is
            // still initializing, and fadeAnimator is cleared so the handler inflates a new one
            // next time.
            if (!owner.owner.featureEnabled || owner.owner.sdcardInitializing) {
                if (owner.owner.noSdcardFrame != null) {
                    owner.owner.noSdcardFrame.setVisibility(View.VISIBLE);
                }
            }

            owner.owner.fadeAnimator = null;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if (!owner.owner.featureEnabled || owner.owner.sdcardInitializing) {
                if (owner.owner.noSdcardFrame != null) {
                    owner.owner.noSdcardFrame.setVisibility(View.VISIBLE);
                }
            }
        }
    }
