/*
 * Checks that app-data sync still works when the Google account shows up only after the console
 * activity has started once with no account. The test starts the console with no account and adds
 * the account while the activity is stopped. It then brings the activity back, turns sync on
 * through the checkbox and its dialog, and changes a setting before pausing the console. It
 * borrows the sync authority and runSync from BackgroundSyncTest, which plays the system's part in
 * running the adapter. Each test points the console at a fresh CloudStore through the
 * sbxconsole.drive.url system property.
 */
package com.fennolor.apps.sbxconsole;

import static com.fennolor.apps.sbxconsole.BackgroundSyncTest.AUTHORITY;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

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
import org.robolectric.shadows.ShadowContentResolver;

/**
 * App-data sync for a new user: the account is added only after the console's first start. Its own
 * class, since SyncService keeps the adapter it makes first for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class BackgroundSyncNewAccountTest {

    /**
     * JUnit builds a new instance for each test, so every test gets an empty store and no file
     * carries over from another run.
     */
    private final CloudStore store = new CloudStore();

    @Before
    public void setUp() throws Exception {
        // The store's address must be in this property before the activity is built, since the
        // console is expected to reach the store through it.
        System.setProperty("sbxconsole.drive.url", store.start());
    }

    @After
    public void tearDown() {
        store.stop();
        // Cleared after the store stops, so no later test is pointed at a store that no longer
        // runs.
        System.clearProperty("sbxconsole.drive.url");
    }

    @Test
    public void anAccountAddedWhileTheConsoleIsStoppedIsSetUpAndKeepsTheUsersSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver.setMasterSyncAutomatically(true);
        Phone.pairSpeaker();
        Intent intent = new Intent(context, ConsoleActivity.class).putExtra("no_splash", true);
        ActivityController<ConsoleActivity> console = Robolectric.buildActivity(ConsoleActivity.class, intent).setup();
        // Gives the console's first start time to finish while there is still no account on the
        // phone.
        Phone.run(1000);

        // the user adds an account from the no-account dialog and comes back
        console.pause().stop();
        // The account is added only here, with the activity stopped, so everything the first start
        // did happened without any account.
        Account account = new Account("ana@example.com", "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        // Restart then resume is the path the activity takes when the user comes back from another
        // screen; the late account is met on this path.
        console.restart().resume();
        Phone.run(500);
        ((CompoundButton) console.get().findViewById(R.id.sync_checkbox)).performClick();
        Phone.run(200);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Phone.waitFor(() -> store.find("preferences.json") != null));

        // a change, then leaving the console: the requested sync uploads it
        Phone.run(200);
        AppPreferences.saveSpeakerSoundMode(context, "GameOn");
        // Pausing is what asks for a sync; the shadow content resolver records the request and its
        // extras without running anything.
        console.pause();
        ShadowContentResolver.Status requested = ShadowContentResolver.getStatus(account, AUTHORITY);
        assertTrue(requested.syncRequests > 0);
        // The recorded extras are handed on unchanged, so this run is the sync that the pause
        // asked for.
        BackgroundSyncTest.runSync(account, requested.syncExtras);
        assertTrue(store.find("preferences.json").content.contains("\"speaker_soundmode\":\"GameOn\""));
        // The account must still sync automatically after the run, so that setting up the late
        // account did not undo the user's choice.
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
    }
}
