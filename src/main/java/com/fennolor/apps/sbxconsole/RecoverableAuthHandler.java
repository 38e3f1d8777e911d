/*
 * Responds to a user-recoverable auth error by starting the exception's intent from the
 * application context, flagged as a new task from the background. No result is awaited, and launch
 * errors are only printed.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Intent;

import com.fennolor.apps.sbxconsole.appdatapreferences.AuthErrorListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

class RecoverableAuthHandler implements AuthErrorListener {
	final SbxApplication application;

	@Override
	public void onAuthError(UserRecoverableAuthIOException ue) {
		SbxLog.logVerbose("SbxConsole.SbxApplication",
				"[onUserRecoverableAuthException]");

		ue.printStackTrace();

		try {
			Intent intent = ue.getIntent();
			intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
			// The application context is not an Activity, so the new-task flag is needed to start
			// the intent.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			application.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	RecoverableAuthHandler(SbxApplication paramSbxApplication) {
		application = paramSbxApplication;
	}
}
