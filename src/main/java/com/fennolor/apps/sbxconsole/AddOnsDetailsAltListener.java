/*
 * Animation listener that shows the owner's overlay frame while an animation runs and, when it
 * ends, opens the details screen for the add-on found by id and version. The intent carries mode 1
 * and action 3 with the add-on's id, version and file path, and both the owner and AddOnsManager
 * are marked as having a details page open. Apart from the action extra, it matches
 * AddOnsDetailsOpenListener.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;

class AddOnsDetailsAltListener implements Animation.AnimationListener {
    final MainFragment owner;
    final int appId;
    final int appVersion;
    private int flag;

    AddOnsDetailsAltListener(MainFragment owner, int id, int version) {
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
            // A null lookup ends the callback without opening anything; the frame has already been
            // hidden.
            if (addon != null) {

                Intent i = new Intent(owner.getHostContext(), AddOnsDetailsActivity.class);
                //Clear any other detail pages.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                i.putExtra("mode", 1);
                i.putExtra("action", 3);
                i.putExtra("id", addon.id);
                i.putExtra("version", addon.version);
                i.putExtra("filepath", addon.filePath);

                // Set before putExtra, so the extra always carries true; AddOnsManager.detailsOpened
                // is raised alongside it.
                owner.gotoDetailsPage = true;
                AddOnsManager.detailsOpened = true;

                i.putExtra("mIsGotoDetailsPage", owner.gotoDetailsPage);
                owner.startActivity(i);

                // If getActivity() returns null here, the exception lands in the generic catch
                // after startActivity has already run.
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
