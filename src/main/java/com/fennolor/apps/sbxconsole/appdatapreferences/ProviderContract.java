/*
 * Holds the content URI of the provider's authority, the root of every provider URI.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences;

import android.net.Uri;

public class ProviderContract {
    public static final Uri authorityUri = Uri.parse("content://com.fennolor.apps.sbxconsole.appdatapreferences");
}
