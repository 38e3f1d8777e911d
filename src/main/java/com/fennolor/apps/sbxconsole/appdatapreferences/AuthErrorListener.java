/*
 * Callback through which Syncer passes a recoverable authorization error to the app.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

public interface AuthErrorListener {
	void onAuthError(UserRecoverableAuthIOException e);
}
