/*
 * Handles a pick in the account list dialog that AccountSyncCheckListener builds. It saves the
 * chosen name as the sync account, then opens the sync dialog with true.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class AccountChoiceListener implements android.content.DialogInterface.OnClickListener {
	final AccountSyncCheckListener owner;
	final String[] accountNames;

	AccountChoiceListener(AccountSyncCheckListener owner, String[] accountNames) {
		this.owner = owner;
		this.accountNames = accountNames;
	}

	public void onClick(DialogInterface dialog, int which) {
		SbxLog.logDebug("SbxConsole.ConsoleActivity", "[onClick] " + which);

		try {
			// which indexes accountNames, the same array given to the dialog as items, so
			// positions match. Any exception prints its trace and skips the dialog.
			AppPreferences.saveSyncAccount(this.owner.activity.context, this.accountNames[which]);
			this.owner.activity.showSyncDialog(true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
}
