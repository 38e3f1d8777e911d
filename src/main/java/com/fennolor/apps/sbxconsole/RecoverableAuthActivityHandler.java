/*
 * Handles a user-recoverable auth error from the app-data preferences layer by launching the
 * intent carried in the exception. With an Activity, it starts the intent for a result with
 * request code 1001 and sets SbxApplication.firstRunDone. Without one, it launches from the
 * application context as a new task. Failures while launching are printed and swallowed.
 */
package com.fennolor.apps.sbxconsole;

import android.app.Activity;
import android.content.Intent;

import com.fennolor.apps.sbxconsole.appdatapreferences.AuthErrorListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

class RecoverableAuthActivityHandler implements AuthErrorListener {
	final SbxApplication application;
	final Activity activity;

	@Override
	public void onAuthError(UserRecoverableAuthIOException ue) {
		SbxLog.logVerbose("SbxConsole.SbxApplication",
				"[onUserRecoverableAuthException]");

		ue.printStackTrace();

		try {
			Intent intent = ue.getIntent();

			if (activity != null) {
				activity.startActivityForResult(intent,
						1001);

				SbxApplication.firstRunDone = true;
			} else {
				// Starting an activity from a context that is not an Activity requires
				// FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				application.startActivity(intent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	RecoverableAuthActivityHandler(SbxApplication paramSbxApplication,
			Activity paramActivity) {
		application = paramSbxApplication;
		activity = paramActivity;
	}
}
