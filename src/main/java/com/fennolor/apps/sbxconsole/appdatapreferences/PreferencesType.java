/*
 * Captures the generic type HashMap<String, Object> so Gson can parse preferences JSON into a map;
 * the stored Syncer is not read here.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class PreferencesType extends TypeToken<HashMap<String, Object>> {
    final Syncer syncer;

    PreferencesType(Syncer syncer) {
        super();
        this.syncer = syncer;
    }

}
