/*
 * Runnable that plays the scale-in fade-in animation on the icon of one item in the owner's
 * available list, with a ScaleInStartListener attached.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class ItemScaleInRunnable implements Runnable {

    final MainFragment owner;
    final int position;

    ItemScaleInRunnable(MainFragment owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    public void run() {
        try {

            // position is an adapter index, so it is shifted by the first visible position; when
            // no child matches, nothing plays, and any exception is printed and swallowed.
            View v = owner.availableList.getChildAt(position - owner.availableList.getFirstVisiblePosition());
            if (v != null) {
                View iconView = v.findViewById(R.id.item_icon);
                Animation animation = AnimationUtils.loadAnimation(owner.getHostContext(), R.anim.addons_item_scalein_fadein);
                if (animation != null && iconView != null) {
                    animation.setAnimationListener(new ScaleInStartListener(this));
                    iconView.startAnimation(animation);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
