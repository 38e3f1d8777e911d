package com.fennolor.apps.sbxconsole;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.fennolor.apps.sbxconsole.appdatapreferences.ProviderContract;
import com.fennolor.apps.sbxconsole.appdatapreferences.Syncer;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableNotifiedException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Application-wide holder for analytics trackers and app-data sync state, shared by every
 * activity.
 */
public class SbxApplication extends Application {
	
	// analytic definitions
	public enum TestTrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER
	};
	
	// analytic trackers
	HashMap<TestTrackerName, Tracker> trackersByName = new HashMap<TestTrackerName, Tracker>();
	/**
	 * Filled lazily, one tracker per kind, and read or written only inside the synchronized
	 * getTracker.
	 */
	HashMap<TrackerKind, Tracker> trackersByType = new HashMap<TrackerKind, Tracker>();
	
	// for app data syncing
	Syncer appDataSync = null;
	private SharedPreferences syncPreferences = null;
	private Account selectedAccount = null;
	private String selectedAccountName = null;
	boolean syncInProgress = false;
	public static int syncCount = 0;
	public static int syncFailureCount = 0;
	
	// walkthrough page
	public static final String[] WALKTHROUGH_PAGES = {
		"Walkthrough A Welcome",
		"Walkthrough A Roar",
		"Walkthrough A MicBeam",
		"Walkthrough A Add-ons Intro",
		"Walkthrough A Add-ons",
		"Walkthrough B Add-ons Detail",
		"Walkthrough B SDCard",
		"Walkthrough B Tutorial"
	};
	
	// first run flag
	public static boolean firstRunDone = false;
	
    /**
     * The Application is created on the main thread, so runnables posted here run on the UI
     * thread.
     */
    public final Handler mainHandler = new Handler();
	
	/**
	 * Perform a sync with the cloud
	 * @param syncFlags
	 */
	private void forceSync(final int syncFlags){
		
		SbxLog.logVerbose("SbxConsole.SbxApplication", "[forceSync]");
		
		// Exceptions are printed and swallowed, so the caller gets no signal that the sync did not
		// start.
		try{
			new SbxApplicationTask(this).execute(syncFlags);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * If accountName is null or not exists. returns first account name
	 * @param accountName
	 */
	private String resolveAccountName(final String accountName){
		String ret = null;
		final Account[] am = AccountManager.get(getApplicationContext()).getAccounts();
		// Only "com.google" accounts are checked. A case-insensitive match returns the account's
		// own spelling. With no match, or a null name, the first Google account is used, and null
		// comes back when there is none.
		for(Account ac : am){
			if(ac.type.equals("com.google")){
				if(accountName != null && ac.name != null && ac.name.equalsIgnoreCase(accountName)){
					return ac.name;
				}
			}
		}
		
		// return first account
		if(ret == null){
			ret = findDefaultAccountName();
		}
		
		return ret;
	}
	
	final void refresh(){
		// Can be called from any thread because the view refresh is posted to mainHandler.
		SbxLog.logVerbose("SbxConsole.SbxApplication", "[refresh]");
		// refresh GUI
		mainHandler.post(new RefreshViewRunnable(this));
	}
	
	/**
	 * Get first gmail account for syncing
	 * @return
	 */
	private String findDefaultAccountName(){
		String ret = null;
		// The first "com.google" account in AccountManager order is returned, or null when there
		// is none.
		final Account[] am = AccountManager.get(getApplicationContext()).getAccounts();
		for(Account ac : am){
			if(ac.type.equals("com.google")){
				return ac.name;
			}
		}
		return ret;
	}
	
	/*
	 * Get the default analtyics tracker
	 */
	public synchronized Tracker getTracker(TrackerKind trackerType) {
		// Synchronized, so two threads cannot create two trackers for the same kind. APP_TRACKER
		// is built from R.xml.app_tracker and any other kind from the inline tracking ID. The app
		// name is set once, at creation.
		if(!trackersByType.containsKey(trackerType)){
			// get the analytics instance
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = null;
			
			if (trackerType == TrackerKind.APP_TRACKER) {
				t = analytics.newTracker(R.xml.app_tracker);
			} else {
				t = analytics.newTracker("UA-00000000-0");
			}
			
			// add to the list
			trackersByType.put(trackerType, t);
			t.setAppName("iRoar Dashboard");
		}
		return trackersByType.get(trackerType);
	}
	
	public void dispatchLocalHits2(){
		GoogleAnalytics.getInstance(getBaseContext()).dispatchLocalHits();
	}
	/**
	 * Syncs app data with dialog
	 * will check if account is already selected
	 * @param syncFlags
	 * @param fromActivity 
	 */
	public void syncAppDataWithDialog(final int syncFlags, Activity fromActivity){
		// sync enabled?
		if(!AppPreferences.isSyncEnabled(getApplicationContext())){
			// Disabled sync, no network and no account all return silently without syncing.
			SbxLog.logDebug("SbxConsole.SbxApplication", "[gdSyncAppDataWithDialog] sync disabled.");
			return;
		}
		
		// network available ?
		if(!Utils.isNetworkAvailable(getApplicationContext())){
			SbxLog.logDebug("SbxConsole.SbxApplication", "[gdSyncAppDataWithDialog] no network.");
			return;
		}

		// only logged, the sync goes on even if one is in progress
		if(syncInProgress){
			SbxLog.logDebug("SbxConsole.SbxApplication", "[gdSyncAppDataWithDialog] app data sync still in progress...");
		}
		
		// The saved account name is resolved against the device's accounts and falls back to the
		// first Google account.
		String accountName = resolveAccountName(AppPreferences.getSyncAccount(getApplicationContext()));
		
		if(accountName == null){
			SbxLog.logWarning("SbxConsole.SbxApplication", "[gdSyncAppDataWithDialog] no account.");
			return;
		}
		
		// check if there is change in the account.. 
		// if there is change in the account reload syncer
		if(selectedAccountName == null || !selectedAccountName.equals(accountName) || appDataSync == null || syncPreferences == null){
			// create credentials
			GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(new String[] {
					"https://www.googleapis.com/auth/drive.appdata"}));
		
			// select account based on name
			credential.setSelectedAccountName(accountName);
	
			// initialize the syncer
	        appDataSync = Syncer.getInstance(getApplicationContext());
			// authorizeGoogleAccount uses the same preferences file, so both paths share sync
			// state.
			syncPreferences = getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);
			
			// reset syncer
	        appDataSync.initialize(credential, syncPreferences);
			
			// save this name
			selectedAccountName = accountName;
		}
		
		// Listeners are replaced on every call, so auth errors are reported against the latest
		// fromActivity.
		appDataSync.setPreferencesListener(new ApplicationPrefsChangeListener(this));
		appDataSync.setAuthErrorListener(new RecoverableAuthActivityHandler(this, fromActivity));
		forceSync(syncFlags);
		
	}
	
	/**
	 * Send an analytics screen view
	 * @param screenName
	 */
	public void trackScreen(String screenName){

		Tracker t = getTracker(TrackerKind.APP_TRACKER);
		// The screen name is set for this one hit and cleared afterwards, so later hits on the
		// shared tracker, such as trackEvent, do not carry it.
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());
		t.setScreenName(null);
	}
	
	/**
	 * Send an analytics event
	 * @param category
	 * @param action
	 * @param label
	 * @param value
	 */
	public void trackEvent(String category, String action, 
            String label, long value) {
		Tracker t = getTracker(TrackerKind.APP_TRACKER); 
		t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
	}
	
    /**
     * Returns true once the account is authorized or already set up. Returns false for a null or
     * non-Google account, on a token failure, and on a call that performs the first-time adapter
     * setup, which skips authorization.
     */
    public boolean authorizeGoogleAccount(Account account){
    	SbxLog.logVerbose("SbxConsole.SbxApplication", "[gdAuthGoogleAccount]");
    	boolean setupPerformed = false;
		if(account != null && account.name != null && account.type.equals("com.google")){
    		
    		// perform setup ?
    		if(!AppPreferences.isSyncAdapterSetupDone(getApplicationContext())){
    			setupPerformed = setupSyncAdapter();
    		}
    		
    		// go for normal auth
    		if(!setupPerformed){
			
				// check if there is change in the account.. 
				// if there is change in the account reload syncer
	    		if(selectedAccount == null || !selectedAccount.equals(account) || appDataSync == null || syncPreferences == null){
					
		    		// attempt to authorize... to see if user has granted permission to this app.
					SbxLog.logWarning("SbxConsole.SbxApplication", "[gdAuthGoogleAccount] auth account.");
		    		try {
		    			// The token is discarded; the call only checks for consent. GoogleAuthUtil
		    			// needs the "oauth2:" prefix, while the credential below takes the bare
		    			// scope.
		    			GoogleAuthUtil.getTokenWithNotification(getApplicationContext(), account.name,
		    					"oauth2:https://www.googleapis.com/auth/drive.appdata", null,
		    					"com.fennolor.apps.sbxconsole.appdatapreferences", null);
		    		} catch (UserRecoverableNotifiedException e) {
						SbxLog.logWarning("SbxConsole.SbxApplication", "[gdSyncAppDataLogin] need authorization - notification shown.");
		    			return false;
		    		} catch (GoogleAuthException e) {
						SbxLog.logWarning("SbxConsole.SbxApplication", "[gdSyncAppDataLogin] unrecoverable error - no authorization.");
		    			return false;
		    		}catch(Exception ex){
		    			ex.printStackTrace();
		    			return false;
		    		}
		    		
		    		// create credentials
		    		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(new String[] {
		    				"https://www.googleapis.com/auth/drive.appdata"}));
		    		
		    		// select account based on name
		    		credential.setSelectedAccountName(account.name);
		    		
		    		// initialize the syncer
	    	        appDataSync = Syncer.getInstance(getApplicationContext());
		    		syncPreferences = getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);
		    		
		    		// reset syncer
		    		appDataSync.initialize(credential, syncPreferences);
		    				
		    		// save this account
		            selectedAccount = account;
		            appDataSync.setPreferencesListener(new ApplicationPrefsListener(this));
		            appDataSync.setAuthErrorListener(new RecoverableAuthHandler(this));
	    		}
	    		
	    		// account authorized.. 
	    		return true;
			}
    	}
		else{
			SbxLog.logWarning("SbxConsole.SbxApplication", "[gdAuthGoogleAccount] no account.");			
		}
		
		return false;
    	
    }
    
    /**
     * Runs once. It needs master auto-sync on and at least one Google account, otherwise the flag
     * stays unset and a later call retries. Every Google account is made syncable with auto-sync
     * off. An exception is swallowed and returns false.
     */
    public boolean setupSyncAdapter(){
    	
    	SbxLog.logVerbose("SbxConsole.SbxApplication", "[gdSyncAdapterFirstTimeSetup]");
    	
    	boolean firstTimeSetupPerformed = false;
    	try{ 		
	    	// check if sync adapter for first time
	    	if(!AppPreferences.isSyncAdapterSetupDone(getApplicationContext())){
		    	// check if master auto sync is enabled.
		    	if(ContentResolver.getMasterSyncAutomatically()){
		    		
		        	// get google account
		        	final Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.google");
		    		if(accounts != null && accounts.length > 0){
		    			for(Account account1 : accounts) {
		    				// sync is syncable and do not auto sync..
		            		ContentResolver.setIsSyncable(account1, "com.fennolor.apps.sbxconsole.appdatapreferences", 1);
		            		ContentResolver.setSyncAutomatically(account1, "com.fennolor.apps.sbxconsole.appdatapreferences", false);
		    			}
		    			// mark as setup done
		    			AppPreferences.setSyncAdapterSetupDone(getApplicationContext(), true);
		    			firstTimeSetupPerformed = true;
		    		}
		    	}
	    	
	    	}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return firstTimeSetupPerformed;
    }
    
    /**
     * Notify android sync adapter to perform a sync
     */
    public void notifySync(boolean requestSync){
		SbxLog.logVerbose("SbxConsole.SbxApplication", "[gdNotifySync]");
    	
        // Always runs, whatever requestSync is.
        getApplicationContext().getContentResolver().notifyChange(
                ProviderContract.authorityUri,  // URI where data was modified
                null,                           // No local observer
                true);                          // sync to network
        
        
        // Only the first Google account with auto-sync on is synced. setupSyncAdapter turns
        // auto-sync off for every account, so nothing is requested unless it has been turned back
        // on.
        if(requestSync){
        	// get google account
        	final Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.google");
    		if(accounts != null && accounts.length > 0){
    			for(Account account1 : accounts) {
    				// request a sync for the first account that syncs automatically
    				if(ContentResolver.getSyncAutomatically(account1, "com.fennolor.apps.sbxconsole.appdatapreferences")){
    					// The extras ask for an expedited sync that uploads local changes.
    					final Bundle b = new Bundle();
    					// specify that this sync should as soon as possible.
    		            b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    		            // we have changes
    		            b.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
    		            // request a sync
    		            ContentResolver.requestSync(account1, "com.fennolor.apps.sbxconsole.appdatapreferences", b);
    		            // stop here
    		            break;
    				}
    			}
    		}
        }
     
        
    }
}
