package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Timer;
import java.util.regex.Pattern;

/**
 * About screen: app version and build, the privacy link, the connected speaker's firmware and the
 * indicator buttons, under the same drawer as the other screens. Eight quick taps on the logo
 * switch the firmware server between staging and production; on tablets a long press on it opens
 * the popup console.
 */
public class AboutActivity extends ActionBarActivity
{
    // the console's drawer rows
    static final String[] fullDrawerKeys = ConsoleActivity.fullDrawerItems;
    static final String[] reducedDrawerKeys = ConsoleActivity.pageIdsWithoutSpeaker;
    public int screenWidth;
    public int screenHeight;
    private int orientation = -1;
    public Context activeContext = null;
    /*package*/ boolean ready = false;
    private boolean receiverRegistered = false;
    private AboutEventListener eventListener = null;
    /*package*/ DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle drawerToggle = null;
    /*package*/ View drawerFrame = null;
    /*package*/ ListView drawerList = null;
    /*package*/ AboutListAdapter drawerAdapter = null;
    /*package*/ int drawerItemCount = reducedDrawerKeys.length;
    /*package*/ TextView deviceTitleText = null;
    /*package*/ TextView versionText = null;
    /*package*/ TextView buildText = null;
    /*package*/ View speakerAboutView = null;
    /*package*/ TextView speakerTitleText = null;
    /*package*/ TextView speakerDescriptionText = null;
    private Button speakerMuteButton = null;
    private Button micMuteButton = null;
    private Button axxButton = null;
    private Button vxxButton = null;
    /** Taps on the logo towards the server switch; StagingCounterResetTask clears it. */
    /*package*/ int drawerSelection = 0;
    private Timer stagingTimer = null;

    private BroadcastReceiver refreshReceiver = new AboutReceiver(this);

    public final Handler uiHandler = new AboutHandler(this);

    /**
     * Reads the connection state (unless cached is set) and brings the drawer, the indicators and
     * the speaker section up to date.
     */
    final void refreshState(boolean cached)
    {
        if (!cached) {
            DeviceControl.refreshState(this);
            if (DeviceControl.autoReconnect && ConsoleState.connectionState == 0) {
                DeviceControl.reconnect(this);
            }
        }
        updateDrawerItems();
        updateIndicators();
        queryHtmlPage();
    }

