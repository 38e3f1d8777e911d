/*
 * Shows a swipeable walkthrough of image pages and then hands off to ConsoleActivity. onCreate
 * reads the "mode" and "first_time" extras, classifies the device as phone or tablet, and locks
 * phones to portrait unless a split-screen window is detected. onResume registers the broadcast
 * receiver and the device-state listener, refreshes the connection state and rebuilds the pager,
 * whose adapter asks getPageView for each position. openConsole, reached from Back and the home
 * item, starts the console and finishes this activity. onPause undoes the registrations, and
 * pause, stop and destroy each purge handler messages 0 to 5.
 */
package com.fennolor.apps.sbxconsole;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.fennolor.apps.sbxconsole.widget.PagerSlidingTabStrip;

public class WalkthroughActivity extends Activity
{
    /**
     * Window size in pixels, recomputed by updateOrientation. Where the configuration gives dp
     * sizes, these come from those dp sizes rather than from the full display metrics.
     */
    public int screenWidth;
    public int screenHeight;

    private boolean isTabletLandscape = false;
    private boolean isTabletPortrait = false;
    /**
     * Defaults to true because onCreate only reclassifies the device on HONEYCOMB_MR2 or later.
     * Older devices therefore stay phones and are locked to portrait.
     */
    private boolean isPhone = true;

    /**
     * Set in onCreate, onStart and onResume, and cleared in onDestroy. openConsole does nothing
     * while it is null.
     */
    public Context activeContext = null;

    private boolean resumed = false;
    private boolean initialized = true;

    /**
     * Guards the three receiver registrations in onResume, so they happen once per resume. It also
     * ensures onPause unregisters only what was actually registered.
     */
    private boolean receiverRegistered = false;
    private AboutEventListener stateListener = null;

    private boolean multiWindowApp = false;
    private boolean walkthroughDone = false;

    /**
     * Starts at -1, which matches neither Configuration orientation constant, so the first
     * updateOrientation call never logs "unchanged".
     */
    private int orientation = -1;

    PagerSlidingTabStrip tabStrip = null;
    ViewPager viewPager = null;
    private WalkthroughPagerAdapter pagerAdapter = null;
    private Button nextButton = null;

    /**
     * Page that setupPager restores with setCurrentItem. openConsole compares it with the
     * adapter's last index to choose the analytics code.
     */
    int currentPage = 0;
    /**
     * Selects the page set in getPageView: 0 gives five walkthrough pages, 1 gives three add-on
     * pages, and any other value gives all eight in sequence. It is 2 until onCreate overwrites it
     * with the "mode" extra, which defaults to 0.
     */
    int mode = 2;

    private boolean firstTime = false;

    /**
     * One receiver instance is registered for three actions in onResume. A single
     * unregisterReceiver call in onPause removes all three registrations.
     */
    private BroadcastReceiver refreshReceiver = new WalkthroughBroadcastReceiver(this);

    public final Handler handler = new WalkthroughHandler(this);

    /**
     * Last state and device seen by refreshState. Starting at -1 and null makes the first call
     * report a change unless the current state is itself -1.
     */
    private int lastState = -1;
    private String lastDevice = null;

    /**
     * Positions outside the current mode's range fall back to the first fit page, so a view is
     * always returned. For example, position 5 in mode 0 yields createFitPage1.
     */
    View getPageView(int position)
    {
        if (mode == 0) {
            if (position == 0)
                return createFitPage1();
            if (position == 1)
                return createScrollPage2();
            if (position == 2)
                return createScrollPage3();
            if (position == 3)
                return createFitPage4();
            if (position == 4)
                return createScrollPage5();
        } else if (mode == 1) {
            if (position == 0)
                return createAddOnsPage1();
            if (position == 1)
                return createAddOnsPage2();
            if (position == 2)
                return createAddOnsPage3();
        } else {
            if (position == 0)
                return createFitPage1();
            if (position == 1)
                return createScrollPage2();
            if (position == 2)
                return createScrollPage3();
            if (position == 3)
                return createFitPage4();
            if (position == 4)
                return createScrollPage5();
            if (position == 5)
                return createAddOnsPage1();
            if (position == 6)
                return createAddOnsPage2();
            if (position == 7)
                return createAddOnsPage3();
        }

        return createFitPage1();
    }

