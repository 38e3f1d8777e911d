/*
 * Animation listener that shows the owner's overlay frame while an animation plays, then hides it
 * at the end and reports an analytics event for the add-on found by id and version.
 */
package com.fennolor.apps.sbxconsole;

import android.app.Service;
import android.view.View;
import android.view.animation.Animation;

class AddOnsAppLaunchListener implements Animation.AnimationListener {
    final MainFragment owner;
    final int appId;
    final int appVersion;
    private int flag;

    AddOnsAppLaunchListener(MainFragment owner, int id, int version) {
        this.owner = owner;
        this.appId = id;
        this.appVersion = version;
        flag = 0;
    }

    public void onAnimationEnd(Animation a) {
        if (owner.animateFrame != null) {
            owner.animateFrame.setVisibility(View.GONE);
        }
        // Any failure in the lookup or the tracking call, including a null add-on, is printed and
        // swallowed, so the frame is hidden even when reporting fails.
        try {
            AddonItem addon = AddOnsManager.getAddon(appId, appVersion);

            // The Application comes from the host activity when the owner runs as a fragment, and
            // otherwise from its fallback context, which is cast to Service.
            if (owner.hostIsFragment) {
                AnalyticsUtils.trackAddonUninstall((SbxApplication) owner.getActivity().getApplication(), addon.name, 0);
            } else {
                AnalyticsUtils.trackAddonUninstall((SbxApplication) ((Service) owner.fallbackContext).getApplication(), addon.name, 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    //End of public void onAnimationEnd(Animation a)

    public void onAnimationRepeat(Animation a) {
    }

    public void onAnimationStart(Animation a) {
        if (owner.animateFrame != null) {
            owner.animateFrame.setVisibility(View.VISIBLE);
        }
    }
}
