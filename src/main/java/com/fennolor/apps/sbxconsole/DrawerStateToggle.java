/*
 * Action-bar drawer toggle for SpeakerSettingsActivity that passes each drawer callback to the
 * ActionBarDrawerToggle superclass first and then reacts. Opening or closing the drawer refreshes
 * the title and rebuilds the options menu. State changes keep the speaker-settings entry
 * highlighted in the drawer list. The owner parameter supplies the fields and methods used here;
 * the separate Activity argument only goes to the superclass.
 */
package com.fennolor.apps.sbxconsole;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

class DrawerStateToggle extends ActionBarDrawerToggle {
    final SpeakerSettingsActivity activity;

    DrawerStateToggle(SpeakerSettingsActivity owner, Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = owner;
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        // This recomputes the title, and invalidateOptionsMenu then has the framework rebuild the
        // menu on its next pass; opening the drawer runs the same pair.
        activity.refreshActionBarTitle();
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        activity.refreshActionBarTitle();
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);
        // The three branches are identical: for states 0, 1 and 2, the speaker_settings row is
        // looked up by key, then both scrolled to and checked, so this screen stays marked in the
        // drawer. Nothing happens while drawerAdapter is null.
        if (newState == 0 && activity.drawerAdapter != null) {
            int speakerSelectPos = activity.drawerAdapter.indexOfKey("speaker_settings");
            activity.drawerList.setSelection(speakerSelectPos);
            activity.drawerList.setItemChecked(speakerSelectPos, true);
        }
        if (newState == 1 && activity.drawerAdapter != null) {
            int speakerSelectPos2 = activity.drawerAdapter.indexOfKey("speaker_settings");
            activity.drawerList.setSelection(speakerSelectPos2);
            activity.drawerList.setItemChecked(speakerSelectPos2, true);
        }
        if (newState == 2 && activity.drawerAdapter != null) {
            int speakerSelectPos3 = activity.drawerAdapter.indexOfKey("speaker_settings");
            activity.drawerList.setSelection(speakerSelectPos3);
            activity.drawerList.setItemChecked(speakerSelectPos3, true);
        }
    }
}
