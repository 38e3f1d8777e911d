/*
 * Notified by Syncer after remote values have been written into the local preferences.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences;

import android.content.SharedPreferences;

public interface PreferencesListener {
    void onPreferencesChanged(SharedPreferences sharedPreferences);
}
