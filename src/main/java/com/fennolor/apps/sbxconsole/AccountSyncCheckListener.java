/*
 * Checks preconditions when the sync check box changes, and acts only if the new value differs
 * from the stored setting. Turning sync on with no Google account, or with no network, resets the
 * stored flag and the check box and shows an explanatory dialog. With several accounts it also
 * resets them, then shows a picker whose choice AccountChoiceListener handles. With exactly one
 * account it saves that name and shows the sync dialog with true. Turning sync off, or a failure
 * while saving the single account, shows the sync dialog with false.
 */
package com.fennolor.apps.sbxconsole;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Build;
import android.widget.CompoundButton;

class AccountSyncCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {
	final ConsoleActivity activity;

	AccountSyncCheckListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The preference is set to false before each setChecked(false) below, so when that call
		// re-enters this method with false, the values match and nothing is repeated.
		if (isChecked != AppPreferences.isSyncEnabled(this.activity.context)) {
			if (isChecked) {
				Account[] accounts = AccountManager.get(this.activity.getApplicationContext()).getAccountsByType("com.google");
				if (accounts == null || accounts.length <= 0) {
					AppPreferences.setSyncEnabled(this.activity.context, false);
					if (this.activity.syncCheckBox != null) {
						this.activity.syncCheckBox.setChecked(false);
					}

					this.activity.showNoSyncAccountDialog();
					return;
				}

				if (!Utils.isNetworkAvailable(this.activity.context)) {
					AppPreferences.setSyncEnabled(this.activity.context, false);
					if (this.activity.syncCheckBox != null) {
						this.activity.syncCheckBox.setChecked(false);
					}

					this.activity.showNoNetworkDialog();
					return;
				}

				// Sync stays off at this point; it is only saved once the user picks an account in
				// the picker.
				if (accounts != null && accounts.length > 1) {
					AppPreferences.setSyncEnabled(this.activity.context, false);
					if (this.activity.syncCheckBox != null) {
						this.activity.syncCheckBox.setChecked(false);
					}

					String[] accountNames = new String[accounts.length];

					for (int i = 0; i < accountNames.length; ++i) {
						accountNames[i] = accounts[i].name;
					}

					AlertDialog.Builder builder;
					// The theme argument depends on the API level; below 11 the single-argument
					// builder is used.
					if (Build.VERSION.SDK_INT >= 21) {
						builder = new AlertDialog.Builder(this.activity.context, 5);
					}
					else if (Build.VERSION.SDK_INT >= 11) {
						builder = new AlertDialog.Builder(this.activity.context, 3);
					}
					else {
						builder = new AlertDialog.Builder(this.activity.context);
					}

					builder.setTitle(R.string.sync_title).setItems(accountNames, new AccountChoiceListener(this, accountNames));
					builder.show();
					return;
				}

				try {
					AppPreferences.saveSyncAccount(this.activity.context, accounts[0].name);
					this.activity.showSyncDialog(true);
					return;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			this.activity.showSyncDialog(false);
		}

	}
}
