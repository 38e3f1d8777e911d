/*
 * Exercises the About screen under Robolectric: reaching it from the console's drawer, the texts
 * and link it shows, the logo gesture that switches firmware updates between a production and a
 * staging server, and the long press that starts the popup console service on tablets only. The
 * switch is seen from outside in two ways: a flag file at the root of external storage and the
 * version URL FirmwareManager builds. So each test starts with storage mounted. The tests run in
 * name order.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.fennolor.standin.ShadowSpeakerDevice;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The About screen, opened from the console's drawer, and its firmware-server switch. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the app finds the paired speaker only in the first test of a run
@Config(shadows = ShadowSpeakerDevice.class)
public class AboutTest {

    /**
     * Host part of every firmware URL the tests expect. It is set as a system property before any
     * activity is built.
     */
    private static final String FIRMWARE_HOST = "127.0.0.1:1";

    /**
     * Runs once for the class, before any test builds an activity.
     */
    @BeforeClass
    public static void pointTheFirmwareServerHere() {
        // nothing listens there: the app's own firmware checks on connecting go nowhere else
        System.setProperty("sbxconsole.firmware.host", FIRMWARE_HOST);
    }

    @Before
    public void setUp() {
        // Each test starts with storage mounted, whatever state the test before it left.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Clicks the logo back to back, without running the clock between clicks, so all the clicks
     * fall into one series of taps.
     */
    private static void tapLogo(AboutActivity about, int times) {
        View logo = about.findViewById(R.id.about_logo);
        for ( int i = 0; i < times; i++ ) {
            logo.performClick();
        }
    }

    /**
     * The file whose presence the tests read as the staging server having been chosen.
     */
    private static File stagingFlag() {
        return new File(Environment.getExternalStorageDirectory(), ".sbx_test");
    }

    /**
     * Reaches About through the drawer, checks its texts, then checks that the eighth tap, not the
     * seventh, toggles the server. The URL path changes between /fwupdate/ and /update/, while the
     * host stays the same.
     */
    @Test
    public void aboutShowsVersionPrivacyLinkAndSpeakerFirmware_eightTapsSwitchTheFirmwareServer() {
        Phone.pairSpeaker();
        ConsoleActivity console = DrawerTest.startConsole();
        Intent toAbout = DrawerTest.tap(console, "About");
        assertEquals(AboutActivity.class.getName(), toAbout.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, toAbout).setup().get();
        TextView speakerDescription = (TextView) about.findViewById(R.id.about_speaker_description);
        // The firmware description fills in only after the app has talked to the paired speaker,
        // so it is polled rather than read at once.
        assertTrue(Phone.waitFor(() -> "IROAR FW 1.02.07".contentEquals(speakerDescription.getText())));
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_speaker).getVisibility());
        assertEquals("SPEAKER IROAR", ((TextView) about.findViewById(R.id.about_speaker_title)).getText().toString());
        TextView privacy = (TextView) about.findViewById(R.id.about_description2);
        assertEquals("Privacy Policy", privacy.getText().toString());
        // The whole length of the privacy text is searched, so exactly one URLSpan must exist
        // anywhere in it.
        URLSpan[] links = ((Spanned) privacy.getText()).getSpans(0, privacy.getText().length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://www.speaker-vendor.example/home/privacy", links[0].getURL());
        assertEquals("About", about.getSupportActionBar().getTitle().toString());

        // production first; eight taps on the logo switch to staging, eight more back
        assertEquals("http://" + FIRMWARE_HOST + "/fwupdate/version_2", FirmwareManager.getVersionUrl());
        // Seven taps change nothing. The eighth completes the count, shows a toast and creates the
        // flag, so the threshold is exactly eight.
        tapLogo(about, 7);
        assertFalse(stagingFlag().exists());
        tapLogo(about, 1);
        assertEquals("Using staging server", ShadowToast.getTextOfLatestToast());
        assertTrue(stagingFlag().exists());
        assertEquals("http://" + FIRMWARE_HOST + "/update/version_2", FirmwareManager.getVersionUrl());
        // Eight more taps switch back, not sixteen in all, so the count starts again after each
        // switch.
        tapLogo(about, 8);
        assertEquals("Using production server", ShadowToast.getTextOfLatestToast());
        assertFalse(stagingFlag().exists());
        assertEquals("http://" + FIRMWARE_HOST + "/fwupdate/version_2", FirmwareManager.getVersionUrl());
    }

    /**
     * Checks three limits on the count: taps must come close together, pausing the activity clears
     * them, and with no external storage nothing is switched.
     */
    @Test
    public void tapsCountOnlyCloseTogether_leavingResetsThem_noStorageNoSwitch() {
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity about = controller.get();

        // seven taps, then a pause of more than two seconds: the count starts again
        tapLogo(about, 7);
        assertTrue(Phone.waitFor(() -> about.drawerSelection == 0));
        // After the pause this single tap starts a new count: it does not join the seven before
        // it, so no toast appears and no flag is created. Seven more then make 1 + 7 = 8 and
        // switch to staging.
        tapLogo(about, 1);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(stagingFlag().exists());
        tapLogo(about, 7);
        assertEquals("Using staging server", ShadowToast.getTextOfLatestToast());
        assertTrue(stagingFlag().exists());

        // leaving the screen drops the count
        tapLogo(about, 7);
        // Pausing and resuming between seven taps and one drops the seven, so the next tap counts
        // only as the first and the staging flag stays.
        controller.pause().resume();
        tapLogo(about, 1);
        assertTrue(stagingFlag().exists());

        // without external storage the switch can't be stored: no toast, no change
        ShadowToast.reset();
        // With storage removed, seven taps after the single one above make an eighth tap that
        // would switch back to production. The test expects no toast, and the flag and the staging
        // URL left as they were.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tapLogo(about, 7);
        assertNull(ShadowToast.getLatestToast());
        // The flag is checked after remounting, and it must still exist because the unmounted
        // switch changed nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(stagingFlag().exists());
        assertEquals("http://" + FIRMWARE_HOST + "/update/version_2", FirmwareManager.getVersionUrl());
    }

    /**
     * On the default phone configuration the long press starts no service.
     */
    @Test
    public void longPressOnTheLogoOpensThePopupConsoleOnPhonesNot() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Drains the services the activity started during setup, so the check after the long press
        // sees only what the press started.
        while ( shadowOf(about).getNextStartedService() != null ) {
            // services the screen started on its own
        }
        about.findViewById(R.id.about_logo).performLongClick();
        assertNull(shadowOf(about).getNextStartedService());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void longPressOnTheLogoOpensThePopupConsoleOnTablets() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        while ( shadowOf(about).getNextStartedService() != null ) {
            // services the screen started on its own
        }
        about.findViewById(R.id.about_logo).performLongClick();
        Intent popup = shadowOf(about).getNextStartedService();
        assertEquals(ConsoleService.class.getName(), popup.getComponent().getClassName());
        assertEquals("com.fennolor.apps.sbxconsole.action.POPUP", popup.getAction());
    }
}
