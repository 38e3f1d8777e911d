/*
 * Forwards drawer events to an AboutActivity so its action bar and drawer list follow the drawer.
 * When the drawer settles fully open or closed, the activity refreshes its title and rebuilds its
 * options menu. On every drawer state change it re-selects and checks the "about" entry in the
 * activity's drawer list, skipping this while the activity's drawerAdapter is still null. The
 * constructor passes act, dl, on and dc to the superclass unchanged.
 */
package com.fennolor.apps.sbxconsole;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

class AboutDrawerToggle extends ActionBarDrawerToggle {
	/**
	 * Activity whose title, menu, drawerAdapter and drawerList the callbacks act on; it is kept
	 * apart from the Activity handed to the superclass.
	 */
	final AboutActivity activity;

    AboutDrawerToggle(final AboutActivity activity, Activity act,
						  DrawerLayout dl, int on, int dc) {
        super(act, dl, on, dc);
        this.activity = activity;
    }
	
    /** Called when a drawer has settled in a completely closed state. */
    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
		
        activity.refreshTitle();
        // invalidateOptionsMenu makes the framework prepare the activity's menu again for the new
        // drawer state.
        activity.invalidateOptionsMenu();
    }

    /** Called when a drawer has settled in a completely open state. */
    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);

        activity.refreshTitle();
        activity.invalidateOptionsMenu();
    }
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {
        // Only forwards, so the superclass keeps animating its drawer indicator with the slide
        // offset.
        super.onDrawerSlide(drawerView, slideOffset);
    }
    @Override
    public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);

        // Keep the "about" entry highlighted in the drawer list
        if(newState == DrawerLayout.STATE_IDLE)
        {
            // While the adapter is not yet set, no entry is looked up or checked.
            if(activity.drawerAdapter != null){
                int position = activity.drawerAdapter.indexOfItem("about");
                activity.drawerList.setSelection(position);
                activity.drawerList.setItemChecked(position, true);
            }
        }
        if(newState == DrawerLayout.STATE_DRAGGING)
        {
            if(activity.drawerAdapter != null){
                int position = activity.drawerAdapter.indexOfItem("about");
                activity.drawerList.setSelection(position);
                activity.drawerList.setItemChecked(position, true);
            }
        }
        if(newState == DrawerLayout.STATE_SETTLING)
        {
            if(activity.drawerAdapter != null){
                int position = activity.drawerAdapter.indexOfItem("about");
                activity.drawerList.setSelection(position);
                activity.drawerList.setItemChecked(position, true);
            }
        }


    }
    }
