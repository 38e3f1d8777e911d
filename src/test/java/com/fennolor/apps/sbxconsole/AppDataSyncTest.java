/*
 * Checks app-data sync from the console drawer against a CloudStore started for each test, whose
 * address goes in the sbxconsole.drive.url property. Each test adds phone accounts through the
 * AccountManager shadow, seeds preferences, opens the console, clicks the sync checkbox and
 * answers the dialogs that follow: the positive button imports, the neutral button exports and the
 * negative one cancels. The store records every request and file, so the tests check both this
 * phone's SharedPreferences and what reached the store.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CompoundButton;

import com.fennolor.standin.CloudStore;
import com.fennolor.standin.ShadowSpeakerDevice;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/**
 * App-data sync, the user's path: the console drawer's sync checkbox, the account choice and the
 * Import/Export dialog, against the cloud store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class AppDataSyncTest {

    private final CloudStore store = new CloudStore();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The property is set before any console is opened, so every sync request in the test goes
        // to this store's address.
        System.setProperty("sbxconsole.drive.url", store.start());
        context = RuntimeEnvironment.getApplication();
        Phone.pairSpeaker();
    }

    @After
    public void tearDown() {
        store.stop();
        // The property is cleared after the store stops, so no later test is left with the address
        // of a stopped server.
        System.clearProperty("sbxconsole.drive.url");
    }

    private static void addAccount(String name) {
        // Each account is added with type com.google; the accounts added here are the ones the
        // sync checkbox offers.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
    }

    private static ConsoleActivity openConsole() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsoleActivity.class);
        intent.putExtra("no_splash", true);
        ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class, intent).setup().get();
        Phone.run(1000);
        return console;
    }

    private SharedPreferences syncPrefs() {
        // The SbxConsole_SYNC file holds the synced keys, so the tests read it directly for values
        // AppPreferences has no getter for here.
        return context.getSharedPreferences("SbxConsole_SYNC", Context.MODE_PRIVATE);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Phone.run(200);
    }

    @Test
    public void importReplacesThisPhonesSettingsWithTheStoredOnes() {
        addAccount("ana@example.com");
        AppPreferences.saveSpeakerSvm(context, "Max");
        // The stored file mixes a string, a float, a boolean and a timestamp string, so the import
        // must bring each value back with its own type.
        store.put("preferences.json", "{\"speaker_soundmode\":\"Cinemania\",\"crystalvoice_svm\":\"Far\","
                + "\"custom1_Bass\":0.25,\"custom1_IsSurroundEnabled\":true,\"sync_timestamp\":\"1700000000000\"}");
        ConsoleActivity console = openConsole();

        CompoundButton sync = (CompoundButton) console.findViewById(R.id.sync_checkbox);
        assertFalse(sync.isChecked());
        // With exactly one account, the account is chosen without asking and the next dialog is
        // the import/export choice.
        sync.performClick();
        Phone.run(200);
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("one account: import or export is asked", choice);
        assertEquals("ana@example.com", AppPreferences.getSyncAccount(context));
        click(choice, AlertDialog.BUTTON_POSITIVE);

        assertTrue(Phone.waitFor(() -> "Cinemania".equals(AppPreferences.getSpeakerSoundMode(context))));
        assertTrue(AppPreferences.isSyncEnabled(context));
        assertTrue(sync.isChecked());
        assertEquals("Far", AppPreferences.getCrystalVoiceSvm(context));
        assertEquals("1700000000000", AppPreferences.getSyncTimestamp(context));
        // A delta of 0 is fine because 0.25 is exact as a float.
        assertEquals(0.25f, syncPrefs().getFloat("custom1_Bass", 0f), 0f);
        assertTrue(syncPrefs().getBoolean("custom1_IsSurroundEnabled", false));
        // the stored settings replace this phone's: a key the store does not hold is gone
        assertFalse(syncPrefs().contains("speaker_svm"));
        assertEquals("Auto", AppPreferences.getSpeakerSvm(context));
        assertEquals("Cinemania", PresetCatalog.getSelectedPresetName(context));
    }

    @Test
    public void exportWritesThisPhonesSettingsAsOneFileChosenAccount() {
        addAccount("ana@example.com");
        addAccount("ben@example.com");
        AppPreferences.saveSpeakerSvm(context, "Max");
        AppPreferences.saveCrystalVoiceVoiceFocus(context, "Focus");
        ConsoleActivity console = openConsole();

        CompoundButton sync = (CompoundButton) console.findViewById(R.id.sync_checkbox);
        sync.performClick();
        Phone.run(200);
        // two accounts: sync stays off until one is picked
        assertFalse(sync.isChecked());
        assertFalse(AppPreferences.isSyncEnabled(context));
        ShadowAlertDialog accounts = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("ben@example.com", accounts.getItems()[1].toString());
        accounts.clickOnItem(1);
        Phone.run(200);
        assertEquals("ben@example.com", AppPreferences.getSyncAccount(context));
        // The neutral button of the import/export dialog exports.
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);

        assertTrue(Phone.waitFor(() -> store.find("preferences.json") != null));
        CloudStore.StoredFile file = store.find("preferences.json");
        // The export must land in the appDataFolder parent.
        assertTrue(file.parents.contains("appDataFolder"));
        Map<?, ?> stored = new Gson().fromJson(file.content, Map.class);
        assertEquals("Max", stored.get("speaker_svm"));
        assertEquals("Focus", stored.get("crystalvoice_voicefocus"));
        // The exported sync_timestamp must equal the one this phone keeps after the export.
        assertEquals(AppPreferences.getSyncTimestamp(context), stored.get("sync_timestamp"));
        assertTrue(AppPreferences.isSyncEnabled(context));

        // a later export replaces the same file
        AppPreferences.saveSpeakerSvm(context, "Night");
        // The first click turns sync off and the second starts it again, asking for the account
        // once more.
        sync.performClick();
        Phone.run(200);
        assertFalse(AppPreferences.isSyncEnabled(context));
        sync.performClick();
        Phone.run(200);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Phone.run(200);
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        // file is the StoredFile found earlier, so seeing Night in its content and still one file
        // in the store shows the export replaced the existing file rather than adding a second
        // one.
        assertTrue(Phone.waitFor(() -> file.content.contains("Night")));
        assertEquals(1, store.files.size());
    }

    @Test
    public void syncIsRefusedWithoutAnAccountOrNetworkAndAnEmptyStoreChangesNothing() {
        ConsoleActivity console = openConsole();
        CompoundButton sync = (CompoundButton) console.findViewById(R.id.sync_checkbox);

        // no account on the phone: the add-account offer, sync stays off
        sync.performClick();
        Phone.run(200);
        assertFalse(sync.isChecked());
        assertFalse(AppPreferences.isSyncEnabled(context));
        AlertDialog noAccount = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.no_sync_account), shadowOf(noAccount).getMessage().toString());
        // The positive button of the no-account dialog must open the system's add-account
        // settings.
        click(noAccount, AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.ADD_ACCOUNT_SETTINGS", shadowOf(console).getNextStartedActivity().getAction());

        // an account but no network: the network offer, sync stays off
        addAccount("ana@example.com");
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The active network is kept so it can be restored after the offline check.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        sync.performClick();
        Phone.run(200);
        assertFalse(sync.isChecked());
        assertEquals(context.getString(R.string.update_error_no_network),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the import/export choice cancelled: sync stays off and nothing reaches the store
        shadowOf(connectivity).setActiveNetworkInfo(online);
        sync.performClick();
        Phone.run(200);
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(sync.isChecked());
        assertFalse(AppPreferences.isSyncEnabled(context));
        // An extra 500 ms passes after the cancel, so any late request would show up before the
        // store is checked.
        Phone.run(500);
        assertTrue(store.requests.isEmpty());

        // import with nothing stored yet: this phone's settings stay as they are
        AppPreferences.saveSpeakerSvm(context, "Max");
        sync.performClick();
        Phone.run(200);
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The import first lists files; once that request is seen and another 500 ms have passed,
        // sync is on, Max is unchanged and the import has created no file.
        assertTrue(Phone.waitFor(() -> store.requests.contains("GET /drive/v3/files")));
        Phone.run(500);
        assertTrue(sync.isChecked());
        assertEquals("Max", AppPreferences.getSpeakerSvm(context));
        assertNull(store.find("preferences.json"));
    }
}
