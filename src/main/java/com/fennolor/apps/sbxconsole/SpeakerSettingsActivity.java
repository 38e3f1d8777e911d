/*
 * Shows the speaker settings screen and keeps it in step with the static state held in
 * ConsoleState, DeviceControl, SbxBluetoothManager and FirmwareInfo. onCreate finds the views and
 * wires their listeners. onResume registers the broadcast receiver, the device listener and the
 * call-state listener and then calls applyDeviceState; onPause removes those registrations again.
 * applyDeviceState compares the connection state and device name with the last values it saw, and
 * it finishes this screen for ConsoleActivity when the device is gone or has changed. Firmware
 * work runs as a chain that shares the single progressDialog field: showFirmwareUpdateProgress
 * starts a check, showFirmwareResult turns the FirmwareInfo values into an update offer or a
 * no-update notice, and upgradeFirmware starts the download.
 */
package com.fennolor.apps.sbxconsole;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class SpeakerSettingsActivity extends ActionBarActivity
{
    /**
     * Mode constants in the same order as promptLabelIds, so spinner position i pairs with
     * promptModes[i].
     */
    static final int[] promptModes = new int[] {
        SbxBluetoothManager.VOICE_PROMPTS_MODE,
        SbxBluetoothManager.PROMPTS_MODE,
        SbxBluetoothManager.NO_PROMPTS_MODE};
    private static final int[] promptLabelIds = new int[] {
        R.string.tone_voice_prompts,
        R.string.tone_prompts,
        R.string.no_prompts};
    /**
     * Maps ConsoleState.voicePromptMode to a spinner position, with the mode as the index: mode 0
     * selects position 2, mode 1 selects position 0 and mode 2 selects position 1.
     */
    private static final int[] promptIndexes = new int[] { 2, 0, 1 };
    /**
     * Drawer keys used while a device is connected in state 2. The only extra entry over
     * basicDrawerItems is speaker_settings, giving 7 keys against 6.
     */
    static final String[] fullDrawerItems = new String[] {
        "console",
        "speaker_settings",
        "walkthrough",
        "about",
        "header_companion_apps",
        "a_sbxremote",
        "a_sbxmegaphone"};
    /**
     * Drawer keys used in every other case; drawerItemCount starts at this length, 6.
     */
    static final String[] basicDrawerItems = new String[] {
        "console",
        "walkthrough",
        "about",
        "header_companion_apps",
        "a_sbxremote",
        "a_sbxmegaphone"};
    public int screenWidth;
    public int screenHeight;
    private boolean isLandscapeLayout = false;
    private boolean isPortraitLayout = false;
    /*package*/ boolean isPhoneLayout = true;
    /**
     * Set to this in onCreate, onStart and onResume and cleared in onDestroy. It is the context
     * for the ConsoleActivity intents, and onBackPressed falls back to the default back behaviour
     * when it is null.
     */
    public Context activeActivity = null;
    /*package*/ boolean isLayoutReady = false;
    private boolean isInitialised = true;
    /**
     * Guards the receiver so it is registered once per onResume/onPause pair; unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered.
     */
    private boolean isReceiverRegistered = false;
    /**
     * The device listener added in onResume, kept so onPause can remove that same object from
     * DeviceControl.
     */
    private AboutEventListener pendingCallback = null;
    private Fragment currentFragment = null;
    private TelephonyManager telephonyManager = null;
    private PhoneStateListener phoneStateListener = null;
    /*package*/ boolean isCallActive = false;
    private boolean isMultiWindow = false;
    private int orientation = -1;
    private Menu optionsMenu = null;
    /*package*/ DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle drawerToggle = null;
    /*package*/ LinearLayout drawerFrame = null;
    /*package*/ ListView drawerList = null;
    private LinearLayout drawerDeviceNameLayout = null;
    private TextView drawerDeviceNameText = null;
    /*package*/ SpeakerSettingsDrawerListAdapter drawerAdapter = null;
    private ImageButton speakerMuteButton = null;
    private ImageButton micMuteButton = null;
    private ImageButton axxButton = null;
    private ImageButton vxxButton = null;
    private CompoundButton toggleSwitch = null;
    private CompoundButton optionSwitch = null;
    private ImageButton actionButton = null;
    /*package*/ TextView titleText = null;
    /*package*/ int drawerItemCount = basicDrawerItems.length;
    private CompoundButton autoConnectSwitch = null;
    private boolean isPromptsSpinnerReady = false;
    private Spinner audioPromptsSpinner = null;
    private ArrayAdapter<String> audioPromptsAdapter = null;
    private AdapterView.OnItemSelectedListener audioPromptsListener = null;
    /**
     * When true, refreshPromptsSpinner leaves the spinner's current selection alone instead of
     * copying it from ConsoleState.voicePromptMode.
     */
    boolean isSpinnerSelectionSuppressed = false;
    private View firmwareUpdateItemHolder = null;
    View firmwareUpdateItem = null;
    TextView firmwareUpdateText = null;
    TextView firmwareUpdateDescription = null;
    TextView firmwareUpdateNumber = null;
    /**
     * The update offer shown by showFirmwareResult, kept after builder.show() returns it.
     */
    AlertDialog firmwareDialog = null;
    /**
     * The one progress dialog shared by the busy, firmware-check and download flows. Each flow
     * cancels the previous dialog before creating its own, and onStop cancels whatever is left.
     */
    ProgressDialog progressDialog = null;
    private TrackedThread pendingTask = null;
    /*package*/ int firmwareOperation = -1;

    /**
     * One receiver object serves all three actions registered in onResume.
     */
    private BroadcastReceiver refreshReceiver = new SpeakerSettingsReceiver(this);

    /**
     * Created with the activity; messages with codes 0 to 8 are removed from it in onPause, onStop
     * and onDestroy.
     */
    public final Handler handler = new UiMessageHandler(this);

    /**
     * Connection state and device name seen by the last applyDeviceState call. They start as -1
     * and null, so the first call counts as a change for any state other than -1.
     */
    private int lastMode = -1;
    private String lastDeviceName = null;

    /**
     * Shows a modal, non-cancelable progress dialog and sets DeviceControl.progressShowing. Any
     * earlier progress dialog is cancelled first, so only one is on screen at a time. The null
     * number and percent formats hide the text under the indeterminate horizontal bar.
     */
    final void showProgressDialog(final int titleResId, final int msgResId)
    {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        // Device-default light theme from API 21, Holo light from API 11, the plain dialog below
        // that; every dialog built in this class makes the same choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            progressDialog = new ProgressDialog(this,
                AlertDialog.THEME_HOLO_LIGHT);
        } else {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(titleResId);
        progressDialog.setMessage(getResources().getString(msgResId));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.show();
        DeviceControl.progressShowing = true;
        if (handler != null) {
            // Removing message 6 before re-posting it keeps at most one delayed copy queued. For
            // example, calls at 0 s and at 30 s make it fire at 90 s, not at 60 s.
            handler.removeMessages(6);
            handler.sendEmptyMessageDelayed(6,
                60000);
        }
    }

    /*package*/ boolean applyDeviceState(final boolean forceUpdate)
    {
        // Returns true exactly when it has called openConsole, which means this activity is
        // finishing; it returns false when the screen stays. With forceUpdate false it first
        // refreshes DeviceControl and may try to reconnect; with true it only reads the current
        // state. For example, onResume passes true: in state 2 with SbxBluetoothManager connected,
        // isOpen stays true and the result is false, even on a first call where isChanged is true.
        boolean result = true;
        boolean isChanged = false;
        // Copies taken before lastMode and lastDeviceName may be overwritten below.
        final int ignite_mode = lastMode;
        final String ignite_name = lastDeviceName;

        if (!forceUpdate) {
            DeviceControl.refreshState(this);
            // A reconnect is tried only when auto-reconnect is on and the state is 0. Any
            // exception from it is printed and the update goes on.
            if (DeviceControl.autoReconnect) {
                try {
                    if (ConsoleState.connectionState == 0) {
                        DeviceControl.reconnect(this);
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }

        // A change is either a new connection state or a different device name, compared ignoring
        // case; a null current name never counts as a name change. For example, a stored "Speaker"
        // against a current "SPEAKER" is no change.
        if (ConsoleState.connectionState != ignite_mode || (ConsoleState.deviceName != null &&
            !ConsoleState.deviceName.equalsIgnoreCase(ignite_name))) {
            lastMode = ConsoleState.connectionState;
            lastDeviceName = ConsoleState.deviceName;
            isChanged = true;
        }

        // isOpen turns false when state 99 has no device id set or when state 2 has lost its
        // device. The last values are then recorded, so the next call compares against them.
        boolean isOpen = true;
        if (ConsoleState.connectionState == 99) {
            if (SbxBluetoothManager.getDeviceId() == SbxBluetoothManager.unsetId) {
                isOpen = false;
                lastMode = ConsoleState.connectionState;
                lastDeviceName = ConsoleState.deviceName;
            }
        } else if (ConsoleState.connectionState == 2) {
            if (!SbxBluetoothManager.isConnectedToSbx()) {
                isOpen = false;
                lastMode = ConsoleState.connectionState;
                lastDeviceName = ConsoleState.deviceName;
            }
        }

        if (drawerDeviceNameText != null) drawerDeviceNameText.setText(ConsoleState.deviceName);
        if (titleText != null) {
            String name = ConsoleState.deviceName;
            // The title falls back to the app name when the device name is null or empty.
            if (name == null || name.isEmpty()) {
                name = getResources().getString(R.string.app_name);
            }
            titleText.setText(name);
        }

        refreshDrawerItems();
        refreshIndicatorButtons();

        // State 0 always leads back to the console. In any other state the console opens when a
        // non-forced call sees a change or when isOpen is false, and the result stays true only in
        // those cases.
        if (ConsoleState.connectionState == 0) {
            openConsole();
        } else {
            if (!forceUpdate && isChanged) {
                openConsole();
            } else if (!isOpen) {
                openConsole();
            }
            if ((forceUpdate || !isChanged) && isOpen) {
                result = false;
            }
        }

        return result;
    }

    /*package*/ final void openConsole()
    {
        // Returns to ConsoleActivity with FLAG_ACTIVITY_CLEAR_TOP, which drops the activities
        // above an existing ConsoleActivity in the task, and fades between the two screens. finish
        // runs after the try, so this activity closes even when starting the console throws.
        try {
            Intent intent = new Intent(activeActivity, ConsoleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finish();
    }

    /**
     * Records the current orientation and the window size in pixels. The display metrics give a
     * first size. From API 13, when the configuration carries a dp size, that size is scaled by
     * the screen density and rounded by adding 0.5 before the int cast: 360 dp at density 3.0
     * gives 1080.5, cast to 1080, and at density 2.625 gives 945.5, cast to 945.
     */
    private void updateOrientation()
    {
        final Configuration config = getResources().getConfiguration();

        // An unchanged orientation is only logged; the size is still recomputed.
        if (orientation == config.orientation) {
            SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[updateOrientation] unchanged.");
        }
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SbxLog.logInfo("SbxConsole.SpeakerSettingsActivity", "[updateOrientation] LANDSCAPE.");
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            screenWidth = width;
            screenHeight = height;
        } else {
            SbxLog.logInfo("SbxConsole.SpeakerSettingsActivity", "[updateOrientation] PORTRAIT.");
            orientation = Configuration.ORIENTATION_PORTRAIT;
            screenWidth = width;
            screenHeight = height;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
                screenWidth = (int)(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, metrics) + 0.5f);
                screenHeight = (int)(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, metrics) + 0.5f);
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity",
                    "[updateOrientation] sw" + config.smallestScreenWidthDp + " " +
                    config.screenWidthDp + "x" + config.screenHeightDp);
            }
        }
    }

    /**
     * Picks the drawer length from the connection state, notifies the adapter and re-checks the
     * speaker_settings row so this screen stays highlighted in the drawer. drawerList is set
     * whenever drawerAdapter is, because onCreate creates the adapter only after finding the list.
     */
    final void refreshDrawerItems()
    {
        if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx()) {
            drawerItemCount = fullDrawerItems.length;
        } else {
            drawerItemCount = basicDrawerItems.length;
        }
        if (drawerAdapter != null) {
            drawerAdapter.notifyDataSetChanged();
            // select speaker_settings
            int position = drawerAdapter.indexOfKey("speaker_settings");
            drawerList.setSelection(position);
            drawerList.setItemChecked(position, true);
        }
    }

    /**
     * Copies ConsoleState into the four indicator buttons while connected in state 2. Otherwise it
     * disables them and leaves their selected state as it was. It then hides the drawer indicator
     * view, asks for the options menu to be rebuilt and broadcasts the refresh-view action.
     */
    final void refreshIndicatorButtons()
    {
        if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx()) {
            if (speakerMuteButton != null) {
                speakerMuteButton.setEnabled(ConsoleState.masterMuteEnabled);
                speakerMuteButton.setSelected(ConsoleState.masterMuteState);
            }
            if (micMuteButton != null) {
                micMuteButton.setEnabled(ConsoleState.micMuteEnabled);
                micMuteButton.setSelected(ConsoleState.micMuteState);
            }
            if (axxButton != null) {
                axxButton.setEnabled(ConsoleState.sbxEnabled);
                axxButton.setSelected(ConsoleState.sbxButtonState);
            }
            if (vxxButton != null) {
                vxxButton.setEnabled(ConsoleState.vxxEnabled);
                vxxButton.setSelected(ConsoleState.vxxSelected);
            }
        } else {
            if (speakerMuteButton != null) {
                speakerMuteButton.setEnabled(false);
            }
            if (micMuteButton != null) {
                micMuteButton.setEnabled(false);
            }
            if (axxButton != null) {
                axxButton.setEnabled(false);
            }
            if (vxxButton != null) {
                vxxButton.setEnabled(false);
            }
        }
        final View indicatorView = findViewById(R.id.drawer_indicator);
        if (indicatorView != null) {
            indicatorView.setVisibility(View.GONE);
        }

        invalidateOptionsMenu();

        final Intent intent = new Intent();
        // setPackage limits delivery of the broadcast to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
        sendBroadcast(intent);
    }

    /**
     * Shows the current voice prompt mode in the spinner and enables it. A negative mode returns
     * early and leaves the spinner as it is, which right after onCreate means disabled and without
     * a listener.
     */
    final void refreshPromptsSpinner()
    {
        if (ConsoleState.voicePromptMode < 0) {
            return;
        }
        if (audioPromptsSpinner != null) {
            if (!isSpinnerSelectionSuppressed) {
                try {
                    // A mode of 3 or more throws ArrayIndexOutOfBoundsException on promptIndexes;
                    // it is caught here and the previous selection stays.
                    audioPromptsSpinner.setSelection(promptIndexes[ConsoleState.voicePromptMode]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The listener is attached only here, so the null listener set in onCreate lasts until
            // a valid mode arrives.
            audioPromptsSpinner.setOnItemSelectedListener(audioPromptsListener);
            audioPromptsSpinner.setEnabled(true);
        }
    }

    /*package*/ final void showResetDefaultDialog()
    {
        // Asks for confirmation before resetting the speaker. The Reset button hands over to
        // ResetDefaultsConfirmListener, Cancel goes to ResetDialogNoOpListener, and a back press
        // also dismisses the dialog.
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(R.string.speaker_reset_default_title)
            .setMessage(getResources().getString(R.string.speaker_reset_default_text))
            .setCancelable(true)
            .setPositiveButton(getResources().getString(R.string.reset),
                new ResetDefaultsConfirmListener(this))
            .setNegativeButton(getResources().getString(android.R.string.cancel),
                new ResetDialogNoOpListener(this));
        builder.show();
    }

    /*package*/ final void showFirmwareUpdateProgress()
    {
        // Starts the firmware check behind a cancelable progress dialog. Cancel and back both
        // reach listeners bound to this activity, firmwareOperation becomes 0, and
        // FirmwareManager.startFirmwareCheck receives a FirmwareCheckCallback for the outcome. The
        // dialog is shown before the check starts, so it is already on screen when the callback
        // arrives.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(R.string.speaker_firmware_update_title);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        // Touches outside the dialog do not cancel it, so only the Cancel button or back ends it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel),
            new ProgressCancelClickListener(this));
        progressDialog.setOnCancelListener(new ProgressCancelCancelListener(this));
        progressDialog.show();
        firmwareOperation = 0;
        FirmwareManager.startFirmwareCheck(this, false, new FirmwareCheckCallback(this));
    }

    /**
     * Builds the outcome of a firmware check from the FirmwareInfo fields. When the offered
     * version is newer than ConsoleState.firmwareVersion, it shows an update offer with the
     * release notes in a WebView; otherwise it shows an information dialog. A missing version on
     * either side, or a comparison that throws, counts as no update.
     */
    final void showFirmwareResult()
    {
        final String name = FirmwareInfo.productName;
        final String version = FirmwareInfo.version;
        final String release_date = FirmwareInfo.releaseDate;
        final String changelog = FirmwareInfo.releaseNotes;
        final String md5 = FirmwareInfo.checksum;
        final String size = Integer.toString(FirmwareInfo.fileSize);
        final String url = FirmwareInfo.descUrl;

        FirmwareManager.getProductName();

        final String currentVer = ConsoleState.firmwareVersion;

        // The size is divided by 1024 at most twice. For example, 3500000 bytes gives 3417.97 and
        // then 3.34, shown as "3.34MB", while 512 bytes stays "512.00B". String.format uses the
        // default locale, so the decimal mark can be a comma.
        String newSize = size;
        String unit = "B";
        try {
            float sz = FirmwareInfo.fileSize;
            if (sz >= 1024.0f) {
                sz = sz / 1024.0f;
                unit = "KB";
            }
            if (sz >= 1024.0f) {
                sz = sz / 1024.0f;
                unit = "MB";
            }
            newSize = String.format("%.02f%s", sz, unit);
        } catch (Exception ex) { ex.printStackTrace(); }

        boolean isNewer;
        if (version != null && currentVer != null) {
            try {
                isNewer = FirmwareManager.isVersionNewer(version, currentVer);
            } catch (Exception ex) {
                ex.printStackTrace();
                isNewer = false;
            }
        } else {
            isNewer = false;
        }

        if (isNewer) {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle(R.string.speaker_firmware_update_title)
                .setMessage(getResources().getString(R.string.firmware_available_text,
                    version, newSize))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.update_now),
                    new ClearDialogActionClickListener(this))
                .setNegativeButton(getResources().getString(android.R.string.cancel),
                    new ClearDialogClickListener(this));
            builder.setOnCancelListener(new ClearDialogCancelListener(this));
            // The dialog body is the inflated layout. When the WebView id is not found, the dialog
            // still shows, just without the notes.
            final View view = getLayoutInflater().inflate(R.layout.firmware_webview_dialog, null);
            final WebView webView = (WebView)view.findViewById(R.id.webview);
            if (webView != null) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new UrlOverrideWebViewClient(this));
                // Below API 17 a page reaches every public method of the bridge, not only its
                // @JavascriptInterface ones, so the bridge is added from API 17 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    webView.addJavascriptInterface(new ToastJsBridge(this), "DashBoardJS");
                }
                // An address starting with http is loaded as it is. Any other value is taken as a
                // path under the version URL and locale: "notes.html" with locale "en" becomes the
                // version URL followed by /locale/en/notes.html.
                if (url != null && url.startsWith("http")) {
                    webView.loadUrl(url);
                } else {
                    String lc = FirmwareManager.getLocale();
                    String newUrl = FirmwareManager.getVersionUrl() +
                        "/locale/" + lc + "/" + url;
                    webView.loadUrl(newUrl);
                    SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[showFirmwareResult]" +
                        " localized url " + newUrl);
                }
            }
            builder.setView(view);
            firmwareDialog = builder.show();
        } else {
            // Goes through showStatusDialog, so the notice is posted to the handler rather than
            // shown at once.
            showStatusDialog(R.string.speaker_firmware_update_title,
                getResources().getDrawable(android.R.drawable.ic_dialog_info),
                getResources().getString(R.string.no_update_text));
            SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[showFirmwareResult] no update.");
        }
    }

    /*package*/ final void upgradeFirmware()
    {
        // Starts the firmware download unless the battery is too low. The previous progress dialog
        // is cancelled first, even when the battery check then fails.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        final int level = ConsoleState.batteryLevel;
        // A negative level means no level is known, and it does not block the download. For
        // example, level 20 with FirmwareInfo.batteryLevel 30 shows the low-battery error, while
        // level 30 or -1 goes on to the download.
        if (level >= 0 && level < FirmwareInfo.batteryLevel) {
            SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[upgradeFirmware]" +
                " can't upgrade due to batt level low: " + level);
            showStatusDialog(R.string.speaker_firmware_update_title,
                getResources().getDrawable(android.R.drawable.ic_dialog_alert),
                getResources().getString(R.string.update_error_low_battery));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
            } else {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setTitle(R.string.downloading_firmware_title);
            progressDialog.setMessage(getResources().getString(R.string.updating_text));
            // Unlike the check dialog, this one is determinate with a range of 0 to 100, and it
            // keeps its percent text because that format is not cleared.
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setMax(100);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel),
                new ProgressStopClickListener(this));
            progressDialog.setOnCancelListener(new ProgressStopCancelListener(this));
            progressDialog.show();
            // firmwareOperation is set to 1 before FirmwareManager.startUpgrade starts reporting
            // through FirmwareUpdateCallback.
            firmwareOperation = 1;
            FirmwareManager.startUpgrade(this, new FirmwareUpdateCallback(this));
        }
    }

    /**
     * Shows the app name while the drawer is open and the screen title otherwise. Any failure is
     * printed and the title stays as it was.
     */
    public void updateActionBarTitle()
    {
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                if (drawerLayout != null && drawerFrame != null &&
                    drawerLayout.isDrawerOpen(drawerFrame)) {
                    actionBar.setTitle(getResources().getString(R.string.app_name));
                } else {
                    actionBar.setTitle(getResources().getString(R.string.speaker_settings));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts an ErrorAlertRunnable to handler instead of building the dialog here, so the dialog is
     * created when the handler runs the runnable, not inside the caller.
     */
    public void showStatusDialog(final int titleResId, final Drawable icon, final String msg)
    {
        handler.post(new ErrorAlertRunnable(this, titleResId, icon, msg));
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

    public void refreshActionBarTitle()
    {
        updateActionBarTitle();
    }

    /**
     * Tells the user that the firmware update needs a network. The Settings button is handled by
     * WifiSettingsClickListener and Cancel by NoOpClickListener4.
     */
    public void showNoNetworkDialog()
    {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(R.string.speaker_firmware_update_title)
           .setMessage(R.string.update_error_no_network)
           .setCancelable(true);
        builder.setPositiveButton(R.string.settings, new WifiSettingsClickListener(this));
        builder.setNegativeButton(android.R.string.cancel, new NoOpClickListener4(this));
        builder.show();
    }

    /**
     * Back first closes an open drawer. Otherwise it returns to ConsoleActivity the same way
     * openConsole does, and it uses the default back behaviour only when activeActivity has been
     * cleared.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerFrame)) {
            drawerLayout.closeDrawer(drawerFrame);
        } else {
            if (activeActivity != null) {
                try {
                    Intent intent = new Intent(activeActivity, ConsoleActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Runs for the configuration changes that the activity handles without being recreated. It
     * recomputes the window size, syncs the drawer toggle, closes and unlocks the drawer, and
     * resizes the drawer layout.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        SbxLog.logInfo("SbxConsole.SpeakerSettingsActivity", "[onConfigurationChanged]");
        super.onConfigurationChanged(config);
        updateOrientation();
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(config);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerFrame);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerFrame);
            if (drawerToggle != null) {
                drawerToggle.syncState();
            }
        }
        // The drawer layout fills its parent, with a top margin equal to the theme's action bar
        // height; when the theme has no such attribute, the margin stays 0.
        if (drawerLayout != null) {
            FrameLayout.LayoutParams params = null;
            params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            if (params != null) {
                final TypedValue typedValue = new TypedValue();
                // keep the drawer below the action bar
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                    int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data,
                        getResources().getDisplayMetrics());
                    params.topMargin = actionBarHeight;
                }
                drawerLayout.setLayoutParams(params);
            }
        }
    }

    /**
     * No item ids are handled, so every item returns false and goes on to other handlers.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        SbxLog.logInfo("SbxConsole.SpeakerSettingsActivity", "[onContextItemSelected]");
        if (item == null) {
            return false;
        }
        switch (item.getItemId()) {
            default:
                break;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the shared managers, picks the layout class, finds and wires the views, and
        // leaves the prompt spinner disabled until onResume has a mode. isLayoutReady stays false
        // until every view has been looked up.
        SbxLog.logInfo("SbxConsole.SpeakerSettingsActivity", "[onCreate]");
        super.onCreate(savedInstanceState);

        isLayoutReady = false;
        activeActivity = this;

        // SbxBluetoothManager and DeviceControl are initialised before the view setup, because the
        // drawer code below reads SbxBluetoothManager.isConnectedToSbx.
        SbxBluetoothManager.init(this);
        DeviceControl.init(this);
        final Configuration config;
        DeviceManager.loadAllCards(this);

        isMultiWindow = false;
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int initial_width = metrics.widthPixels;
        final int initial_height = metrics.heightPixels;

        SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[onCreate]" +
            " metrics " + metrics.widthPixels + "x" + metrics.heightPixels);

        config = getResources().getConfiguration();

        // multi-window: configured size is 480x640 but smaller than the real display
        int sw_width = config.screenWidthDp;
        int sw_height = config.screenHeightDp;
        sw_width = TypedValue.complexToDimensionPixelSize(sw_width,
            getResources().getDisplayMetrics());
        sw_height = TypedValue.complexToDimensionPixelSize(sw_height,
            getResources().getDisplayMetrics());

        SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[onCreate]" +
            " sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp +
            "x" + config.screenHeightDp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both tests must hold: a configuration of exactly 480x640 dp alone is not flagged
            // unless both converted sizes are also below the display metrics.
            if ((config.screenWidthDp == 480 &&
                config.screenHeightDp == 640) && (sw_width < initial_width &&
                sw_height < initial_height)) {
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[onCreate]" +
                    " ### MULTIWINDOW_APP ###");
                isMultiWindow = true;
            }
        }

        updateOrientation();

        SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[onCreate]" +
            " Window screensize " + screenWidth + "x" + screenHeight);

        setContentView(R.layout.speaker_settings_activity);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // From API 13 the layout class comes from the smallest width. 600 dp or more is a tablet,
        // split by orientation, and anything less is a phone. For example, sw 360 gives
        // isPhoneLayout, and sw 600 in landscape gives isLandscapeLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            isLandscapeLayout = false;
            isPortraitLayout = false;
            isPhoneLayout = false;
            if (config.smallestScreenWidthDp >= 600) {
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    isPortraitLayout = true;
                } else {
                    isLandscapeLayout = true;
                }
            } else {
                isPhoneLayout = true;
            }
        }

        // prohibit landscape layout for phones
        if (isPhoneLayout && !isMultiWindow) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // view
        autoConnectSwitch = (CompoundButton)findViewById(R.id.bluetooth_auto_connection_switch);
        // The connection settings block is hidden, so autoConnectSwitch is looked up but never
        // shown.
        View view = findViewById(R.id.connection_settings);
        if (view != null) view.setVisibility(View.GONE);

        audioPromptsSpinner = (Spinner)findViewById(R.id.audio_prompts_spinner);
        if (audioPromptsSpinner != null) {
            // Labels are added in promptLabelIds order, so spinner positions 0 to 2 line up with
            // promptModes.
            final ArrayList<String> list = new ArrayList<String>();
            for (int resId : promptLabelIds) {
                list.add(getResources().getString(resId));
            }
            audioPromptsAdapter = new StyledSpinnerAdapter(this, activeActivity,
                android.R.layout.simple_spinner_item, list);
            // Specify the layout to use when the list of choices appears
            audioPromptsAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            audioPromptsSpinner.setAdapter(audioPromptsAdapter);
            // The listener is created now but attached only by refreshPromptsSpinner, and the
            // spinner starts disabled, so no selection is reported while the adapter is first set
            // up.
            audioPromptsListener = new SpinnerItemSelectListener(this);
            audioPromptsSpinner.setOnItemSelectedListener(null);
            audioPromptsSpinner.setEnabled(false);
        }

        view = findViewById(R.id.audio_prompts_description);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // The row under the reset-defaults id is stored in firmwareUpdateItemHolder with an
        // ActivityActionClickListener, and the firmware-update row gets a
        // ToggleActionClickListener.
        firmwareUpdateItemHolder = findViewById(R.id.speaker_reset_default_listitem);
        if (firmwareUpdateItemHolder != null) {
            firmwareUpdateItemHolder.setOnClickListener(new ActivityActionClickListener(this));
        }
        firmwareUpdateItem = findViewById(R.id.speaker_firmware_update_listitem);
        if (firmwareUpdateItem != null) {
            firmwareUpdateItem.setOnClickListener(new ToggleActionClickListener(this));
        }
        firmwareUpdateText = (TextView)findViewById(R.id.speaker_firmware_update_text);
        firmwareUpdateDescription = (TextView)findViewById(R.id.speaker_firmware_update_description);
        firmwareUpdateNumber = (TextView)findViewById(R.id.speaker_firmware_update_number);
        if (firmwareUpdateDescription != null) {
            firmwareUpdateDescription.setVisibility(View.GONE);
        }

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // The transparent scrim leaves the content undimmed while the drawer is open. The
            // DrawerStateToggle serves both as the drawer listener and as the drawerToggle used by
            // the menu and configuration handlers.
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_holo_light, Gravity.LEFT);
            drawerLayout.setScrimColor(Color.TRANSPARENT);
            drawerLayout.setDrawerListener(drawerToggle = new DrawerStateToggle(this, this,
                drawerLayout, R.string.drawer_open, R.string.drawer_close));
        }

        drawerFrame = (LinearLayout)findViewById(R.id.drawer_frame);
        drawerList = (ListView)findViewById(R.id.drawer_list);
        if (drawerList != null) {
            // Makes the same choice as refreshDrawerItems, before the adapter is created.
            if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx()) {
                drawerItemCount = fullDrawerItems.length;
            } else {
                drawerItemCount = basicDrawerItems.length;
            }
            drawerAdapter = new SpeakerSettingsDrawerListAdapter(this);
            drawerList.setAdapter(drawerAdapter);
            drawerList.setOnItemClickListener(new SpeakerSettingsDrawerItemClickListener(this));
        }

        // hide pinned connected device name
        drawerDeviceNameLayout = (LinearLayout)findViewById(R.id.drawer_devicename);
        drawerDeviceNameText = (TextView)findViewById(R.id.drawer_devicename_text);
        // The layout is hidden and its field set to null, while drawerDeviceNameText is kept and
        // still updated by applyDeviceState.
        if (drawerDeviceNameLayout != null) {
            drawerDeviceNameLayout.setVisibility(View.GONE);
            drawerDeviceNameLayout = null;
        }

        // Each indicator button gets its own click listener; refreshIndicatorButtons sets their
        // enabled and selected states.
        speakerMuteButton = (ImageButton)findViewById(R.id.indicator_speaker_mute);
        if (speakerMuteButton != null) {
            speakerMuteButton.setOnClickListener(new SettingsToggleListener(this));
        }
        micMuteButton = (ImageButton)findViewById(R.id.indicator_mic_mute);
        if (micMuteButton != null) {
            micMuteButton.setOnClickListener(new SpeakerSettingsMicMuteToggleClickListener(this));
        }
        axxButton = (ImageButton)findViewById(R.id.indicator_axx);
        if (axxButton != null) {
            axxButton.setOnClickListener(new SecondToggleClickListener(this));
        }
        vxxButton = (ImageButton)findViewById(R.id.indicator_vxx);
        if (vxxButton != null) {
            vxxButton.setOnClickListener(new SpeakerSettingsVxxToggleClickListener(this));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();

            // setting action bar properties
            if (actionBar != null)
            {
                Drawable actionBarDrawable = getResources()
                    .getDrawable(R.drawable.zii_sbxc_action_bar_a_m);
                actionBar.setBackgroundDrawable(actionBarDrawable);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    actionBar.setHomeButtonEnabled(true);
                }

                // With the drawer indicator enabled, the toggle draws its icon in the home slot
                // that setDisplayHomeAsUpEnabled turns on.
                if (drawerToggle != null) {
                    drawerToggle.setDrawerIndicatorEnabled(true);
                }

                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        isLayoutReady = true;

        final Intent intent = getIntent();
        // A launch intent with the boolean extra action_update_firmware set posts
        // DelayedClickRunnable after 200 ms, once the views above are wired.
        if (intent != null &&
            intent.getBooleanExtra("action_update_firmware", false)) {
            handler.postDelayed(new DelayedClickRunnable(this), 200);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenu.ContextMenuInfo menuInfo)
    {
        // Adds no menu items on any path. A non-null view returns at once, a menuInfo of the wrong
        // type is logged as an error, and any other case logs a warning.
        SbxLog.logInfo("SbxConsole.SpeakerSettingsActivity", "[onCreateContextMenu]");
        AdapterView.AdapterContextMenuInfo info = null;
        try {
            info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            if (view != null) {
                return;
            }
        } catch (ClassCastException ex) {
            SbxLog.logError("SbxConsole.SpeakerSettingsActivity", "bad menuInfo", ex);
            return;
        }
        SbxLog.logWarning("SbxConsole.SpeakerSettingsActivity", "[onCreateContextMenu] invalid item.");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds no items; returning true still lets the menu be prepared, and the
        // invalidateOptionsMenu call in refreshIndicatorButtons makes the menu be prepared again.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Drops any queued messages with codes 0 to 8 before the activity goes away, then clears
        // activeActivity.
        if (handler != null) {
            for (int i = 0; i < 9; i++) {
                handler.removeMessages(i);
            }
        }
        activeActivity = null;
        SbxLog.logInfo("SbxConsole.SpeakerSettingsActivity", "[onDestroy]");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        SbxLog.logInfo("SbxConsole.SpeakerSettingsActivity", "[onNewIntent]");
        // Only stores the intent so that later getIntent calls return it; the firmware extra is
        // read in onCreate.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // For the home button the drawer toggle gets the first chance, and if it handles the tap
        // by opening or closing the drawer, the method returns true. Otherwise the drawer is
        // closed and unlocked, and the screen returns to ConsoleActivity and finishes.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (drawerToggle != null) {
                    if (drawerToggle.onOptionsItemSelected(item)) {
                        break;
                    }
                }
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(drawerFrame);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
                        drawerFrame);
                    if (drawerToggle != null) {
                        drawerToggle.syncState();
                    }
                }
                try {
                    Intent intent = new Intent(activeActivity, ConsoleActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause()
    {
        // Undoes onResume step by step: clears the visibility flag, unregisters the receiver,
        // drops messages 0 to 8, removes the device listener and stops call-state listening. Each
        // release is guarded, so a second pause without a resume in between does nothing more.
        SbxLog.logInfo("SbxConsole.SpeakerSettingsActivity", "[onPause]");
        super.onPause();

        DeviceControl.activityVisible = false;

        if (isReceiverRegistered) {
            // One unregisterReceiver call removes all three filters registered for this receiver
            // in onResume.
            unregisterReceiver(refreshReceiver);
            isReceiverRegistered = false;
        }

        if (handler != null) {
            for (int i = 0; i < 9; i++) {
                handler.removeMessages(i);
            }
        }

        if (pendingCallback != null) {
            DeviceControl.removeListener(pendingCallback);
            pendingCallback = null;
        }

        if (telephonyManager != null && phoneStateListener != null) {
            // LISTEN_NONE stops the call-state callbacks; telephonyManager is kept and fetched
            // again on the next resume.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }

        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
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
        SbxLog.logInfo("SbxConsole.SpeakerSettingsActivity", "[onRestoreInstanceState]");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // Registers for updates and then brings the screen up to date. applyDeviceState(true) may
        // already start the console and finish this activity, and the remaining steps still run
        // after it. Message 5 is sent last, after the state, the spinner and the firmware info
        // have been refreshed.
        SbxLog.logInfo("SbxConsole.SpeakerSettingsActivity", "[onResume]");
        super.onResume();

        activeActivity = this;
        DeviceControl.activityVisible = true;

        if (!isReceiverRegistered) {
            // The same receiver object is registered three times, each registration adding one
            // action.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_DEVICE");
            registerReceiver(refreshReceiver, filter);
            filter = new IntentFilter();
            filter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_NOTIFICATION");
            registerReceiver(refreshReceiver, filter);
            filter = new IntentFilter();
            filter.addAction("com.fennolor.apps.sbxconsole.action.CLOSE_APP");
            registerReceiver(refreshReceiver, filter);
            isReceiverRegistered = true;
        }

        // A new listener is created on each resume and removed in onPause, so each resume/pause
        // pair adds and removes one listener.
        pendingCallback = new SpeakerSettingsCallback(this);
        DeviceControl.addListener(pendingCallback, true);
        isCallActive = false;
        // The call state is read once for an off-hook check and then followed by
        // SpeakerSettingsPhoneCallStateListener. A SecurityException or any other failure here is
        // printed and skipped.
        try {
            telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                    isCallActive = true;
                }
                phoneStateListener = new SpeakerSettingsPhoneCallStateListener(this);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        applyDeviceState(true);
        refreshPromptsSpinner();

        // Firmware info is refreshed only while a device is connected in state 2.
        if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx()) {
            SbxBluetoothManager.refreshFirmwareInfo(true);
        }

        if (handler != null) {
            handler.sendEmptyMessage(5);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        SbxLog.logInfo("SbxConsole.SpeakerSettingsActivity", "[onSaveInstanceState]");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        SbxLog.logInfo("SbxConsole.SpeakerSettingsActivity", "[onStart]");
        super.onStart();
        activeActivity = this;
    }

    @Override
    public void onStop()
    {
        SbxLog.logInfo("SbxConsole.SpeakerSettingsActivity", "[onStop]");
        super.onStop();

        // Also drops messages 0 to 8 and cancels any progress dialog, so a firmware check or
        // download dialog does not stay open once the screen is stopped.
        if (handler != null) {
            for (int i = 0; i < 9; i++) {
                handler.removeMessages(i);
            }
        }

        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        setProgressBarIndeterminateVisibility(false);
    }

}
