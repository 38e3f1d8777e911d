/*
 * Hides the card's mid layout when the collapse animation ends, but only if SpeakerCards.enabled
 * is still false, so an expand started during the animation leaves it visible.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.view.animation.Animation;

class CollapseAnimationListener implements Animation.AnimationListener {

    final CardListAdapter adapter;

    final View view;

    CollapseAnimationListener(CardListAdapter adapter, View view) {
        this.adapter = adapter;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (view != null && !SpeakerCards.enabled) {
            view.setVisibility(View.GONE);
        }
    }
}