    /**
     * A fresh adapter is built on every resume, then the pager jumps to currentPage without
     * animation. Up to two pages on each side of the current one are kept alive.
     */
    private void setupPager()
    {
        int position = currentPage;

        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter = new WalkthroughPagerAdapter(this));
            viewPager.setCurrentItem(position,false);
            viewPager.setOffscreenPageLimit(2);
        }

        if (tabStrip != null)
            tabStrip.setViewPager(viewPager);

        return;
    }

    /**
     * On the last page the button becomes a visible "get started" control with
     * WalkthroughButtonListener, and the tab strip is hidden. On other pages the button gets a
     * NextPageListener for position but is set GONE, and the tab strip is shown instead.
     */
    final void updateNavButton(boolean isLast, int position)
    {
        final int INDEX = position;

        if (isLast) {
            if (nextButton != null) {
                nextButton.setOnClickListener(new WalkthroughButtonListener(this));
                nextButton.setText(R.string.get_started);
                nextButton.setEnabled(true);
                nextButton.setVisibility(View.VISIBLE);
            }

            if (tabStrip != null)
                tabStrip.setVisibility(View.INVISIBLE);
        } else {
            if (nextButton != null) {
                nextButton.setOnClickListener(new NextPageListener(this, INDEX));
                nextButton.setText(R.string.next);
                nextButton.setEnabled(true);
                nextButton.setVisibility(View.GONE);
            }

            if (tabStrip != null)
                tabStrip.setVisibility(View.VISIBLE);
        }

        return;
    }

    /**
     * Compares the global ConsoleState with the last values seen, broadcasts a view refresh and
     * reports whether the caller should act on the change. A true disconnected skips polling and
     * reconnecting. The result is false when disconnected is true or nothing changed, unless a
     * special case cleared deviceChanged. For example, onResume passes true, so it returns false
     * unless state 99 has an unset device id, or state 2 has no Sbx connection; in those cases it
     * returns true.
     */
    boolean refreshState(boolean disconnected)
    {
        int oldState;
        String oldDevice;
        boolean stateChanged;
        boolean deviceChanged;
        boolean b;

        b = true;

        oldState = lastState;
        oldDevice = lastDevice;

        if (disconnected == false) {
            // Polls the device state first. Then, with autoReconnect on and state 0, it tries to
            // reconnect; any throwable is printed rather than propagated.
            DeviceControl.refreshState(this);
            if (DeviceControl.autoReconnect) {
                try {
                    if (ConsoleState.connectionState == 0)
                        DeviceControl.reconnect(this);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        stateChanged = false;
        // A change of state, or a non-null device name that differs ignoring case, counts. For
        // example, lastState -1 with current state 0 marks a change and records both values. A
        // null current name alone never counts.
        if (ConsoleState.connectionState != oldState || (ConsoleState.deviceName != null && ConsoleState.deviceName.equalsIgnoreCase(oldDevice) == false)) {
            stateChanged = true;
            lastState = ConsoleState.connectionState;
            lastDevice = ConsoleState.deviceName;
        }

        deviceChanged = true;
        // These two cases clear deviceChanged and still record the current values, so the next
        // call compares against them.
        if (ConsoleState.connectionState == 99 && SbxBluetoothManager.getDeviceId() == SbxBluetoothManager.unsetId) {
            deviceChanged = false;
            lastState = ConsoleState.connectionState;
            lastDevice = ConsoleState.deviceName;
        } else if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx() == false) {
            deviceChanged = false;
            lastState = ConsoleState.connectionState;
            lastDevice = ConsoleState.deviceName;
        }

        // Sent on every call, whether or not anything changed.
        broadcastRefresh();

        if ((disconnected || stateChanged == false) && deviceChanged)
            b = false;

        return b;
    }

    /**
     * Both orientation branches take the display metrics. On HONEYCOMB_MR2 or later, when the
     * configuration reports dp sizes, those replace them, converted to pixels and rounded by
     * adding 0.5 before truncating. For example, 360 dp at density 3.0 gives 1080.5, which
     * truncates to 1080.
     */
    private void updateOrientation()
    {
        Configuration configuration;
        DisplayMetrics metrics;
        int lw;
        int lh;

        configuration = getResources().getConfiguration();

        if (orientation == configuration.orientation)
            SbxLog.logDebug("SbxConsole.WalkthroughActivity", "[updateOrientation] unchanged.");

        metrics = getResources().getDisplayMetrics();
        lw = metrics.widthPixels;
        lh = metrics.heightPixels;

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[updateOrientation] LANDSCAPE.");

            orientation = Configuration.ORIENTATION_LANDSCAPE;
            screenWidth = lw;
            screenHeight = lh;
        } else {
            SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[updateOrientation] PORTRAIT.");

            orientation = Configuration.ORIENTATION_PORTRAIT;
            screenWidth = lw;
            screenHeight = lh;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (configuration.screenWidthDp > 0 && configuration.screenHeightDp > 0) {
                screenWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        configuration.screenWidthDp, metrics) + 0.5f);
                screenHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        configuration.screenHeightDp, metrics) + 0.5f);

                SbxLog.logDebug("SbxConsole.WalkthroughActivity", "[updateOrientation] sw" + configuration.smallestScreenWidthDp + " " + configuration.screenWidthDp + "x" + configuration.screenHeightDp);
            }
        }

        return;
    }

    /**
     * Returns false only when activeContext is null, which lets onBackPressed fall back to the
     * default Back behaviour. Otherwise the activity finishes even if starting the console threw.
     */
    final boolean openConsole()
    {
        boolean b;

        b = false;

        // open ConsoleActivity
        if (activeContext != null) {
            try {
                Intent i = new Intent(activeContext, ConsoleActivity.class);

                // CLEAR_TOP makes an existing ConsoleActivity in the task come to the front, and
                // the activities above it are removed.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Only modes 0 and 1 mark a walkthrough as done. The combined mode adds no extra.
                if (mode == 0)
                    i.putExtra("walkthrough1_done", true);
                else if (mode == 1)
                    i.putExtra("walkthrough2_done", true);
                startActivity(i);

                overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            finish();

            b = true;

            try {
                // Analytics code 3 is sent when the user leaves from the last page, and code 4
                // otherwise, including when no adapter exists. Failures are printed and ignored.
                if (pagerAdapter != null && currentPage == (pagerAdapter.getCount() - 1)) {
                    AnalyticsUtils.trackWalkThrough((SbxApplication)getApplication(), 3);
                } else {
                    AnalyticsUtils.trackWalkThrough((SbxApplication)getApplication(), 4);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return b;
    }

    /**
     * Rebuilds the options menu, then sends REFRESH_VIEW limited by setPackage to this app's own
     * receivers.
     */
    final void broadcastRefresh()
    {
        invalidateOptionsMenu();

        Intent i = new Intent();
        i.setPackage(getPackageName());
        i.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
        sendBroadcast(i);

        return;
    }

    /**
     * Each page helper inflates either the fit layout or the scroll layout without a parent and
     * sets one drawable. The root's layout params take effect only when the pager adds the view.
     */
    private View createFitPage1()
    {
        View v = getLayoutInflater().inflate(R.layout.walkthrough_item_fit, null, false);

        ImageView iv = (ImageView)v.findViewById(R.id.item_image);
        if (iv != null)
            iv.setImageResource(R.drawable.zii_sbxc_walk_01);

        return v;
    }

    private View createScrollPage2()
    {
        View v = getLayoutInflater().inflate(R.layout.walkthrough_item_scroll, null, false);

        ImageView iv = (ImageView)v.findViewById(R.id.item_image);
        if (iv != null)
            iv.setImageResource(R.drawable.zii_sbxc_walk_02);

        return v;
    }

    private View createScrollPage3()
    {
        View v = getLayoutInflater().inflate(R.layout.walkthrough_item_scroll, null, false);

        ImageView iv = (ImageView)v.findViewById(R.id.item_image);
        if (iv != null)
            iv.setImageResource(R.drawable.zii_sbxc_walk_03);

        return v;
    }

    private View createFitPage4()
    {
        View v = getLayoutInflater().inflate(R.layout.walkthrough_item_fit, null, false);

        ImageView iv = (ImageView)v.findViewById(R.id.item_image);
        if (iv != null)
            iv.setImageResource(R.drawable.zii_sbxc_walk_04);

        return v;
    }

    private View createScrollPage5()
    {
        View v = getLayoutInflater().inflate(R.layout.walkthrough_item_scroll, null, false);

        ImageView iv = (ImageView)v.findViewById(R.id.item_image);
        if (iv != null)
            iv.setImageResource(R.drawable.zii_sbxc_walk_05);

        return v;
    }

    private View createAddOnsPage1()
    {
        View v = getLayoutInflater().inflate(R.layout.walkthrough_item_fit, null, false);

        ImageView iv = (ImageView)v.findViewById(R.id.item_image);
        if (iv != null)
            iv.setImageResource(R.drawable.zii_sbxc_walk_add_ons_01);

        return v;
    }

    private View createAddOnsPage2()
    {
        View v = getLayoutInflater().inflate(R.layout.walkthrough_item_fit, null, false);

        ImageView iv = (ImageView)v.findViewById(R.id.item_image);
        if (iv != null)
            iv.setImageResource(R.drawable.zii_sbxc_walk_add_ons_02);

        return v;
    }

    private View createAddOnsPage3()
    {
        View v = getLayoutInflater().inflate(R.layout.walkthrough_item_fit, null, false);

        ImageView iv = (ImageView)v.findViewById(R.id.item_image);
        if (iv != null)
            iv.setImageResource(R.drawable.zii_sbxc_walk_add_ons_03);

        return v;
    }

    @Override
    public void onBackPressed()
    {
        // If openConsole could not act, Back falls through to the default behaviour, which
        // finishes the activity.
        if (openConsole() == false)
            super.onBackPressed();

        return;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[onConfigurationChanged]");

        super.onConfigurationChanged(newConfig);

        // The screen size is recomputed before the adapter is notified, so the pager refreshes
        // against the new dimensions.
        updateOrientation();

        if (pagerAdapter != null)
            pagerAdapter.notifyDataSetChanged();

        return;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[onContextItemSelected]");

        if (item != null) {
            item.getItemId();
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        DisplayMetrics metrics;
        Configuration c;
        int lw, lh, dw, dh;

        SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[onCreate]");

        super.onCreate(savedInstanceState);

        resumed = false;

        activeContext = this;

        // The Bluetooth manager, device control and the card list are set up before any UI,
        // because refreshState and the listener in onResume read them.
        SbxBluetoothManager.init(this);
        DeviceControl.init(this);

        DeviceManager.loadAllCards(this);

        multiWindowApp = false;

        metrics = getResources().getDisplayMetrics();
        lw = metrics.widthPixels;
        lh = metrics.heightPixels;

        SbxLog.logDebug("SbxConsole.WalkthroughActivity", "[onCreate] metrics " + metrics.widthPixels + "x" + metrics.heightPixels);

        c = getResources().getConfiguration();

        dw = TypedValue.complexToDimensionPixelSize(c.screenWidthDp, getResources().getDisplayMetrics());
        dh = TypedValue.complexToDimensionPixelSize(c.screenHeightDp, getResources().getDisplayMetrics());

        SbxLog.logDebug("SbxConsole.WalkthroughActivity", "[onCreate] sw" + c.smallestScreenWidthDp + " " + c.screenWidthDp + "x" + c.screenHeightDp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // a 480x640 dp window smaller than the display means split-screen mode
            if (c.screenWidthDp == 480 && c.screenHeightDp == 640) {
                // Split screen is assumed only when the configuration reports exactly 480 by 640
                // dp and both derived sizes are below the pixel metrics. The flag later keeps
                // phones from being locked to portrait.
                if (dw < lw && dh < lh) {
                    SbxLog.logDebug("SbxConsole.WalkthroughActivity", "[onCreate] ### MULTIWINDOW_APP ###");

                    multiWindowApp = true;
                }
            }
        }

        updateOrientation();

        SbxLog.logDebug("SbxConsole.WalkthroughActivity", "[onCreate] Window screensize " + screenWidth + "x" + screenHeight);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.walkthrough_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            isTabletLandscape = false;
            isTabletPortrait = false;
            isPhone = false;

            // A smallest width of 600 dp or more counts as a tablet, split by the current
            // orientation. Anything narrower is a phone.
            if (c.smallestScreenWidthDp >= 600) {
                if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    isTabletPortrait = true;
                } else {
                    isTabletLandscape = true;
                }
            } else {
                isPhone = true;
            }
        }

        if (isPhone == true && multiWindowApp == false) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent i = getIntent();
        if (i != null) {
            mode = i.getIntExtra("mode", 0);
            firstTime = i.getBooleanExtra("first_time", false);

            // The page resets to 0 only when an intent is present.
            currentPage = 0;
        }

        viewPager = (ViewPager)findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip)findViewById(R.id.pager_tab_strip);

        nextButton = (Button)findViewById(R.id.button);

        try {
            if (mode == 0 || mode == 1) {
                // Analytics code 1 covers modes 0 and 1, and code 2 covers every other mode.
                AnalyticsUtils.trackWalkThrough((SbxApplication)getApplication(), 1);
            } else {
                AnalyticsUtils.trackWalkThrough((SbxApplication)getApplication(), 2);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[onCreateContextMenu]");

        try {
            // A menuInfo of another type lands in the ClassCastException handler and is logged. A
            // null view only produces a warning.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

            if (v == null)
                SbxLog.logWarning("SbxConsole.WalkthroughActivity", "[onCreateContextMenu] invalid item.");
        } catch (ClassCastException e) {
            SbxLog.logError("SbxConsole.WalkthroughActivity", "bad menuInfo", e);
        }

        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    protected void onDestroy()
    {
        int i;

        // Messages 0 to 5 are purged so queued work does not run against a destroyed activity.
        // Clearing activeContext turns later openConsole calls into no-ops.
        if (handler != null) {
            for (i = 0; i < 6; i++)
                handler.removeMessages(i);
        }

        activeContext = null;

        SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[onDestroy]");

        super.onDestroy();

        return;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[onNewIntent]");

        // The new intent is only stored. mode and firstTime are read in onCreate alone, so they
        // keep their old values.
        setIntent(intent);

        return;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean retValue;

        retValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home item always reports the selection handled, even when openConsole did
                // nothing.
                openConsole();
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    @Override
    protected void onPause()
    {
        SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[onPause]");

        super.onPause();

        // Marks the UI hidden for DeviceControl, then releases everything onResume acquired. The
        // listener is nulled so the next resume adds a fresh one.
        DeviceControl.activityVisible = false;

        if (receiverRegistered) {
            unregisterReceiver(refreshReceiver);
            receiverRegistered = false;
        }

        if (handler != null) {
            for (int i = 0; i < 6; i++)
                handler.removeMessages(i);
        }

        if (stateListener != null) {
            DeviceControl.removeListener(stateListener);
            stateListener = null;
        }

        setProgressBarIndeterminateVisibility(false);

        return;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[onRestoreInstanceState]");

        super.onRestoreInstanceState(savedInstanceState);

        return;
    }

    @Override
    protected void onResume()
    {
        SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[onResume]");

        super.onResume();

        activeContext = this;

        DeviceControl.activityVisible = true;

        // The same receiver is registered three times with one action each. receiverRegistered
        // prevents a duplicate set if onResume runs again without an onPause.
        if (receiverRegistered == false) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_DEVICE");
            registerReceiver(refreshReceiver, intentFilter);

            intentFilter = new IntentFilter();
            intentFilter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_NOTIFICATION");
            registerReceiver(refreshReceiver, intentFilter);

            intentFilter = new IntentFilter();
            intentFilter.addAction("com.fennolor.apps.sbxconsole.action.CLOSE_APP");
            registerReceiver(refreshReceiver, intentFilter);

            receiverRegistered = true;
        }

        // A new listener is added on each resume and removed in onPause, so at most one is
        // attached at a time. The current control-granted flag is passed along with it.
        stateListener = new WalkthroughCallbacks(this);
        DeviceControl.addListener(stateListener, SbxBluetoothManager.isControlGranted());

        // Passing true skips polling and reconnecting; it only syncs lastState and lastDevice and
        // broadcasts a refresh. The pager is built afterwards, and resumed is set last.
        refreshState(true);

        setupPager();

        resumed = true;

        return;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[onSaveInstanceState]");

        super.onSaveInstanceState(outState);

        return;
    }

    @Override
    protected void onStart()
    {
        SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[onStart]");

        super.onStart();

        activeContext = this;

        // The activity is about to become visible.

        return;
    }

    @Override
    public void onStop()
    {
        int i;

        SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[onStop]");

        super.onStop();

        // Pending messages 0 to 5 are purged again here and the progress spinner is hidden. The
        // receiver and listener were already released in onPause.
        if (handler != null) {
            for (i = 0; i < 6; i++)
                handler.removeMessages(i);
        }

        setProgressBarIndeterminateVisibility(false);

        return;
    }
}
