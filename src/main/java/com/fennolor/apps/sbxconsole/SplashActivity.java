/*
 * Runs the app's splash screen: onCreate starts the Bluetooth and device layers, loads all cards,
 * measures the screen, sets layout flags and locks phones to portrait. onResume registers a
 * receiver for the close action, notifies ConsoleService and posts timed messages to a
 * SplashHandler; only the first resume of a process also loads a tune into a SoundPool. onPause,
 * onStop and onDestroy cancel messages 0 to 6, and onPause also releases the sound and unregisters
 * the receiver. Foreground and splash state is shared through static fields in DeviceControl.
 */
package com.fennolor.apps.sbxconsole;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SplashActivity
    extends Activity
{
    // ##### CONSTANTS #####
    protected static final String CLASS_NAME = "SbxConsole.SplashActivity";
    
    // screensize
    public int screenWidth;
    /**
     * Pixel sizes written by updateOrientation; public so code holding the activity can read them.
     */
    public int screenHeight;
    
    // layout flag
    private boolean landscapeTablet = false;
    private boolean portraitTablet = false;
    /**
     * Starts true because the flags are only recomputed on API 13 and above, so older devices are
     * treated as phones and locked to portrait.
     */
    private boolean phoneLayout = true;
    
    // context
    public Context currentContext = null;
    private boolean ready = false;
    
    // close receiver
    private boolean firstRun = true;
    /**
     * Guards the register and unregister pair, because unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    
    // views
    private Fragment fragment = null;
    
    // multiwindow
    private boolean multiWindow = false;
    
    // splash sound
    SoundPool soundPool = null;
    boolean soundLoaded = false;
    /**
     * Holds the id returned by SoundPool.load, which is nonzero for a successful load; 0 marks
     * that nothing is loaded.
     */
    int soundId = 0;
    
    // orientation
    private int orientation = -1;
    
    // menu
    private Menu optionsMenu = null;
    
    private FrameLayout splashFrame = null;
    ImageView splashLogo = null;
    ImageView splashImage = null;
    
    /**
     * Created once with a reference to this activity; it only receives broadcasts while the
     * activity is resumed.
     */
    private BroadcastReceiver closeReceiver = new SplashBroadcastReceiver(this);
    
    // splash messages 0..6
    public final Handler handler = new SplashHandler(this);
    
    
    /**
     * Stores the current orientation and screen size, first from the display metrics, then on API
     * 13 and above from the dp values in the configuration, rounded to pixels; for example 411 dp
     * at density 2.625 gives 1078.875 + 0.5, cast to 1079.
     */
    private void updateOrientation()
    {
        Configuration config = getResources().getConfiguration();
        
        // An unchanged orientation is only logged; the sizes are still recomputed below.
        if (orientation == config.orientation)
        {
            SbxLog.logDebug(CLASS_NAME, "[updateOrientation] unchanged.");
        }
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int newWidth = dm.widthPixels;
        int newHeight = dm.heightPixels;
        
        // Any orientation other than landscape, including undefined, is recorded as portrait; both
        // branches store the same sizes.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            SbxLog.logVerbose(CLASS_NAME, "[updateOrientation] LANDSCAPE.");
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            screenWidth = newWidth;
            screenHeight = newHeight;
        }
        else
        {
            SbxLog.logVerbose(CLASS_NAME, "[updateOrientation] PORTRAIT.");
            orientation = Configuration.ORIENTATION_PORTRAIT;
            screenWidth = newWidth;
            screenHeight = newHeight;
        }
        
        // A screenWidthDp or screenHeightDp of 0 means undefined, so the metrics values are kept
        // in that case.
        if (Build.VERSION.SDK_INT >= 13
            && config.screenWidthDp > 0
            && config.screenHeightDp > 0)
        {
            screenWidth = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, dm) + 0.5f);
            screenHeight = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, dm) + 0.5f);
    
            SbxLog.logDebug(CLASS_NAME, "[updateOrientation] sw" + config.smallestScreenWidthDp + " "
                + config.screenWidthDp + "x" + config.screenHeightDp);
        }
    }
    
    public void onConfigurationChanged(Configuration newConfig)
    {
        SbxLog.logVerbose(CLASS_NAME, "[onConfigurationChanged]");
        super.onConfigurationChanged(newConfig);
        // Runs after super so the resources already report the new configuration.
        updateOrientation();
    }
    
    public boolean onContextItemSelected(MenuItem contextMenuItem)
    {
        SbxLog.logVerbose(CLASS_NAME, "[onContextItemSelected]");
        
        if (contextMenuItem != null)
        {
            contextMenuItem.getItemId();
        }
        // Returning false lets normal context menu processing continue.
        return false;
    }
    
    public void onCreate(Bundle savedInstanceState)
    {
        SbxLog.logVerbose(CLASS_NAME, "[onCreate]");
        super.onCreate(savedInstanceState);
        ready = false;
        currentContext = this;
        
        SbxBluetoothManager.init(this);
        
        DeviceControl.init(this);
        
        DeviceManager.loadAllCards(this);
        
        // multiwindow check
        multiWindow = false;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        final int testWidth = dm.widthPixels;
        final int teshHeight = dm.heightPixels;
        Configuration config = getResources().getConfiguration();
        int configWidth = TypedValue.complexToDimensionPixelSize(
            config.screenWidthDp, getResources().getDisplayMetrics());
        int configHeigth = TypedValue.complexToDimensionPixelSize(
            config.screenHeightDp, getResources().getDisplayMetrics());
        SbxLog.logDebug(CLASS_NAME, "[onCreate] sw" + config.smallestScreenWidthDp + " "
            + config.screenWidthDp + "x" + config.screenHeightDp);
        // Treated as multi-window only on API 13 and above, when the configuration reports exactly
        // 480x640 dp and both converted sizes are below the real display pixels.
        if (Build.VERSION.SDK_INT >= 13 && (config.screenWidthDp == 480 && config.screenHeightDp == 640)
            && (configWidth < testWidth && configHeigth < teshHeight))
        {
            SbxLog.logDebug(CLASS_NAME, "[onCreate] ### MULTIWINDOW_APP ###");
            multiWindow = true;
        }
        // end multiwindow
        
        updateOrientation();
        
        SbxLog.logDebug(CLASS_NAME, "[onCreate] Window screensize " + screenWidth + "x" + screenHeight);
        
        // no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // requestWindowFeature above has to run before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        setContentView(R.layout.splash_activity);
        
        if (Build.VERSION.SDK_INT >= 13)
        {
            // reset layout flags
            landscapeTablet = false;
            portraitTablet = false;
            phoneLayout = false;
            
            // A smallest width of at least 600 dp counts as a tablet, split by the orientation at
            // creation time; for example sw600 in portrait sets portraitTablet.
            if (config.smallestScreenWidthDp >= 600)
            {
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    portraitTablet = true;
                }
                else
                {
                    landscapeTablet = true;
                }
            }
            else
            {
                phoneLayout = true;
            }
        }
        
        // Only phones outside multi-window are locked to portrait; tablets keep rotating.
        if (phoneLayout && !multiWindow)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        splashFrame = (FrameLayout)findViewById(R.id.splash_frame);
        splashLogo = (ImageView)findViewById(R.id.splash_logo);
        splashImage = (ImageView)findViewById(R.id.splash_image);
    }

    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        SbxLog.logVerbose(CLASS_NAME, "[onCreateContextMenu]");
        
        try
        {
            // The cast checks the menu info type; a null menuInfo casts without error, and a wrong
            // type is caught and logged below. No items are added.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            if (v == null)
            {
                SbxLog.logWarning(CLASS_NAME, "[onCreateContextMenu] invalid item.");
                return;
            }
        }
        catch (ClassCastException anyException)
        {
            SbxLog.logError(CLASS_NAME, "bad menuInfo", anyException);
            return;
        }
    }
    
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Returning true lets the menu be shown.
        return true;
    }
    
    protected void onDestroy()
    {
        if (handler != null)
        {
            // Clears every message code 0 to 6 so no pending splash step runs after the activity
            // is gone.
            for (int i = 0; i < 7; i++)
            {
                handler.removeMessages(i);
            }
        }
        
        currentContext = null;
        
        SbxLog.logVerbose(CLASS_NAME, "[onDestroy]");
        super.onDestroy();
    }
    
    protected void onNewIntent(Intent intent)
    {
        SbxLog.logVerbose(CLASS_NAME, "[onNewIntent]");
        // Replaces the stored intent so later getIntent calls return the newest one.
        setIntent(intent);
    }
    
    public boolean onOptionsItemSelected(MenuItem optionsMenuItem)
    {
        boolean result = false;
        
        switch (optionsMenuItem.getItemId()) {
        
        case android.R.id.home:
            // The home button asks ConsoleService to handle the POPUP action and reports the item
            // as consumed.
            Intent serviceIntent = new Intent(this, ConsoleService.class);
            serviceIntent.setAction("com.fennolor.apps.sbxconsole.action.POPUP");
            startService(serviceIntent);
            
            result = true;
            break;
        
        default:
            result = super.onOptionsItemSelected(optionsMenuItem);
            break;
        }
        
        return result;
    }
    
    protected void onPause()
    {
        SbxLog.logVerbose(CLASS_NAME, "[onPause]");
        super.onPause();
        
        // track whether the app is in the foreground
        DeviceControl.activityVisible = false;
        
        // remove the close receiver
        if (receiverRegistered)
        {
            // Paired with the registration in onResume, so the receiver is only active while the
            // activity is in the foreground.
            unregisterReceiver(closeReceiver);
            receiverRegistered = false;
        }
        
        if (handler != null)
        {
            // Pending splash messages are dropped on pause; onResume reposts messages 3 and 4, but
            // message 2 is only posted on the first splash.
            for (int i = 0; i < 7; i++)
            {
                handler.removeMessages(i);
            }
        }
        
        if (soundPool != null)
        {
            // Frees the native audio resources; the fields are reset so a released pool is never
            // reused.
            soundPool.release();
            
            // reset the sound pool
            soundPool = null;
            soundLoaded = false;
            soundId = 0;
        }
        
        DeviceControl.pause();
        
        setProgressBarIndeterminateVisibility(false);
        
        // notify the console service
        Intent serviceIntent = new Intent(this, ConsoleService.class);
        // Sends notify only; onResume sends notify together with close.
        serviceIntent.putExtra("notify", true);
        startService(serviceIntent);
    }
    
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
    
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        SbxLog.logVerbose(CLASS_NAME, "[onRestoreInstanceState]");
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    protected void onResume()
    {
        SbxLog.logVerbose(CLASS_NAME, "[onResume]");
        super.onResume();
        currentContext = this;
        
        // track whether the app is in the foreground
        DeviceControl.activityVisible = true;
        
        // notify the console service
        Intent serviceIntent = new Intent(this, ConsoleService.class);
        serviceIntent.putExtra("notify", true);
        serviceIntent.putExtra("close", true);
        startService(serviceIntent);
        
        // register the close receiver
        if (!receiverRegistered)
        {
            // Listens only for the app's CLOSE_APP action.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.apps.sbxconsole.action.CLOSE_APP");
            registerReceiver(closeReceiver, filter);
            receiverRegistered = true;
        }
        
        // splashShown is static in DeviceControl, so the full sequence (logo tune, then messages
        // 2, 3 and 4 at 1.5 s, 3.5 s and 5 s) plays once per process; later resumes skip message
        // 2, send 3 at once and 4 after 1 s.
        if (!DeviceControl.splashShown)
        {
            DeviceControl.splashShown = true;
            
            // setup the tune sound pool
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            if (soundPool != null)
            {
                soundPool.setOnLoadCompleteListener(new TuneLoadListener(this));
                // Loading is asynchronous, so TuneLoadListener is set first and is notified once
                // the tune is ready.
                soundId = soundPool.load(this, R.raw.creative, 1);
            }
            
            if (handler != null)
            {
                // Removing before sending leaves at most one pending message per code, even if
                // onResume runs again before it fires.
                handler.removeMessages(2);
                handler.sendEmptyMessageDelayed(2, 1500L);
            }
            
            if (handler != null)
            {
                handler.removeMessages(3);
                handler.sendEmptyMessageDelayed(3, 3500L);
            }
            
            if (handler != null)
            {
                handler.removeMessages(4);
                handler.sendEmptyMessageDelayed(4, 5000L);
            }
        }
        else
        {
            
            if (handler != null)
            {
                handler.removeMessages(3);
                // On later resumes message 3 is delivered at once instead of after 3.5 s.
                handler.sendEmptyMessage(3);
            }
            
            if (handler != null)
            {
                handler.removeMessages(4);
                handler.sendEmptyMessageDelayed(4, 1000L);
            }
        }
        
        // DeviceControl.resume runs last, after the receiver is registered and the messages are
        // queued.
        DeviceControl.resume(this);
    }
    
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        SbxLog.logVerbose(CLASS_NAME, "[onSaveInstanceState]");
        super.onSaveInstanceState(savedInstanceState);
    }
    
    protected void onStart()
    {
        SbxLog.logVerbose(CLASS_NAME, "[onStart]");
        super.onStart();
        currentContext = this;
    }
    
    public void onStop()
    {
        SbxLog.logVerbose(CLASS_NAME, "[onStop]");
        super.onStop();
        
        if (handler != null)
        {
            for (int i = 0; i < 7; i++)
            {
                // Cleared again on stop to drop any message posted between onPause and onStop.
                handler.removeMessages(i);
            }
        }
        
        // set the progress bar invisible
        setProgressBarIndeterminateVisibility(false);
    }
}
