/*
 * Registers an account with the system sync framework for the appdatapreferences authority and
 * schedules periodic syncs, passing its extras bundle to each one.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

public class SyncScheduler {
    private Account account;
    private final Bundle extras;

    public SyncScheduler(Account account) {
        this(account, new Bundle());
    }

    public SyncScheduler(Account account, Bundle extras) {
        this.account = account;
        this.extras = extras;
    }

    public void enableSync() {
        // sets account entry to the system sync settings
        ContentResolver.setIsSyncable(account, "com.fennolor.apps.sbxconsole.appdatapreferences", 1);
    }

    public void schedulePeriodicSync() {
    	enableSync();
        // the period in seconds at which the sync adapter should run
        int freqInSecs = extras.getInt("freqInSecs", 24 * 3600);

        ContentResolver.setSyncAutomatically(account, "com.fennolor.apps.sbxconsole.appdatapreferences", true);
        // addPeriodicSync with the same account, authority and extras replaces the earlier
        // schedule rather than adding a second one.
        ContentResolver.addPeriodicSync(account, "com.fennolor.apps.sbxconsole.appdatapreferences", extras, freqInSecs);
    }
}
