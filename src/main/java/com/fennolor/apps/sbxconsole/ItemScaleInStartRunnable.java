/*
 * Runnable that plays the scale-in fade-in animation on one item's icon in the owner's available
 * list, with a ScaleInEndListener attached to follow its end.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class ItemScaleInStartRunnable implements Runnable {
    final MainFragment owner;
    final int position;

    ItemScaleInStartRunnable(MainFragment owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    public void run() {
        try {
            // Converts the adapter index to a visible-child index. Example: position 8 with first
            // visible 5 targets child 3; a missing child or icon plays nothing.
            View v = owner.availableList.getChildAt(position - owner.availableList.getFirstVisiblePosition());
            if (v != null) {
                View iconView = v.findViewById(R.id.item_icon);
                Animation animation = AnimationUtils.loadAnimation(owner.getHostContext(), R.anim.addons_item_scalein_fadein);
                if (animation != null && iconView != null) {
                    animation.setAnimationListener(new ScaleInEndListener(this));
                    iconView.startAnimation(animation);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
