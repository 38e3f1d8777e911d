/*
 * Builds the entries collection URI from the provider's authority URI; insert returns new row URIs
 * beneath it.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences;

import android.net.Uri;
import android.provider.BaseColumns;

public class EntryColumns implements BaseColumns {
    public static final Uri entriesUri = ProviderContract.authorityUri.buildUpon().appendPath("entries").build();
}
