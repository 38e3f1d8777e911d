/*
 * Preferences listener that logs each change and calls refresh() on its SbxApplication without
 * reading the SharedPreferences passed in, the same as ApplicationPrefsChangeListener.
 */
package com.fennolor.apps.sbxconsole;

import android.content.SharedPreferences;

import com.fennolor.apps.sbxconsole.appdatapreferences.PreferencesListener;

class ApplicationPrefsListener implements PreferencesListener {
	final SbxApplication application;

	@Override
	public void onPreferencesChanged(SharedPreferences paramSharedPreferences) {
		SbxLog.logVerbose("SbxConsole.SbxApplication", "[onChange]");
		application.refresh();
	}

	ApplicationPrefsListener(SbxApplication paramSbxApplication) {
		application = paramSbxApplication;
	}
}
