/*
 * Tests the sync rules against a local CloudStore, which is started for each test and reached
 * through the sbxconsole.drive.url property. Each BackgroundSyncTest.runSync call does one full
 * sync pass. Between passes, the single stored preferences.json is rewritten to stage each case,
 * while AppPreferences on the application context holds this phone's side. The store's request log
 * shows whether a pass uploaded anything. The cases run in one test because each builds on the
 * settings and timestamps the previous pass left.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.fennolor.standin.CloudStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the background sync rests on (SyncAdapter -> SbxApplication.authorizeGoogleAccount
 * -> Syncer.syncByTimestamp): who may sync, which side wins by timestamp, and a store that can't
 * be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    /**
     * 86,400,000 ms; the final L makes the multiplication by 1000 a long one.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final CloudStore store = new CloudStore();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // start() gives the store's address; tearDown clears the property again so no later test
        // aims at a stopped store.
        System.setProperty("sbxconsole.drive.url", store.start());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        store.stop();
        System.clearProperty("sbxconsole.drive.url");
    }

    /**
     * Counts requests with /upload/ in their path, read under the store's lock; a count that is
     * the same before and after a pass means nothing was written.
     */
    private int uploads() {
        synchronized (store) {
            return (int) store.requests.stream().filter(r -> r.contains("/upload/")).count();
        }
    }

    /**
     * For example remote("Old", 5) gives {"speaker_svm":"Old","sync_timestamp":"5"}, with the
     * timestamp as a string.
     */
    private static String remote(String svm, long timestamp) {
        return "{\"speaker_svm\":\"" + svm + "\",\"sync_timestamp\":\"" + timestamp + "\"}";
    }

    @Test
    public void theNewerSideWinsOnlyForAnAccountThatMaySync() throws Exception {
        Account account = new Account("ana@example.com", "com.google");
        Bundle extras = new Bundle();

        // no account of the phone's, or not a Google one: the sign-in refuses, the store is not asked
        BackgroundSyncTest.runSync(account, extras);
        BackgroundSyncTest.runSync(new Account("ana@example.com", "com.example"), extras);
        // An empty request log shows that both refusals happen before the store is contacted.
        assertTrue(store.requests.isEmpty());

        shadowOf(AccountManager.get(context)).addAccount(account);
        AppPreferences.saveSpeakerSvm(context, "Max");

        // nothing stored yet: this phone's settings are created there
        BackgroundSyncTest.runSync(account, extras);
        // The file object stays shared with the store: setting its content below changes what the
        // next pass reads, and uploads land in it.
        CloudStore.StoredFile file = store.find("preferences.json");
        assertTrue(file.content.contains("\"speaker_svm\":\"Max\""));
        long local = Long.parseLong(AppPreferences.getSyncTimestamp(context));

        // the same timestamp both sides: nothing moves
        file.content = remote("Other", local);
        int before = uploads();
        BackgroundSyncTest.runSync(account, extras);
        assertEquals(before, uploads());
        assertEquals("Max", AppPreferences.getSpeakerSvm(context));

        // the stored copy is older: this phone's replaces it
        file.content = remote("Old", local - 1);
        BackgroundSyncTest.runSync(account, extras);
        assertTrue(file.content.contains("\"speaker_svm\":\"Max\""));

        // the stored copy is newer: it replaces this phone's
        long newer = System.currentTimeMillis() - 1;
        file.content = remote("Night", newer);
        BackgroundSyncTest.runSync(account, extras);
        assertEquals("Night", AppPreferences.getSpeakerSvm(context));
        assertEquals(String.valueOf(newer), AppPreferences.getSyncTimestamp(context));

        // the stored copy claims a time less than a day ahead: left alone, nothing moves
        file.content = remote("Soon", System.currentTimeMillis() + DAY / 2);
        before = uploads();
        BackgroundSyncTest.runSync(account, extras);
        assertEquals(before, uploads());
        assertEquals("Night", AppPreferences.getSpeakerSvm(context));

        // more than a day ahead: a broken clock, this phone's settings overwrite it
        file.content = remote("Broken", System.currentTimeMillis() + 2 * DAY);
        BackgroundSyncTest.runSync(account, extras);
        assertTrue(file.content.contains("\"speaker_svm\":\"Night\""));

        // this phone's clock was ahead: its time is brought back to now, and it still wins
        AppPreferences.saveSyncTimestamp(context, String.valueOf(System.currentTimeMillis() + DAY));
        file.content = remote("Old", newer - 1);
        BackgroundSyncTest.runSync(account, extras);
        assertTrue(Long.parseLong(AppPreferences.getSyncTimestamp(context)) <= System.currentTimeMillis());
        assertTrue(file.content.contains("\"speaker_svm\":\"Night\""));

        // a stored copy without a timestamp is replaced by this phone's
        file.content = "{\"speaker_svm\":\"Stray\"}";
        BackgroundSyncTest.runSync(account, extras);
        assertTrue(file.content.contains("\"speaker_svm\":\"Night\""));

        // the store can't be reached: an I/O error the system retries later, nothing lost here
        store.stop();
        // A numIoExceptions of 1 is what makes SyncResult report a soft error, which the sync
        // system retries, rather than a hard one.
        SyncResult result = BackgroundSyncTest.runSync(account, extras);
        assertEquals(1, result.stats.numIoExceptions);
        assertTrue(result.hasSoftError());
        assertFalse(result.hasHardError());
        assertEquals("Night", AppPreferences.getSpeakerSvm(context));
    }
}