    final void refreshTitle()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (drawerLayout != null && drawerFrame != null && drawerLayout.isDrawerOpen(drawerFrame)) {
                actionBar.setTitle(R.string.app_name);
            } else {
                actionBar.setTitle(R.string.about);
            }
        }
    }

    final void updateDrawerItems()
    {
        if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx()) {
            drawerItemCount = fullDrawerKeys.length;
        } else {
            drawerItemCount = reducedDrawerKeys.length;
        }
        if (drawerAdapter != null) {
            drawerAdapter.notifyDataSetChanged();
            int position = drawerAdapter.indexOfItem("about");
            drawerList.setSelection(position);
            drawerList.setItemChecked(position, true);
        }
    }

    final void updateIndicators()
    {
        boolean connected = ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx();
        if (speakerMuteButton != null) {
            speakerMuteButton.setEnabled(connected && ConsoleState.masterMuteEnabled);
            speakerMuteButton.setSelected(ConsoleState.masterMuteState);
        }
        if (micMuteButton != null) {
            micMuteButton.setEnabled(connected && ConsoleState.micMuteEnabled);
            micMuteButton.setSelected(ConsoleState.micMuteState);
        }
        if (axxButton != null) {
            axxButton.setEnabled(connected && ConsoleState.sbxEnabled);
            axxButton.setSelected(ConsoleState.sbxButtonState);
        }
        if (vxxButton != null) {
            vxxButton.setEnabled(connected && ConsoleState.vxxEnabled);
            vxxButton.setSelected(ConsoleState.vxxSelected);
        }
        invalidateOptionsMenu();
    }

    /** Links every occurrence of text in the view to url. */
    final void linkifyText(TextView view, String text, String url)
    {
        Linkify.addLinks(view, Pattern.compile(Pattern.quote(text)), url,
            new AcceptAllMatchFilter(this), new AboutLinkFilter(this));
    }

    public void openMarketPage(final String packageName)
    {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The tap count on the logo is cleared 2 s after the last tap. */
    final void startStagingResetTimer()
    {
        stagingTimer = new Timer();
        stagingTimer.schedule(new StagingCounterResetTask(this), 2000);
    }

    final void stopStagingResetTimer()
    {
        if (stagingTimer != null) {
            stagingTimer.cancel();
            stagingTimer = null;
        }
    }

    /** Shows the about page again: version, build, privacy link and speaker firmware (message 2). */
    final void queryHtmlPage()
    {
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    final void updateOrientation()
    {
        final Configuration config = getResources().getConfiguration();
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (orientation == config.orientation) {
            SbxLog.logDebug("SbxConsole.AboutActivity", "[updateOrientation] unchanged.");
        }
        orientation = (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
            screenWidth = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, metrics) + 0.5f);
            screenHeight = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, metrics) + 0.5f);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        SbxLog.logVerbose("SbxConsole.AboutActivity", "[onCreate]");
        super.onCreate(savedInstanceState);

        ready = false;
        activeContext = this;

        SbxBluetoothManager.init(this);
        DeviceControl.init(this);

        updateOrientation();

        setContentView(R.layout.about_activity);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        // phones stay in portrait
        if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        versionText = (TextView)findViewById(R.id.about_version);
        buildText = (TextView)findViewById(R.id.about_build);
        speakerAboutView = findViewById(R.id.about_speaker);
        speakerTitleText = (TextView)findViewById(R.id.about_speaker_title);
        speakerDescriptionText = (TextView)findViewById(R.id.about_speaker_description);

        View logo = findViewById(R.id.about_logo);
        if (logo != null) {
            logo.setOnClickListener(new ServerToggleListener(this));
            logo.setOnLongClickListener(new PopupLongClickListener(this));
        }

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_holo_light, Gravity.LEFT);
            drawerLayout.setScrimColor(Color.TRANSPARENT);
            drawerLayout.setDrawerListener(drawerToggle = new AboutDrawerToggle(this, this,
                drawerLayout, R.string.drawer_open, R.string.drawer_close));
        }
        drawerFrame = findViewById(R.id.drawer_frame);
        drawerList = (ListView)findViewById(R.id.drawer_list);
        if (drawerList != null) {
            drawerAdapter = new AboutListAdapter(this);
            drawerList.setAdapter(drawerAdapter);
            drawerList.setOnItemClickListener(new AboutItemClickListener(this));
        }

        speakerMuteButton = (Button)findViewById(R.id.indicator_speaker_mute);
        if (speakerMuteButton != null) {
            speakerMuteButton.setOnClickListener(new AboutToggleListener(this));
        }
        micMuteButton = (Button)findViewById(R.id.indicator_mic_mute);
        if (micMuteButton != null) {
            micMuteButton.setOnClickListener(new AboutMicMuteToggleClickListener(this));
        }
        axxButton = (Button)findViewById(R.id.indicator_axx);
        if (axxButton != null) {
            axxButton.setOnClickListener(new AboutToggleClickListener(this));
        }
        vxxButton = (Button)findViewById(R.id.indicator_vxx);
        if (vxxButton != null) {
            vxxButton.setOnClickListener(new AboutVxxToggleClickListener(this));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.zii_sbxc_action_bar_a_m));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        refreshTitle();

        ready = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        updateOrientation();
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(config);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        if (drawerLayout != null && drawerFrame != null && drawerLayout.isDrawerOpen(drawerFrame)) {
            drawerLayout.closeDrawer(drawerFrame);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume()
    {
        SbxLog.logVerbose("SbxConsole.AboutActivity", "[onResume]");
        super.onResume();

        activeContext = this;
        DeviceControl.activityVisible = true;

        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_DEVICE");
            filter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_NOTIFICATION");
            filter.addAction("com.fennolor.apps.sbxconsole.action.CLOSE_APP");
            registerReceiver(refreshReceiver, filter);
            receiverRegistered = true;
        }

        // notify: the indicators, the menu and the version (messages 3 and 2) are shown at once
        eventListener = new AboutCallback(this);
        DeviceControl.addListener(eventListener, true);

        refreshState(true);

        if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx()) {
            SbxBluetoothManager.refreshFirmwareInfo(true);
        }
    }

    @Override
    protected void onPause()
    {
        SbxLog.logVerbose("SbxConsole.AboutActivity", "[onPause]");
        super.onPause();

        DeviceControl.activityVisible = false;

        if (receiverRegistered) {
            unregisterReceiver(refreshReceiver);
            receiverRegistered = false;
        }
        for (int i = 1; i <= 6; i++) {
            uiHandler.removeMessages(i);
        }
        if (eventListener != null) {
            DeviceControl.removeListener(eventListener);
            eventListener = null;
        }
        stopStagingResetTimer();
        drawerSelection = 0;

        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onDestroy()
    {
        SbxLog.logVerbose("SbxConsole.AboutActivity", "[onDestroy]");
        activeContext = null;
        super.onDestroy();
    }
}
