/*
 * Animation listener that shows the owner's overlay frame during an animation and, when it ends,
 * opens AddOnsDetailsActivity for the add-on found by id and version. The intent carries mode 1,
 * action 1 and the add-on's id, version and file path, and the owner and AddOnsManager both record
 * that a details page is open.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;

class AddOnsDetailsOpenListener implements Animation.AnimationListener {

    final MainFragment owner;
    final int appId;
    final int appVersion;
    private int flag;

    AddOnsDetailsOpenListener(MainFragment owner, int id, int version) {
        this.owner = owner;
        this.appId = id;
        this.appVersion = version;
        flag = 0;
    }

    public void onAnimationEnd(Animation a) {
        if (owner.animateFrame != null) {
            owner.animateFrame.setVisibility(View.GONE);
        }
        try {
            AddonItem addon = AddOnsManager.getAddon(appId, appVersion);
            // A null add-on skips the launch; the frame is already hidden either way.
            if (addon != null) {
                Intent i = new Intent(owner.getHostContext(), AddOnsDetailsActivity.class);
                // CLEAR_TOP brings an existing details activity in the task forward and closes
                // everything above it, instead of stacking a second one.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("mode", 1);
                i.putExtra("action", 1);
                i.putExtra("id", addon.id);
                i.putExtra("version", addon.version);
                i.putExtra("filepath", addon.filePath);

                // Both flags are set before the extra is written, so mIsGotoDetailsPage is always
                // true in this intent.
                owner.gotoDetailsPage = true;
                AddOnsManager.detailsOpened = true;

                i.putExtra("mIsGotoDetailsPage", owner.gotoDetailsPage);
                owner.startActivity(i);

                owner.getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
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
