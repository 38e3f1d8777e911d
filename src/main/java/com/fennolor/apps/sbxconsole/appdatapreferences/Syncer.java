/*
 * Keeps the app's SharedPreferences in step with a JSON copy handled through a Drive API client,
 * using one lazily created instance per process. Callers first supply a credential and
 * preferences, via initialize or the two setters; setting the credential also registers the
 * account for periodic framework syncs. pullPreferences, pushPreferences and syncPreferences work
 * against lastSyncedJson, while syncByTimestamp, called by the sync adapter, compares a
 * sync_timestamp value in the remote JSON with the locally saved one to pick a direction. The sync
 * methods are synchronized, so one runs at a time on the instance, and each returns without work
 * until preferences and credential are both set.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;

import com.fennolor.apps.sbxconsole.AppPreferences;
import com.fennolor.apps.sbxconsole.SbxLog;
import com.fennolor.apps.sbxconsole.appdatapreferences.drive.DriveDownloader;
import com.fennolor.apps.sbxconsole.appdatapreferences.drive.DriveUploader;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Syncer {
    /**
     * Default Gson settings, so JSON numbers read into an Object map come back as Double.
     */
    public static final Gson gson = new GsonBuilder().create();

    /**
     * Created by the first getInstance call; the Context passed then is kept for the life of the
     * process.
     */
    private static Syncer instance = null;
    private final Context context;
    private GoogleAccountCredential credential;
    private SyncScheduler syncScheduler;
    private SharedPreferences preferences;
    private PreferencesListener preferencesListener;
    private AuthErrorListener authErrorListener;
    /**
     * Null until a sync records one; syncPreferences seeds it with the current local JSON on its
     * first call.
     */
    private String lastSyncedJson = null;
    private Account account = null;

    private Syncer(Context context) {
        this.context = context;
    }

    public static Syncer getInstance(Context context) {
        if (instance == null) {
        	instance = new Syncer(context);
        }
        return instance;
    }

    /**
     * Only a recoverable authorization error with a listener registered is forwarded; everything
     * else is printed and dropped.
     */
    private void handleException(Exception e) {
        if (authErrorListener == null)
            e.printStackTrace();
        else if (e instanceof UserRecoverableAuthIOException) {
            authErrorListener.onAuthError((UserRecoverableAuthIOException)e);
        } else
            e.printStackTrace();
    }

    /**
     * lastSyncedJson is set only after upload returns, so a failed upload leaves it unchanged and
     * the next syncPreferences sees a difference again.
     */
    private void uploadPreferences(String json) throws IOException {
        SbxLog.logDebug("syncer", "Updating the remote preferences file");

        Drive driveService = createDriveService();
        new DriveUploader(driveService).upload(json);
        lastSyncedJson = json;
    }

    private void downloadPreferences() throws IOException {
        SbxLog.logDebug("syncer", "Updating the local preferences file");

        Drive driveService = createDriveService();
        String json = new DriveDownloader(driveService).download();
        Type type = new PreferencesType(this).getType();
        // An empty download makes fromJson return null, which writePreferences treats as nothing
        // to write.
        HashMap<String, Object> map = gson.fromJson(json, type);
        // Local preferences are overwritten on every pull, even when the JSON matches
        // lastSyncedJson; only the listener call depends on that comparison.
        PreferencesIo.writePreferences(preferences, map);

        // lastSyncedJson is updated here only when a listener is registered.
        if (!Objects.equals(json, lastSyncedJson) && preferencesListener != null) {
            preferencesListener.onPreferencesChanged(preferences);
            lastSyncedJson = json;
        }
    }
    
    public void setPreferences(SharedPreferences preferences) {
    	this.preferences = preferences;
    }

    public void setPreferencesListener(PreferencesListener preferencesListener) {
        this.preferencesListener = preferencesListener;
    }

    public void setAuthErrorListener(AuthErrorListener authErrorListener) {
        this.authErrorListener = authErrorListener;
    }

    /**
     * Each call builds a new scheduler for the credential's selected account and schedules the
     * periodic sync again.
     */
    public void setCredential(GoogleAccountCredential credential) {
        this.credential = credential;
        syncScheduler = new SyncScheduler(credential.getSelectedAccount());
        syncScheduler.schedulePeriodicSync();
    }

    /**
     * The credential goes first, so a sync that starts before preferences is set returns without
     * work because preferences is still null.
     */
    public void initialize(GoogleAccountCredential credential, SharedPreferences preferences) {
        setCredential(credential);
        setPreferences(preferences);
    }

    public synchronized void pullPreferences() {
        if (preferences == null || credential == null)
            return;
        try {
            downloadPreferences();
        } catch (Exception e) {
            handleException(e);
        }
    }

    public synchronized void pushPreferences() {
        if (preferences == null || credential == null) {
            return;
        }
            
        try {
            // A snapshot of every stored value, serialized as one JSON object, e.g.
            // {"theme":"dark","count":3}.
            Map<String, ?> preferencesMap = preferences.getAll();
            String json = gson.toJson(preferencesMap);
            if (json != null) {
                uploadPreferences(json);
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Chooses a direction from lastSyncedJson alone: local JSON that differs from it is uploaded,
     * otherwise the remote copy is pulled.
     */
    public synchronized void syncPreferences() {
        if (preferences == null || credential == null) {
            return;
        }
            
        
        try {
            Map<String, ?> preferencesMap = preferences.getAll();
            String json = gson.toJson(preferencesMap);
            // On the first call the baseline is the current local state, so the strings match and
            // that call downloads.
            if (lastSyncedJson == null) {
                lastSyncedJson = json;
            }
            if (json != null) {
                // Example: after a local edit turns the recorded {"a":1} into {"a":2}, the strings
                // differ and {"a":2} is uploaded.
                if (!json.equals(lastSyncedJson)) {
                    uploadPreferences(json);
                } else {
                    downloadPreferences();
                }                
            } else {
                downloadPreferences();
            }
        } catch (Exception e) {
            handleException(e);
        }
        
    }

    /**
     * Compares the remote sync timestamp with the local one and either applies the
     * remote preferences or uploads the local ones.
     */
    public synchronized void syncByTimestamp(Account account, SyncResult syncResult) {    	
        if (preferences == null || credential == null) {
        	SbxLog.logWarning("syncer", "[syncByTimestamp] Preferences/Credential error.");        	
            return;
        }
        
        try {
            SbxLog.logDebug("syncer", "[syncByTimestamp] <--- sync preferences");
            Drive driveService = createDriveService();	            
            String json = new DriveDownloader(driveService).download();

            SbxLog.logDebug("syncer", "[syncByTimestamp] <--- " + json);

            Type type = new SyncTimestampType(this).getType();
            HashMap<String, Object> map = (HashMap<String, Object>) gson.fromJson(json, type);	            
            // Starts true, so a missing remote file, a missing sync_timestamp or any parse failure
            // below leads to the local preferences being uploaded.
            boolean uploadPreferences = true;
            long localTimestamp = -1;
            long remoteTimestamp = -1;
            
            if (map != null) {
            	long now = System.currentTimeMillis();
            	Object timestampObj = map.get("sync_timestamp");
            	if (timestampObj != null) {
            		try {
	            		// Both values must parse as longs, and the remote one must be a JSON
	            		// string; otherwise the catch below leaves uploadPreferences true.
	            		localTimestamp = Long.parseLong(AppPreferences.getSyncTimestamp(context));
	            		remoteTimestamp = Long.parseLong((String)timestampObj);
            			
            			// A local timestamp ahead of the clock is clamped to now and saved, so it
            			// cannot keep winning comparisons.
            			if (localTimestamp > now) {
        	            	SbxLog.logDebug("syncer", "[syncByTimestamp] local timestamp error - in future.");
        	            	AppPreferences.saveSyncTimestamp(context, String.valueOf(now));
        	            	localTimestamp = now;
            			}
            			
            			// With now = 1,000,000 ms: remote more than 86,400,000 ms ahead uploads
            			// local; remote ahead by up to that, e.g. 1,500,000, does nothing this
            			// round; otherwise remote 900,000 against local 800,000 applies remote,
            			// remote older than local uploads, equal does nothing.
            			if ((remoteTimestamp - now) > (24 * 3600 * 1000)) {
        	            	SbxLog.logDebug("syncer", "[syncByTimestamp] remote timestamp error - >24hr in future.");
        	            	uploadPreferences = true;
            			} else if (remoteTimestamp > now) {
            				SbxLog.logDebug("syncer", "[syncByTimestamp] remote timestamp error - <24hr in future.");
        	            	uploadPreferences = false;
            			} else if ( remoteTimestamp > localTimestamp) {
            				SbxLog.logDebug("syncer", "[syncByTimestamp] use remote preferences.");
        	            	uploadPreferences = false;
        	            	
        	            	// The whole remote map, including its sync_timestamp entry, replaces
        	            	// every existing key in the local preferences.
        	            	PreferencesIo.writePreferences(preferences, map);
	                        if (preferencesListener != null) {
	                        	preferencesListener.onPreferencesChanged(preferences);
	                        }
            			} else if (remoteTimestamp < localTimestamp) {
            				SbxLog.logDebug("syncer", "[syncByTimestamp] use local preferences.");
        	            	uploadPreferences = true;
            			} else if (remoteTimestamp == localTimestamp) {
            				SbxLog.logDebug("syncer", "[syncByTimestamp] no change.");
        	            	uploadPreferences = false;
            			}
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
            	}
            }
            
            
            if (uploadPreferences) {
	            SbxLog.logDebug("syncer", "[syncByTimestamp] ---> sync preferences");
	            
	            // Uploads directly instead of through uploadPreferences, so this path leaves
	            // lastSyncedJson unchanged.
	            Map<String, ?> preferencesMap = preferences.getAll();
	            if (preferencesMap != null) {
		            json = gson.toJson(preferencesMap);
		            
		            SbxLog.logDebug("syncer", "[syncByTimestamp] ---> " + json);
		            if (json != null) {
		                new DriveUploader(createDriveService()).upload(json);
		            }
	            }
            }
        } catch (Exception e) {
        	// A recoverable authorization error goes to the listener without being counted; any
        	// other failure increments numIoExceptions, which reports the sync to the framework as
        	// failed.
        	if (authErrorListener != null && 
        			e instanceof UserRecoverableAuthIOException) {
        		authErrorListener.onAuthError((UserRecoverableAuthIOException)e);
        	} else {
        		if (syncResult != null)
        			++syncResult.stats.numIoExceptions;
        	
        		e.printStackTrace();
        	}
        }
    }

    /**
     * Builds a new Drive client on every call, authorizing its requests with the current
     * credential and parsing JSON with Gson.
     */
    public Drive createDriveService() {
        Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName("iRoar Dashboard");
        // The system property sbxconsole.drive.url (a root URL, e.g. http://127.0.0.1:8080/)
        // points the client at another cloud store, such as a local test server.
        String rootUrl = System.getProperty("sbxconsole.drive.url");
        // An empty property value is ignored, leaving the library's default root URL.
        if (rootUrl != null && rootUrl.length() > 0) {
            builder.setRootUrl(rootUrl);
        }
        return builder.build();
    }
}
