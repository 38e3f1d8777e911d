/*
 * Checks that an add-on file opened from another app with ACTION_VIEW resolves to the console,
 * passes through the splash screen and ends on the Add-ons tab with that file's row selected. Both
 * walkthrough preferences are set done first. The test drives each activity by hand from the
 * intent the one before it started.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.fennolor.standin.ShadowSpeakerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** An add-on file opened from another app is selected in the Add-ons tab's list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class AddOnsFileIntentTest {

    @Test
    public void anAddOnFileOpenedFromAnotherAppIsSelectedOnTheAddOnsTab() throws Exception {
        Phone.pairSpeaker();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AddonFiles.onPhone("lamp.ipk", AddonFiles.packed("com.example.lamp", "1.2.0", "Lamp"));
        AddonFiles.onPhone("beat.ipk", AddonFiles.packed("com.example.beat", "2.1.0", "Beat"));
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.setWalkthrough1Done(app, true);
        AppPreferences.setWalkthrough2Done(app, true);
        // the file the list shows second (it lists the folder in its order; the first is selected anyway)
        File[] files = new File(AddOnsManager.getBasePath()).listFiles((dir, name) -> name.endsWith(".ipk"));

        // a file manager opens it: the phone picks the console, which goes through the splash
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(files[1]));
        // If nothing in the app handles a file URI like this, resolveActivity returns null and
        // this line throws instead of failing the assertion.
        assertEquals(ConsoleActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // The console is only created here. Opened this way it finishes at once and starts the
        // splash, whose intent is taken next.
        ConsoleActivity first = Robolectric.buildActivity(ConsoleActivity.class, open).create().get();
        assertTrue(first.isFinishing());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        // The splash's sound is reported loaded, then 5200 ms are run before the console that the
        // splash started is taken.
        shadowOf(splash.soundPool).notifyResourceLoaded(R.raw.creative, true);
        Phone.run(5200);
        ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();

        // the console shows the Add-ons tab with that file selected
        ViewPager pager = (ViewPager) console.findViewById(R.id.pager);
        // The pager must be on index 2 and the grid's selected position must be 1, the index of
        // files[1] in the listing above.
        assertTrue(Phone.waitFor(() -> pager.getCurrentItem() == 2 && console.findViewById(R.id.available_list) != null
                && ((GridView) console.findViewById(R.id.available_list)).getSelectedItemPosition() == 1));
        // fileList follows the grid's order, so entry 1 must carry the path of the opened file.
        assertEquals(files[1].getPath(), AddOnsManager.fileList.get(1).filePath);
    }
}
