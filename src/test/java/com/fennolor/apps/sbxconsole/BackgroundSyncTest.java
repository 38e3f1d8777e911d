/*
 * Runs the console's app-data sync the way the system would, with no user on screen. The test
 * starts the console with an account already present, turns sync on, and checks that a daily
 * periodic sync is scheduled. It then rewrites the stored preferences.json with a later timestamp
 * and runs the adapter through runSync, expecting the newer settings to be imported. Finally it
 * changes a setting, pauses the console, and runs the sync that the pause requested, expecting an
 * upload into the same file. runSync and AUTHORITY are shared with BackgroundSyncNewAccountTest.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.widget.CompoundButton;

import com.fennolor.apps.sbxconsole.appdatapreferences.SyncService;
import com.fennolor.standin.CloudStore;
import com.fennolor.standin.ShadowSpeakerDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.CompletableFuture;

/**
 * App-data sync in the background: once the user has turned sync on, the system's sync runs
 * SyncService's adapter, which brings in another phone's newer settings and sends this phone's
 * newer ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class BackgroundSyncTest {

    /**
     * The content authority that the sync calls and the shadow's recorded status are keyed on;
     * BackgroundSyncNewAccountTest imports it as well.
     */
    static final String AUTHORITY = "com.fennolor.apps.sbxconsole.appdatapreferences";

    /**
     * A fresh store per test instance; its address reaches the console through the system property
     * set in setUp.
     */
    private final CloudStore store = new CloudStore();

    @Before
    public void setUp() throws Exception {
        System.setProperty("sbxconsole.drive.url", store.start());
    }

    @After
    public void tearDown() {
        store.stop();
        // Cleared so that no later test finds the address of a stopped store.
        System.clearProperty("sbxconsole.drive.url");
    }

    /** Runs one sync as the system does: binds SyncService and starts a sync on its adapter, as the system's uid. */
    static SyncResult runSync(Account account, Bundle extras) throws Exception {
        // The sync adapter action is the intent the system binds an adapter service with; onBind
        // is called with it directly instead of going through a real bind.
        Intent bind = new Intent("android.content.SyncAdapter");
        // The binder from onBind is wrapped as an ISyncAdapter, so startSync goes through the same
        // interface the system's sync manager would use.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class, bind).create().get().onBind(bind));
        // startSync returns before the work ends, and the adapter reports the end through
        // onFinished, so the result is collected through this future.
        CompletableFuture<SyncResult> finished = new CompletableFuture<>();
        // The binder shadow reports the system uid as the caller only for the startSync call, so
        // the adapter sees a call that looks like one from the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.complete(result);
            }
        }, AUTHORITY, account, extras);
        // Reset straight away, so later binder calls in the test are not seen as coming from the
        // system.
        ShadowBinder.reset();
        // Fails the test if onFinished never arrives; the short run afterwards lets work that was
        // queued behind the finish settle before the result is read.
        assertTrue(Phone.waitFor(finished::isDone));
        Phone.run(300);
        return finished.get();
    }

    @Test
    public void theSystemsSyncBringsInNewerSettingsAndSendsThisPhonesChanges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account("ana@example.com", "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        ContentResolver.setMasterSyncAutomatically(true);
        Phone.pairSpeaker();

        // the console's first start sets the adapter up; turning sync on exports and schedules it
        Intent intent = new Intent(context, ConsoleActivity.class).putExtra("no_splash", true);
        ActivityController<ConsoleActivity> console = Robolectric.buildActivity(ConsoleActivity.class, intent).setup();
        Phone.run(1000);
        // A value of 1 shows that the console's first start marked the account syncable for this
        // authority.
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
        // Saved before sync is turned on, so the first export has a changed setting to carry.
        AppPreferences.saveSpeakerSvm(context, "Max");
        ((CompoundButton) console.get().findViewById(R.id.sync_checkbox)).performClick();
        Phone.run(200);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Phone.waitFor(() -> store.find("preferences.json") != null));
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        // 24 * 3600 = 86400 seconds, so the first periodic sync for the account runs once a day.
        assertEquals(24 * 3600, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);

        // another phone exported newer settings: the periodic sync brings them in
        Phone.run(200);
        // The run just before lets the clock move on, and the assert proves that this time is
        // later than the phone's own sync_timestamp.
        long later = System.currentTimeMillis();
        assertTrue(later > Long.parseLong(AppPreferences.getSyncTimestamp(context)));
        CloudStore.StoredFile file = store.find("preferences.json");
        // The stored file is rewritten as another phone would leave it: new values and a later
        // sync_timestamp, so the cloud copy counts as the newer one.
        file.content = "{\"speaker_soundmode\":\"GameOn\",\"speaker_svm\":\"Night\",\"sync_timestamp\":\"" + later + "\"}";
        // Empty extras mean a plain periodic sync, with no upload flag set.
        SyncResult result = runSync(account, new Bundle());
        assertFalse(result.hasError());
        assertEquals("GameOn", AppPreferences.getSpeakerSoundMode(context));
        assertEquals("Night", AppPreferences.getSpeakerSvm(context));
        // After the import, the local timestamp takes the file's value, so the same file is not
        // imported again as newer.
        assertEquals(String.valueOf(later), AppPreferences.getSyncTimestamp(context));

        // a setting changed here; leaving the console asks the system for an upload sync
        Phone.run(200);
        AppPreferences.saveCrystalVoiceSvm(context, "Far");
        console.pause();
        ShadowContentResolver.Status requested = ShadowContentResolver.getStatus(account, AUTHORITY);
        assertTrue(requested.syncRequests > 0);
        // The pause's request carries the upload flag, marking it as a sync that sends local
        // changes.
        assertTrue(requested.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD));
        runSync(account, requested.syncExtras);
        // The file object found earlier is checked in place, so the upload rewrote this same
        // preferences.json with the new value.
        assertTrue(file.content.contains("\"crystalvoice_svm\":\"Far\""));
        // The imported sound mode survives the upload, so the export carries all settings and not
        // only the changed one.
        assertTrue(file.content.contains("\"speaker_soundmode\":\"GameOn\""));
        // A single file in the store shows that the upload replaced preferences.json rather than
        // adding a second copy.
        assertEquals(1, store.files.size());
    }
}
