/*
 * Preferences listener bound to one SbxApplication: every change is logged and triggers
 * application.refresh(), and the SharedPreferences argument is never read.
 */
package com.fennolor.apps.sbxconsole;

import android.content.SharedPreferences;

import com.fennolor.apps.sbxconsole.appdatapreferences.PreferencesListener;

class ApplicationPrefsChangeListener implements PreferencesListener {
	final SbxApplication application;

	@Override
	public void onPreferencesChanged(SharedPreferences paramSharedPreferences) {
		SbxLog.logVerbose("SbxConsole.SbxApplication", "[onChange]");
		application.refresh();
	}

	ApplicationPrefsChangeListener(SbxApplication paramSbxApplication) {
		application = paramSbxApplication;
	}
}
