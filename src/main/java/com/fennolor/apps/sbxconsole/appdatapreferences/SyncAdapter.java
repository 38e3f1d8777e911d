/*
 * Runs each sync the platform requests, on the adapter's own worker thread. It copies the "upload"
 * extra into the provider's static uploading flag, checks that the application can authorize the
 * account, then hands off to the shared Syncer's timestamp-based sync. The flag is cleared in
 * finally, so it is reset on every exit, including the early return after failed authorization and
 * any exception.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences;

import android.accounts.Account;
import android.app.Application;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.fennolor.apps.sbxconsole.SbxApplication;
import com.fennolor.apps.sbxconsole.SbxLog;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private Application application = null;
    private final ContentResolver contentResolver;
    private final Context context;

    public SyncAdapter(Context context, Application application, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
        this.application = application;
        contentResolver = context.getContentResolver();
        
    }
    
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        SbxLog.logVerbose("SyncAdapter", "[onPerformSync]");
        
        // Without extras the flag keeps its prior value, which the finally block leaves false
        // after any earlier sync.
        if (extras != null) {
        	SbxLog.logDebug("SyncAdapter", "[onPerformSync] " + extras.toString());
        	AppdataPreferencesProvider.uploading = extras.getBoolean("upload", false);
        }
        
        try {
	        // The cast expects an SbxApplication; a null application skips authorization entirely.
	        if ((application != null) && (!((SbxApplication)application).authorizeGoogleAccount(account))) {
	        	SbxLog.logWarning("SyncAdapter", "[onPerformSync] auth google account failed.");
	            return;
	        }
			// Syncer.getInstance returns the process-wide instance, which must already hold
			// preferences and a credential or the sync returns without work.
			Syncer.getInstance(context).syncByTimestamp(account, syncResult);
        } catch (Exception e) {        	
        	e.printStackTrace();
        } finally {
        	AppdataPreferencesProvider.uploading = false;
        }
    }

}
