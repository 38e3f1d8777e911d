/*
 * Same generic map type as PreferencesType, used by Syncer to parse the remote JSON when comparing
 * sync timestamps; the stored Syncer is not read here.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class SyncTimestampType extends TypeToken<HashMap<String, Object>> {
    final Syncer syncer;

    SyncTimestampType(Syncer syncer) {
        super();
        this.syncer = syncer;
    }

}
