package com.fennolor.apps.sbxconsole;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

final class ConsoleDrawerToggle extends ActionBarDrawerToggle {

	final ConsoleActivity console;

	/**
	 * Constructor captures reference to console activity.
	 * 
	 * @param console
	 * @param activity
	 * @param drawerLayout
	 * @param openDrawerContentDescRes
	 * @param closeDrawerContentDescRes
	 */
	ConsoleDrawerToggle(ConsoleActivity console, Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
		this.console = console;
	}

	/** Called when a drawer has settled in a completely closed state. */
	@Override
	public void onDrawerClosed(final View view) {
		super.onDrawerClosed(view);
		// The closed state passes true, true, and the opened state passes false, false.
		console.updateActionBar(true, true);
		console.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
	}

	/** Called when a drawer has settled in a completely open state. */
	@Override
	public void onDrawerOpened(final View view) {
		super.onDrawerOpened(view);
		console.updateActionBar(false, false);
		console.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
	}

	/** Called when a drawer's position changes. */
	@Override
	public void onDrawerSlide(final View drawerView, final float slideOffset) {
		// Only forwards to the superclass, which moves the drawer indicator as the drawer slides.
		super.onDrawerSlide(drawerView, slideOffset);
	}

	/** Called when the drawer motion state changes. The new state will be one of STATE_IDLE, STATE_DRAGGING or STATE_SETTLING. */
	@Override
	public void onDrawerStateChanged(final int newState) {
		super.onDrawerStateChanged(newState);
		// Idle, dragging and settling all get the same treatment. The entry named "console" is
		// re-selected and checked, so the list keeps highlighting the console whatever item was
		// touched. Nothing happens until drawerAdapter is set.
		if (newState == DrawerLayout.STATE_IDLE && console.drawerAdapter != null) {
			int CONSOLE_INDEX = console.drawerAdapter.indexOfItem("console");
			console.drawerList.setSelection(CONSOLE_INDEX);
			console.drawerList.setItemChecked(CONSOLE_INDEX, true);
		}
		if (newState == DrawerLayout.STATE_DRAGGING && console.drawerAdapter != null) {
			int CONSOLE_INDEX = console.drawerAdapter.indexOfItem("console");
			console.drawerList.setSelection(CONSOLE_INDEX);
			console.drawerList.setItemChecked(CONSOLE_INDEX, true);
		}
		if (newState == DrawerLayout.STATE_SETTLING && console.drawerAdapter != null) {
			int CONSOLE_INDEX = console.drawerAdapter.indexOfItem("console");
			console.drawerList.setSelection(CONSOLE_INDEX);
			console.drawerList.setItemChecked(CONSOLE_INDEX, true);
		}
	}

}
