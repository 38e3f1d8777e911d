/*
 * Runs a screen with two lists of speaker add-ons: a gallery of add-ons already on the connected
 * speaker and a grid of add-on files available to install. Install, uninstall, transfer and mode
 * commands go out through SbxBluetoothManager, and only after a check that the speaker is
 * connected. The shared lists in AddOnsManager feed the views: the query methods start filling
 * them, and updateAppList and updateFileList bind or refresh the adapters, each reading its list
 * under a lock on that list. The lifecycle chooses the path: onResume either rebinds the lists it
 * already has or posts delayed uiHandler messages and sends status requests, and gotoDetailsPage
 * keeps data and running transfers alive while a details screen is open. When hostIsFragment is
 * false, the same code runs outside a fragment host, using fallbackContext and the container view
 * it was given.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.fennolor.apps.sbxconsole.widget.DotMatrixView;
import com.fennolor.apps.sbxconsole.widget.PhotoAdapterView;
import com.fennolor.apps.sbxconsole.widget.PhotoGalleryView;
import com.fennolor.speakeraddons.AddonFileType;
import com.fennolor.speakeraddons.AddonPackage;

import java.util.ArrayList;

/**
 * Acts as the grid's click listener and as the gallery's click and hover listener; a hover-down on
 * the gallery starts a drag.
 */
public class MainFragment extends Fragment implements AdapterView.OnItemClickListener, PhotoAdapterView.OnItemClickListener, PhotoAdapterView.OnItemHoverListener {
    private static final String TAG = "SbxConsole.MainAddOnsFragment";
    /**
     * Static, so it is shared by every instance and kept across fragment recreation.
     * updateFileList writes it only when AddOnsManager.keepLastCount is false, and reads it when
     * that flag is true.
     */
    public static int lastFileCount = 0;
    /**
     * Returned by getHostContext when hostIsFragment is false. onPause and onResume cast it to
     * Service for analytics, and a failed cast there is caught and only printed.
     */
    public Context fallbackContext = null;
    private View wrappedParentView = null;
    /**
     * When false, the Fragment super calls in onCreate, onActivityCreated, onStart, onResume,
     * onPause, onStop and onDestroy are skipped, and views are looked up through
     * wrappedParentView.
     */
    boolean hostIsFragment = true;
    /**
     * Window size in pixels, written by updateOrientation. When dp sizes are available they are
     * converted to pixels, otherwise the raw display metrics are used.
     */
    public int windowWidth = 0;
    public int windowHeight = 0;
    private int lastOrientation = -1;
    private boolean multiWindowMode = false;
    private int columnCount = 1;
    private boolean isTabletPortrait = false;
    private boolean isTabletLandscape = false;
    private boolean isPhoneLayout = true;
    private boolean hasSelectionPanes = true;
    private Menu optionsMenu = null;
    private ActionMode actionMode = null;
    /**
     * Grid position last chosen through handleFileIntent or a gallery click; onSaveInstanceState
     * stores it under "position".
     */
    private int selectedFilePosition = 0;
    /**
     * Set true just before a details activity starts. While it is true, onPause keeps the lists
     * and running transfers and onResume may rebind without asking the speaker again; onResume
     * clears it at its end. onStart can also set it from an intent extra.
     */
    boolean gotoDetailsPage = false;
    private boolean firstLoad = true;
    /**
     * True only between onActivityCreated receiving a saved bundle and the next updateFileList or
     * the end of onResume. While it is true, list entry animations are skipped.
     */
    private boolean restoringState = false;
    boolean fileListReady = false;
    /**
     * Keeps registerReceiver and unregisterReceiver paired across onResume and onPause, so neither
     * runs twice in a row.
     */
    private boolean receiverRegistered = false;
    private AboutEventListener callStateWatcher = null;
    private TelephonyManager telephonyManager = null;
    private PhoneStateListener phoneStateListener = null;
    /**
     * Set in onResume from the current call state and then by the phone state listener. While it
     * is true, installAddOn, removeFileItem and transferFileItem do nothing and return false.
     */
    boolean inCall = false;
    boolean featureEnabled = false;
    boolean installEnabled = false;
    boolean sdcardInitializing = false;
    View noSdcardFrame = null;
    TextView noSdcardText = null;
    TextView noSdcardText2 = null;
    private View installedFrame = null;
    int appCount = 0;
    TextView installedSpaceText = null;
    PhotoGalleryView installedList = null;
    /**
     * Setting this to null makes the next updateAppList build a new adapter and reapply the entry
     * animation, instead of only refreshing the existing one.
     */
    private AppListAdapter appListAdapter = null;
    private LayoutAnimationController appLayoutAnimation = null;
    boolean fileListPending = false;
    View availableFrame = null;
    int fileCount = 0;
    GridView availableList = null;
    FileListAdapter fileListAdapter = null;
    private LayoutAnimationController availableLayoutAnimation = null;
    View animateFrame = null;
    private DotMatrixView animateIcon = null;
    private Dialog progressDialog = null;
    private AlertDialog alertDialog = null;
    AnimatorSet slideUpAnimator = null;
    private AnimatorSet slideDownAnimator = null;
    private AnimatorSet fadeInAnimator = null;
    AnimatorSet fadeAnimator = null;
    ConsoleSettings selectedAddOn = null;
    View animatedView = null;
    int appToLaunch = -1;
    int versionToLaunch = -1;
    int appSelectedToLaunch = -1;
    int versionSelectedToLaunch = -1;
    int slotToLaunch = -1;
    boolean unusedFlagC = false;
    boolean unusedFlagD = false;
    boolean unusedFlagE = false;
    int unusedIndexA = -1, unusedIndexB = -1, unusedIndexC = -1, unusedIndexD = -1, unusedIndexE = -1;
    private Callback listener = null;
    /**
     * Created once per instance and registered only while the fragment is resumed, paired with
     * mediaObserver.
     */
    private BroadcastReceiver addOnReceiver = new AddOnsRefreshReceiver(this);
    private ContentObserver mediaObserver = new MediaContentObserver(this, new Handler());

    public static final String[] defaultTitles = {"Titles 1", "Titles 2", "Titles 3", "Titles 4", "Titles 5"};
    /**
     * Messages are posted by their integer code; onStop and onDestroy remove codes 0 through 10.
     */
    public final Handler uiHandler = new MainAddOnsHandler(this);

    public MainFragment() {
    }

    /**
     * Locks to the current axis when z is true and unlocks when it is false; dismissActionMode
     * calls it to unlock.
     */
    private void setOrientationLocked(boolean z) {
        if (z) {
            // A configuration orientation of 2 is ORIENTATION_LANDSCAPE. Requested orientations 6
            // and 7 are SENSOR_LANDSCAPE and SENSOR_PORTRAIT, so the screen can still flip 180
            // degrees but cannot switch axis.
            if (getHostContext().getResources().getConfiguration().orientation == 2) {
                getActivity().setRequestedOrientation(6);
                return;
            } else {
                getActivity().setRequestedOrientation(7);
                return;
            }
        }
        // -1 is SCREEN_ORIENTATION_UNSPECIFIED, which hands rotation back to the system.
        getActivity().setRequestedOrientation(-1);
    }

    /**
     * Sends one packed add-on file at path str to the speaker. i is the add-on id, f is its size
     * in the units of ConsoleState.memoryUsed, and iArr is a dot pattern for the animation icon.
     * Returns true only when the install command was actually sent; every early exit returns
     * false.
     */
    final boolean installAddOn(int i, int i2, String str, float f, int[] iArr) {
        boolean z = false;
        // While DeviceManager reports an animation in progress, the call only nudges the bottom
        // bar and sends nothing. The other command methods and showUninstallDialog use the same
        // guard.
        if (DeviceManager.isAnimating()) {
            DeviceManager.animateBottomBar(getHostContext());
        } else if (!this.inCall) {
            dismissProgressDialog();
            dismissAlertDialog();
            // A command is sent only when all three connection checks pass; otherwise the method
            // returns false without showing a message.
            if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx() && SbxBluetoothManager.isSbxName(ConsoleState.deviceName)) {
                // An id that is already installed gets past the capacity check. A new id is
                // refused once the speaker list holds maxAddonCount entries.
                boolean zIsSlotAvailable = AddOnsManager.isInstalled(i, -1);
                int size = ConsoleState.speakerAddons.size();
                if (!zIsSlotAvailable && size >= AddOnsManager.maxAddonCount) {
                    showErrorMessage(R.string.error, getHostContext().getResources().getDrawable(android.R.drawable.ic_dialog_alert), getHostContext().getResources().getString(R.string.addons_error_memory2));
                } else {
                    float f3 = ConsoleState.memoryTotal;
                    float f4 = ConsoleState.memoryUsed;
                    // A memoryTotal of 0 or less skips this check. For example, with total 100,
                    // used 90 and f 15, 90 + 15 = 105 > 100, so the install is refused with the
                    // memory error.
                    if (f3 > 0.0f && f4 + f > f3) {
                        showErrorMessage(R.string.error, getHostContext().getResources().getDrawable(android.R.drawable.ic_dialog_alert), getHostContext().getResources().getString(R.string.addons_error_memory));
                    } else {
                        SbxBluetoothManager.installSpeakerAddons(AddonFileType.PACKED_FILE.getCode(), str);
                        // The file list is refreshed right after sending, and dirty is raised
                        // after that, because updateFileList clears the flag when it finishes.
                        updateFileList();
                        this.appListAdapter = null;
                        AddOnsManager.dirty = true;
                        // The fly-out animation runs only if both the icon view and a dot pattern
                        // exist. It starts with the command already sent, so a missing view never
                        // blocks the install.
                        if (this.animateIcon != null && iArr != null) {
                            this.animateIcon.setDotMatrixValue(5, 7, iArr);
                            Animation animationLoadAnimation = AnimationUtils.loadAnimation(getHostContext(), R.anim.addons_item_slideup_fadeout);
                            if (animationLoadAnimation != null && this.animateFrame != null) {
                                animationLoadAnimation.setAnimationListener(new AddOnsDetailsOpenListener(this, i, i2));
                                this.animateFrame.startAnimation(animationLoadAnimation);
                            }
                        }
                        z = true;
                    }
                }
            }
        }
        return z;
    }

    /**
     * Sends a whole list in one command. Unlike the single-item methods, it does not check inCall,
     * does not refresh the file list and does not animate.
     */
    final boolean installAddOns(ArrayList<AddonPackage> list) {
        boolean z = false;
        if (DeviceManager.isAnimating()) {
            DeviceManager.animateBottomBar(getHostContext());
        } else {
            dismissProgressDialog();
            dismissAlertDialog();
            if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx() && SbxBluetoothManager.isSbxName(ConsoleState.deviceName)) {
                SbxBluetoothManager.sendSpeakerAddonsList(list);
                AddOnsManager.dirty = true;
                z = true;
            }
        }
        return z;
    }

    /**
     * Returns null when not hosted as a fragment after onDestroy, since onDestroy clears
     * fallbackContext; callers that dereference the result assume an active host.
     */
    public final Context getHostContext() {
        return this.hostIsFragment ? getActivity() : this.fallbackContext;
    }

    /**
     * Removes add-on id i, version i2, by wrapping it as a one-element list for
     * uninstallSpeakerAddons. The return value and guards are the same as installAddOn.
     */
    final boolean removeFileItem(int i, int i2, int[] iArr) {
        boolean z = false;
        if (DeviceManager.isAnimating()) {
            DeviceManager.animateBottomBar(getHostContext());
        } else if (!this.inCall) {
            dismissProgressDialog();
            dismissAlertDialog();
            if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx() && SbxBluetoothManager.isSbxName(ConsoleState.deviceName)) {
                ArrayList<AddonPackage> arrayList = new ArrayList<>();
                arrayList.add(new AddonPackage(i, i2));
                SbxBluetoothManager.uninstallSpeakerAddons(arrayList);
                updateFileList();
                this.appListAdapter = null;
                // dirty is raised only after updateFileList(), because updateFileList() always
                // clears AddOnsManager.dirty at its end; the reverse order would leave the flag
                // false.
                AddOnsManager.dirty = true;
                if (this.animateIcon != null && iArr != null) {
                    this.animateIcon.setDotMatrixValue(5, 7, iArr);
                    // Uses the slide-down animation where install uses slide-up; the listener
                    // receives the same id and version.
                    Animation animationLoadAnimation = AnimationUtils.loadAnimation(getHostContext(), R.anim.addons_item_slidedown_fadeout);
                    if (animationLoadAnimation != null && this.animateFrame != null) {
                        animationLoadAnimation.setAnimationListener(new AddOnsAppLaunchListener(this, i, i2));
                        this.animateFrame.startAnimation(animationLoadAnimation);
                    }
                }
                z = true;
            }
        }
        return z;
    }

    private void dismissProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Asks the speaker for the packed file of id i, version i2. The guards, the list refresh, the
     * flag handling and the return value match removeFileItem.
     */
    final boolean transferFileItem(int i, int i2, int[] iArr) {
        boolean z = false;
        if (DeviceManager.isAnimating()) {
            DeviceManager.animateBottomBar(getHostContext());
        } else if (!this.inCall) {
            dismissProgressDialog();
            dismissAlertDialog();
            if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx() && SbxBluetoothManager.isSbxName(ConsoleState.deviceName)) {
                SbxBluetoothManager.requestSpeakerAddons(AddonFileType.PACKED_FILE.getCode(), i, i2);
                updateFileList();
                this.appListAdapter = null;
                AddOnsManager.dirty = true;
                if (this.animateIcon != null && iArr != null) {
                    this.animateIcon.setDotMatrixValue(5, 7, iArr);
                    Animation animationLoadAnimation = AnimationUtils.loadAnimation(getHostContext(), R.anim.addons_item_slidedown_fadeout);
                    if (animationLoadAnimation != null && this.animateFrame != null) {
                        animationLoadAnimation.setAnimationListener(new AddOnsDetailsAltListener(this, i, i2));
                        this.animateFrame.startAnimation(animationLoadAnimation);
                    }
                }
                z = true;
            }
        }
        return z;
    }

    /**
     * Consumes AddOnsManager.pendingPath and scrolls the grid to the matching file, if there is
     * one.
     */
    final void handleFileIntent() {
        SbxLog.logVerbose(TAG, "[handleFileIntent]");
        String str = AddOnsManager.pendingPath;
        // Cleared before any check, so a path is handled at most once, even when it matches
        // nothing or there is no context yet.
        AddOnsManager.pendingPath = null;
        if (getHostContext() != null && str != null) {
            int iIndexOfFile = AddOnsManager.indexOfFile(str);
            if (iIndexOfFile >= 0 && this.availableList != null) {
                this.availableList.setSelection(iIndexOfFile);
                this.selectedFilePosition = iIndexOfFile;
                if (this.uiHandler != null) {
                    // Posted rather than run inline, so the scale-in runs only after the current
                    // message finishes, with the grid selection already requested.
                    this.uiHandler.post(new ItemScaleInStartRunnable(this, iIndexOfFile));
                }
            }
        }
    }

    /**
     * Starts a query for the installed list; fileListReady stays false until updateFileList or
     * queryFileList sets it again.
     */
    final void queryAppList() {
        SbxLog.logVerbose(TAG, "[queryAppList]");
        this.fileListReady = false;
        AddOnsManager.queryAppList(getHostContext(), new AppListUpdateListener(this));
    }

    /**
     * Binds or refreshes the gallery from AddOnsManager.appList, then queues handler codes 2 and
     * 1. It does nothing while the gallery view is missing.
     */
    final void updateAppList() {
        SbxLog.logVerbose(TAG, "[updateAppList]");
        if (this.installedList != null) {
            // Locks on the same list object as the other readers in this class, so the count is
            // read without interleaving with other code that also locks it.
            synchronized (AddOnsManager.appList) {
                this.appCount = AddOnsManager.appList.size();
            }
            if (this.appListAdapter == null) {
                this.appListAdapter = new AppListAdapter(this);
                this.installedList.setAdapter(this.appListAdapter);
                // Views rebuilt after a restore or on return from details appear without the entry
                // animation.
                if (!this.restoringState && !this.gotoDetailsPage) {
                    this.installedList.setLayoutAnimation(this.appLayoutAnimation);
                } else {
                    this.installedList.setLayoutAnimation(null);
                }
            } else {
                this.installedList.updateList();
            }
            if (this.uiHandler != null) {
                // Removing before sending keeps at most one code-2 and one code-1 message queued,
                // however often this method runs.
                this.uiHandler.removeMessages(2);
                this.uiHandler.sendEmptyMessage(2);
            }
            if (this.uiHandler != null) {
                this.uiHandler.removeMessages(1);
                this.uiHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Clears the pending flag and sets fileListReady as soon as AddOnsManager.queryFileList
     * returns, not when FragmentEventListener later reports results.
     */
    final void queryFileList() {
        SbxLog.logVerbose(TAG, "[queryFileList]");
        this.fileListPending = false;
        AddOnsManager.queryFileList(getHostContext(), new FragmentEventListener(this));
        this.fileListReady = true;
    }

    /**
     * On first bind, attaches a new adapter and slides the grid frame in; on later calls it only
     * notifies the adapter. The state flags at the end are reset even when the grid view is
     * missing.
     */
    final void updateFileList() {
        SbxLog.logVerbose(TAG, "[updateFileList]");
        if (this.availableList != null) {
            synchronized (AddOnsManager.fileList) {
                // With keepLastCount the count never drops below the last recorded one. For
                // example, if the list shrinks from 5 to 3, fileCount stays 5 and lastFileCount is
                // left at 5.
                if (AddOnsManager.keepLastCount) {
                    this.fileCount = Math.max(AddOnsManager.fileList.size(), lastFileCount);
                } else {
                    this.fileCount = AddOnsManager.fileList.size();
                    lastFileCount = this.fileCount;
                }
            }
            if (this.fileListAdapter == null) {
                this.fileListAdapter = new FileListAdapter(this);
                this.availableList.setAdapter(this.fileListAdapter);
                this.availableList.setLayoutAnimation(null);
                if (this.availableFrame != null) {
                    if (!this.restoringState && !this.gotoDetailsPage) {
                        // Before API 14 isStarted is not available, so isRunning is used. Ending a
                        // running slide-up first stops the old animator from acting on the frame
                        // alongside its replacement.
                        if (Build.VERSION.SDK_INT >= 14) {
                            if (this.slideUpAnimator != null && this.slideUpAnimator.isStarted()) {
                                this.slideUpAnimator.end();
                            }
                        } else if (this.slideUpAnimator != null && this.slideUpAnimator.isRunning()) {
                            this.slideUpAnimator.end();
                        }
                        // A new animator is inflated for each first bind; AnimatorEndListener
                        // receives this fragment.
                        this.slideUpAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getHostContext(), R.animator.addons_slideup_in);
                        this.slideUpAnimator.setStartDelay(0L);
                        this.slideUpAnimator.setTarget(this.availableFrame);
                        this.slideUpAnimator.addListener(new AnimatorEndListener(this));
                        this.slideUpAnimator.start();
                    } else {
                        // Restored and returning views are shown at once, since onActivityCreated
                        // left the frame INVISIBLE.
                        this.availableFrame.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                this.fileListAdapter.notifyDataSetChanged();
            }
        }
        this.fileListReady = true;
        this.firstLoad = false;
        this.restoringState = false;
        // Clearing dirty here is why the command methods raise it only after calling this method.
        AddOnsManager.dirty = false;
    }

    /**
     * Records the orientation and window size in pixels. It runs even when the orientation is
     * unchanged; that case is only logged.
     */
    private void updateOrientation() {
        Configuration configuration = getHostContext().getResources().getConfiguration();
        if (this.lastOrientation == configuration.orientation) {
            SbxLog.logDebug(TAG, "[updateOrientation] unchanged.");
        }
        DisplayMetrics displayMetrics = getHostContext().getResources().getDisplayMetrics();
        int i = displayMetrics.widthPixels;
        int i2 = displayMetrics.heightPixels;
        if (configuration.orientation == 2) {
            SbxLog.logVerbose(TAG, "[updateOrientation] LANDSCAPE.");
            this.lastOrientation = 2;
            this.windowWidth = i;
            this.windowHeight = i2;
        } else {
            SbxLog.logVerbose(TAG, "[updateOrientation] PORTRAIT.");
            this.lastOrientation = 1;
            this.windowWidth = i;
            this.windowHeight = i2;
        }
        // On API 13+, dp sizes give the app window rather than the whole display. For example, 360
        // dp at density 3.0 becomes 1080.0 + 0.5, which truncates to 1080 px.
        if (Build.VERSION.SDK_INT >= 13 && configuration.screenWidthDp > 0 && configuration.screenHeightDp > 0) {
            this.windowWidth = (int) (TypedValue.applyDimension(1, configuration.screenWidthDp, displayMetrics) + 0.5f);
            this.windowHeight = (int) (TypedValue.applyDimension(1, configuration.screenHeightDp, displayMetrics) + 0.5f);
            SbxLog.logDebug(TAG, "[updateOrientation] sw" + configuration.smallestScreenWidthDp + " " + configuration.screenWidthDp + "x" + configuration.screenHeightDp);
        }
    }

    /**
     * Cancels an install and a fetch independently and shows a stop message for each. Returns true
     * if either was running.
     */
    final boolean stopRunningTasks() {
        boolean z = false;
        if (isInstalling()) {
            SbxBluetoothManager.cancelInstallSpeakerAddons();
            showProgressMessage(getHostContext().getResources().getString(R.string.installing_stop), 1);
            z = true;
        }
        if (isCopying()) {
            SbxBluetoothManager.cancelSpeakerAddonsFetch();
            showProgressMessage(getHostContext().getResources().getString(R.string.copying_stop), 1);
            return true;
        }
        return z;
    }

    /**
     * These three read transfer state kept by SbxBluetoothManager; this fragment holds no copy.
     */
    final boolean isInstalling() {
        return SbxBluetoothManager.addonsInstalling;
    }

    final boolean isUninstalling() {
        return SbxBluetoothManager.addonsUninstalling;
    }

    final boolean isCopying() {
        return SbxBluetoothManager.addonsFetching;
    }

    private void dismissAlertDialog() {
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
        }
    }

    /**
     * Only acts when hosted as a fragment. The field is cleared before finish(), so a call back
     * into this method during finish() finds null and does nothing.
     */
    public void dismissActionMode() {
        if (this.hostIsFragment && this.actionMode != null) {
            ActionMode actionMode = this.actionMode;
            this.actionMode = null;
            actionMode.finish();
            setOrientationLocked(false);
        }
    }

    /**
     * Asks for confirmation before an uninstall; the OK listener receives the id, the version and
     * the dot pattern.
     */
    public void showUninstallDialog(int i, int i2, int[] iArr) {
        if (DeviceManager.isAnimating()) {
            DeviceManager.animateBottomBar(getHostContext());
            return;
        }
        dismissAlertDialog();
        // Any open alert is already dismissed, and while any transfer is running no new dialog
        // appears.
        if (isInstalling() || isUninstalling() || isCopying()) {
            return;
        }
        // Theme 5 is THEME_DEVICE_DEFAULT_LIGHT on API 21+, theme 3 is THEME_HOLO_LIGHT on API
        // 11+, and older versions use the default builder.
        AlertDialog.Builder builder = Build.VERSION.SDK_INT >= 21 ? new AlertDialog.Builder(getHostContext(), 5) : Build.VERSION.SDK_INT >= 11 ? new AlertDialog.Builder(getHostContext(), 3) : new AlertDialog.Builder(getHostContext());
        builder.setTitle(R.string.uninstall).setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new ConfirmClickListener(this, i, i2, iArr));
        builder.setNegativeButton(android.R.string.cancel, new DismissClickListener2(this));
        // Kept so that dismissAlertDialog, onPause and the command methods can close it.
        this.alertDialog = builder.show();
    }

    /**
     * The dialog is built inside a runnable on uiHandler, so this only queues it.
     */
    public void showErrorMessage(int i, Drawable drawable, String str) {
        this.uiHandler.post(new AlertDialogRunnable2(this, i, drawable, str));
    }

    public void showProgressMessage(String str, int i) {
        // 105 dp is converted to pixels and passed to the toast runnable. For example, at density
        // 2.0 that is 210 px; the cast truncates any fraction.
        this.uiHandler.post(new MainToastRunnable(this, str, i, (int) TypedValue.applyDimension(1, 105.0f, getHostContext().getResources().getDisplayMetrics())));
    }

    @Override // android.app.Fragment
    public void onActivityCreated(Bundle bundle) {
        SbxLog.logVerbose(TAG, "[onActivityCreated]");
        if (this.hostIsFragment) {
            super.onActivityCreated(bundle);
        }
        DeviceControl.init(getHostContext());
        DeviceManager.loadAllCards(getHostContext());
        if (this.hostIsFragment) {
            // Below API 13 the layout flags keep their current values. From API 13, a smallest
            // width of 600 dp or more counts as a tablet, split by orientation (1 is portrait);
            // anything smaller counts as a phone.
            if (Build.VERSION.SDK_INT >= 13) {
                this.isTabletLandscape = false;
                this.isTabletPortrait = false;
                this.isPhoneLayout = false;
                Configuration configuration = getHostContext().getResources().getConfiguration();
                if (configuration.smallestScreenWidthDp >= 600) {
                    if (configuration.orientation == 1) {
                        this.isTabletPortrait = true;
                    } else {
                        this.isTabletLandscape = true;
                    }
                } else {
                    this.isPhoneLayout = true;
                }
            }
            View viewFindViewById = getActivity().findViewById(R.id.selection_fragment1);
            View viewFindViewById2 = getActivity().findViewById(R.id.selection_fragment2);
            // True if either selection pane exists and is VISIBLE (0).
            this.hasSelectionPanes = (viewFindViewById != null && viewFindViewById.getVisibility() == 0) || (viewFindViewById2 != null && viewFindViewById2.getVisibility() == 0);
        } else {
            this.isTabletLandscape = false;
            this.isTabletPortrait = false;
            this.isPhoneLayout = true;
            this.hasSelectionPanes = false;
        }
        // A saved bundle marks a restore, which suppresses entry animations until updateFileList
        // or onResume clears restoringState.
        if (bundle != null) {
            this.firstLoad = false;
            this.restoringState = true;
            bundle.getInt("position", 0);
            bundle.getInt("top", 0);
            bundle.getInt("itemtop", 0);
        } else {
            this.firstLoad = true;
            this.restoringState = false;
        }
        // The same ten views are looked up either in the fragment's own view or in the container
        // saved by onCreateView. A lookup that finds nothing leaves the field null, and later code
        // checks for that.
        if (this.hostIsFragment) {
            this.noSdcardFrame = getView().findViewById(R.id.addons_no_sdcard_frame);
            this.noSdcardText = (TextView) getView().findViewById(R.id.addons_no_sdcard_text);
            this.noSdcardText2 = (TextView) getView().findViewById(R.id.addons_no_sdcard_text2);
            this.installedFrame = getView().findViewById(R.id.addons_installed);
            this.installedSpaceText = (TextView) getView().findViewById(R.id.installed_space_used);
            this.installedList = (PhotoGalleryView) getView().findViewById(R.id.installed_list);
            this.availableFrame = getView().findViewById(R.id.addons_available);
            this.availableList = (GridView) getView().findViewById(R.id.available_list);
            this.animateFrame = getView().findViewById(R.id.animate_frame);
            this.animateIcon = (DotMatrixView) getView().findViewById(R.id.animate_icon);
        } else {
            this.noSdcardFrame = this.wrappedParentView.findViewById(R.id.addons_no_sdcard_frame);
            this.noSdcardText = (TextView) this.wrappedParentView.findViewById(R.id.addons_no_sdcard_text);
            this.noSdcardText2 = (TextView) this.wrappedParentView.findViewById(R.id.addons_no_sdcard_text2);
            this.installedFrame = this.wrappedParentView.findViewById(R.id.addons_installed);
            this.installedSpaceText = (TextView) this.wrappedParentView.findViewById(R.id.installed_space_used);
            this.installedList = (PhotoGalleryView) this.wrappedParentView.findViewById(R.id.installed_list);
            this.availableFrame = this.wrappedParentView.findViewById(R.id.addons_available);
            this.availableList = (GridView) this.wrappedParentView.findViewById(R.id.available_list);
            this.animateFrame = this.wrappedParentView.findViewById(R.id.animate_frame);
            this.animateIcon = (DotMatrixView) this.wrappedParentView.findViewById(R.id.animate_icon);
        }
        if (this.availableList != null) {
            this.availableList.setFadingEdgeLength(0);
            this.availableList.setVerticalFadingEdgeEnabled(false);
        }
        // The shared metrics are filled in only once, by whichever instance gets here first.
        if (Utils.displayMetrics == null) {
            Utils.displayMetrics = getHostContext().getResources().getDisplayMetrics();
        }
        if (this.installedSpaceText != null) {
            // Stays hidden until other code makes it visible.
            this.installedSpaceText.setVisibility(View.INVISIBLE);
        }
        if (this.installedList != null) {
            this.installedList.setOnItemClickListener(this);
            this.installedList.disallowParentInterceptTouchEvent(true);
            // The layout animation from the XML is kept, so updateAppList can switch it off and on
            // again.
            this.appLayoutAnimation = this.installedList.getLayoutAnimation();
            if (Build.VERSION.SDK_INT >= 11) {
                // Long-press drag and drop are wired only on API 11+, where the view drag APIs
                // exist.
                this.installedList.setOnItemLongClickListener(new ItemDragStartListener(this));
                this.installedList.setOnDragListener(new GalleryDragListener(this));
            }
        }
        if (this.availableList != null) {
            // Grid columns: tablet landscape gets 3 at a smallest width of 720 dp or more,
            // otherwise 2; tablet portrait gets 2 or 1 on the same test; phones get 1.
            if (this.isTabletLandscape) {
                Configuration configuration2 = getHostContext().getResources().getConfiguration();
                if (Build.VERSION.SDK_INT >= 13 && configuration2.smallestScreenWidthDp >= 720) {
                    this.columnCount = 3;
                } else {
                    this.columnCount = 2;
                }
            } else if (this.isTabletPortrait) {
                Configuration configuration3 = getHostContext().getResources().getConfiguration();
                if (Build.VERSION.SDK_INT >= 13 && configuration3.smallestScreenWidthDp >= 720) {
                    this.columnCount = 2;
                } else {
                    this.columnCount = 1;
                }
            } else {
                this.columnCount = 1;
            }
            this.availableList.setNumColumns(this.columnCount);
            this.availableList.setOnItemClickListener(this);
            this.availableLayoutAnimation = this.availableList.getLayoutAnimation();
            if (this.availableFrame != null) {
                // Hidden until updateFileList either slides it in or makes it visible directly.
                this.availableFrame.setVisibility(View.INVISIBLE);
            }
        }
        // The host callback runs only on a fresh start, not when restoring from a bundle.
        if (!this.restoringState && this.listener != null) {
            this.listener.onDone2();
        }
    }

    @Override // android.app.Fragment
    public void onAttach(Activity activity) {
        SbxLog.logVerbose(TAG, "[onAttach]");
        super.onAttach(activity);
        try {
            // The host activity must implement Callback; otherwise attaching fails with a
            // ClassCastException.
            this.listener = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainAddOnsFragmentListener");
        }
    }

    @Override // android.app.Fragment, android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration configuration) {
        SbxLog.logVerbose(TAG, "[onConfigurationChanged]");
        super.onConfigurationChanged(configuration);
        updateOrientation();
    }

    @Override // android.app.Fragment
    public boolean onContextItemSelected(MenuItem menuItem) {
        SbxLog.logVerbose(TAG, "[onContextItemSelected]");
        if (menuItem != null) {
            switch (menuItem.getItemId()) {
            }
            return false;
        }
        return false;
    }

    @Override // android.app.Fragment
    public void onCreate(Bundle bundle) {
        SbxLog.logVerbose(TAG, "[onCreate]");
        if (this.hostIsFragment) {
            super.onCreate(bundle);
        }
        this.fileListReady = false;
        this.multiWindowMode = false;
        DisplayMetrics displayMetrics = getHostContext().getResources().getDisplayMetrics();
        int i = displayMetrics.widthPixels;
        int i2 = displayMetrics.heightPixels;
        SbxLog.logDebug(TAG, "[onCreate] metrics " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
        Configuration configuration = getHostContext().getResources().getConfiguration();
        int iComplexToDimensionPixelSize = TypedValue.complexToDimensionPixelSize(configuration.screenWidthDp, getHostContext().getResources().getDisplayMetrics());
        int iComplexToDimensionPixelSize2 = TypedValue.complexToDimensionPixelSize(configuration.screenHeightDp, getHostContext().getResources().getDisplayMetrics());
        SbxLog.logDebug(TAG, "[onCreate] sw" + configuration.smallestScreenWidthDp + " " + configuration.screenWidthDp + "x" + configuration.screenHeightDp);
        // Multi-window mode is assumed only when the configuration reports exactly 480x640 dp and
        // both sizes computed from those values are smaller than the display pixels.
        if (Build.VERSION.SDK_INT >= 13 && configuration.screenWidthDp == 480 && configuration.screenHeightDp == 640 && iComplexToDimensionPixelSize < i && iComplexToDimensionPixelSize2 < i2) {
            SbxLog.logDebug(TAG, "[onCreate] ### MULTIWINDOW_APP ###");
            this.multiWindowMode = true;
        }
        updateOrientation();
        SbxLog.logDebug(TAG, "[onCreate] Window screensize " + this.windowWidth + "x" + this.windowHeight);
    }

    @Override // android.app.Fragment, android.view.View.OnCreateContextMenuListener
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        SbxLog.logVerbose(TAG, "[onCreateContextMenu]");
        try {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
            if (view == null) {
                SbxLog.logWarning(TAG, "[onCreateContextMenu] invalid item.");
            }
        } catch (ClassCastException e) {
            SbxLog.logError(TAG, "bad menuInfo", e);
        }
    }

    @Override // android.app.Fragment
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The inflater is not passed to super; this method inflates its own menu on the next line.
        super.onCreateOptionsMenu(menu, null);
        menuInflater.inflate(R.menu.sbxeffectsmenu, menu);
        this.optionsMenu = menu;
        if (this.optionsMenu != null) {
            // Runs the prepare step at once, so the menu is prepared as soon as it is created.
            onPrepareOptionsMenu(this.optionsMenu);
        }
    }

    @Override // android.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        SbxLog.logVerbose(TAG, "[onCreateView]");
        if (this.hostIsFragment) {
            this.wrappedParentView = null;
        } else {
            this.wrappedParentView = viewGroup;
        }
        return layoutInflater.inflate(R.layout.main_addons_fragment, viewGroup, false);
    }

    @Override // android.app.Fragment
    public void onDestroy() {
        if (this.uiHandler != null) {
            for (int i = 0; i < 11; i++) {
                this.uiHandler.removeMessages(i);
            }
        }
        if (this.installedList != null) {
            this.installedList.setAdapter(null);
        }
        this.appListAdapter = null;
        if (this.availableList != null) {
            this.availableList.setAdapter(null);
        }
        this.fileListAdapter = null;
        this.listener = null;
        this.wrappedParentView = null;
        this.fallbackContext = null;
        SbxLog.logVerbose(TAG, "[onDestroy]");
        if (this.hostIsFragment) {
            super.onDestroy();
        }
    }

    @Override // android.app.Fragment
    public void onDestroyView() {
        SbxLog.logVerbose(TAG, "[onDestroyView]");
        super.onDestroyView();
    }

    @Override // android.app.Fragment
    public void onDetach() {
        SbxLog.logVerbose(TAG, "[onDetach]");
        super.onDetach();
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        SbxLog.logVerbose(TAG, "[onItemClick]");
        try {
            // Positions past the file list open the developer site
            if (i >= this.fileCount) {
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://developers.example")));
                } catch (ActivityNotFoundException e2) {
                    e2.printStackTrace();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            } else {
                AddonItem item;
                synchronized (AddOnsManager.fileList) {
                    item = AddOnsManager.fileList.get(i);
                }
                if (item != null) {
                    try {
                        // The tapped entry is looked up again by id and version, and its file path
                        // comes from that result; if nothing is found, nothing opens.
                        AddonItem itemFindItem = AddOnsManager.getAddon(item.id, item.version);
                        if (itemFindItem != null) {
                            Intent intent = new Intent(getHostContext(), (Class<?>) AddOnsDetailsActivity.class);
                            // 67108864 is FLAG_ACTIVITY_CLEAR_TOP, so an existing details activity
                            // in the task is reused and the ones above it are closed.
                            intent.setFlags(67108864);
                            intent.putExtra("mode", 1);
                            intent.putExtra("action", 0);
                            intent.putExtra("id", itemFindItem.id);
                            intent.putExtra("version", itemFindItem.version);
                            intent.putExtra("filepath", itemFindItem.filePath);
                            // Set before startActivity so the onPause that follows keeps the lists
                            // and transfers. It is also sent as an extra, which onStart reads back
                            // from the host intent.
                            this.gotoDetailsPage = true;
                            AddOnsManager.detailsOpened = true;
                            intent.putExtra("mIsGotoDetailsPage", this.gotoDetailsPage);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                        }
                    } catch (ActivityNotFoundException e4) {
                        e4.printStackTrace();
                    } catch (Exception e5) {
                        e5.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override // com.fennolor.apps.sbxconsole.widget.PhotoAdapterView.OnItemClickListener
    public boolean onItemClick(PhotoAdapterView<?> photoAdapterView, View view, int i, long j) {
        SbxLog.logVerbose(TAG, "[onItemClick]");
        try {
            ConsoleSettings consoleSettings;
            synchronized (AddOnsManager.appList) {
                consoleSettings = AddOnsManager.appList.get(i);
            }
            // Null entries and entries whose enabled flag is true are ignored.
            if (consoleSettings == null || consoleSettings.enabled) {
                return false;
            }
            if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx() && SbxBluetoothManager.isSbxName(ConsoleState.deviceName)) {
                // The mode command is sent only with a connected speaker, but selecting the grid
                // item and opening details still happen without one.
                SbxBluetoothManager.setSpeakerMode(consoleSettings.mode);
            }
            int iIndexOfItem = AddOnsManager.indexOfItem(consoleSettings.mode, consoleSettings.index);
            if (iIndexOfItem >= 0 && this.availableList != null) {
                this.availableList.setSelection(iIndexOfItem);
                this.selectedFilePosition = iIndexOfItem;
                if (this.uiHandler != null) {
                    this.uiHandler.post(new ItemScaleInRunnable(this, iIndexOfItem));
                }
            }
            try {
                AddonItem itemFindItem = AddOnsManager.getAddon(consoleSettings.mode, consoleSettings.index);
                if (itemFindItem != null) {
                    Intent intent = new Intent(getHostContext(), (Class<?>) AddOnsDetailsActivity.class);
                    intent.setFlags(67108864);
                    intent.putExtra("mode", 0);
                    intent.putExtra("action", 0);
                    intent.putExtra("id", itemFindItem.id);
                    intent.putExtra("version", itemFindItem.version);
                    intent.putExtra("filepath", itemFindItem.filePath);
                    this.gotoDetailsPage = true;
                    AddOnsManager.detailsOpened = true;
                    intent.putExtra("mIsGotoDetailsPage", this.gotoDetailsPage);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fragment_open_fadein, R.anim.fragment_open_fadeout);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return false;
        } catch (Exception e3) {
            e3.printStackTrace();
            return false;
        }
    }

    @Override // com.fennolor.apps.sbxconsole.widget.PhotoAdapterView.OnItemHoverListener
    public boolean onItemHover(PhotoAdapterView<?> photoAdapterView, View view, int i, long j) {
        SbxLog.logVerbose(TAG, "[onItemHover]");
        return true;
    }

    @Override // com.fennolor.apps.sbxconsole.widget.PhotoAdapterView.OnItemHoverListener
    public boolean onItemHoverDown(PhotoAdapterView<?> photoAdapterView, View view, int i, long j) {
        SbxLog.logVerbose(TAG, "[onItemHoverDown]");
        try {
            ConsoleSettings consoleSettings;
            synchronized (AddOnsManager.appList) {
                consoleSettings = AddOnsManager.appList.get(i);
            }
            if (consoleSettings == null || consoleSettings.enabled) {
                return false;
            }
            String str = String.valueOf(consoleSettings.mode);
            String str2 = String.valueOf(consoleSettings.index);
            if (view != null) {
                // The clip label carries the mode and the text carries the index, both as decimal
                // strings; the view itself is the local state and no drag flags are set.
                view.startDrag(ClipData.newPlainText(str, str2), new View.DragShadowBuilder(view), view, 0);
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override // com.fennolor.apps.sbxconsole.widget.PhotoAdapterView.OnItemHoverListener
    public boolean onItemHoverUp(PhotoAdapterView<?> photoAdapterView, View view, int i, long j) {
        SbxLog.logVerbose(TAG, "[onItemHoverUp]");
        return true;
    }

    @Override // android.app.Fragment
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override // android.app.Fragment
    public void onPause() {
        SbxLog.logVerbose(TAG, "[onPause]");
        if (this.hostIsFragment) {
            super.onPause();
        }
        if (!this.gotoDetailsPage) {
            // The shared lists are released only when leaving for somewhere other than details, so
            // the details page can reuse them.
            AddOnsManager.releaseAppList();
            AddOnsManager.releaseFileList();
        }
        dismissProgressDialog();
        dismissAlertDialog();
        // The receiver and the media observer are unregistered together, matching their paired
        // registration in onResume.
        if (this.receiverRegistered) {
            getHostContext().unregisterReceiver(this.addOnReceiver);
            getHostContext().getContentResolver().unregisterContentObserver(this.mediaObserver);
            this.receiverRegistered = false;
        }
        if (this.callStateWatcher != null) {
            DeviceControl.removeListener(this.callStateWatcher);
            this.callStateWatcher = null;
        }
        try {
            if (this.telephonyManager != null) {
                // Listening with 0 (LISTEN_NONE) stops call-state callbacks before the references
                // are dropped.
                this.telephonyManager.listen(this.phoneStateListener, 0);
                this.phoneStateListener = null;
                this.telephonyManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!this.gotoDetailsPage) {
            // Leaving to anywhere but details cancels an install or fetch in progress.
            stopRunningTasks();
        }
        if (!this.gotoDetailsPage) {
            try {
                if (this.hostIsFragment) {
                    // Analytics failures, including a failed cast of the application, are caught
                    // as Throwable and only printed.
                    AnalyticsUtils.trackAddonCount((SbxApplication) getActivity().getApplication(), this.appCount);
                } else {
                    AnalyticsUtils.trackAddonCount((SbxApplication) ((Service) this.fallbackContext).getApplication(), this.appCount);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    @Override // android.app.Fragment
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override // android.app.Fragment
    public void onResume() {
        SbxLog.logVerbose(TAG, "[onResume]");
        if (this.hostIsFragment) {
            super.onResume();
        }
        if (!this.receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
            getHostContext().registerReceiver(this.addOnReceiver, intentFilter);
            getHostContext().getContentResolver().registerContentObserver(MediaStore.Files.getContentUri("external"), true, this.mediaObserver);
            this.receiverRegistered = true;
        }
        // A new watcher is added on each resume, and onPause removes it, so at most one is
        // registered at a time.
        this.callStateWatcher = new AddOnsUpdateListener(this);
        DeviceControl.addListener(this.callStateWatcher, false);
        this.inCall = false;
        try {
            this.telephonyManager = (TelephonyManager) getHostContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (this.telephonyManager != null) {
                // Call state 2 is CALL_STATE_OFFHOOK; after that, event mask 32
                // (LISTEN_CALL_STATE) keeps inCall current through the listener.
                if (this.telephonyManager.getCallState() == 2) {
                    this.inCall = true;
                }
                this.phoneStateListener = new MainPhoneCallStateListener(this);
                this.telephonyManager.listen(this.phoneStateListener, 32);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These are read from DeviceControl first; the connected branch below can override them.
        this.featureEnabled = DeviceControl.isAddonsEnabled() && SbxBluetoothManager.isSbxName(ConsoleState.deviceName);
        this.installEnabled = DeviceControl.isInstallEnabled();
        this.sdcardInitializing = DeviceControl.isSdcardInitializing();
        SbxLog.logDebug(TAG, "[onUpdateAddons] EVENT_UPDATE_ADDONS_STATUS feature enabled - " + this.featureEnabled);
        SbxLog.logDebug(TAG, "[onUpdateAddons] EVENT_UPDATE_ADDONS_STATUS install enabled - " + this.installEnabled);
        SbxLog.logDebug(TAG, "[onUpdateAddons] EVENT_UPDATE_ADDONS_STATUS sdcard initializing - " + this.sdcardInitializing);
        if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx() && SbxBluetoothManager.isSbxName(ConsoleState.deviceName)) {
            // On a fresh visit, or when a command has marked data dirty, the flags are preset and
            // a profile refresh is requested from the speaker.
            if (!this.gotoDetailsPage || AddOnsManager.dirty) {
                this.featureEnabled = true;
                this.installEnabled = false;
                this.sdcardInitializing = false;
                SbxBluetoothManager.requestProfileRefresh();
            }
        }
        if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx() && SbxBluetoothManager.isSbxName(ConsoleState.deviceName)) {
            synchronized (AddOnsManager.appList) {
                this.appCount = AddOnsManager.appList.size();
            }
            synchronized (AddOnsManager.fileList) {
                this.fileCount = AddOnsManager.fileList.size();
            }
            // Fast path: returning from details with clean data, no restore and both lists
            // non-empty rebinds at once without asking the speaker again.
            if (this.gotoDetailsPage && !AddOnsManager.dirty && !this.restoringState && this.appCount > 0 && this.fileCount > 0) {
                updateAppList();
                updateFileList();
            } else {
                if (this.uiHandler != null) {
                    this.uiHandler.removeMessages(3);
                    this.uiHandler.removeMessages(4);
                    this.uiHandler.removeMessages(5);
                    this.uiHandler.removeMessages(6);
                    // Any queued refresh messages are dropped and code 3 is rescheduled: 1800 ms
                    // after a restore, otherwise 3000 ms, which gives the status and hardware
                    // requests sent next time to answer.
                    if (this.restoringState) {
                        this.uiHandler.sendEmptyMessageDelayed(3, 1800L);
                    } else {
                        this.uiHandler.sendEmptyMessageDelayed(3, 3000L);
                    }
                }
                SbxBluetoothManager.requestSpeakerStatus();
                SbxBluetoothManager.requestHwInfo();
                if (this.uiHandler != null) {
                    // Code 6 follows 800 ms after the requests.
                    this.uiHandler.sendEmptyMessageDelayed(6, 800L);
                }
            }
        } else {
            synchronized (AddOnsManager.appList) {
                this.appCount = AddOnsManager.appList.size();
            }
            synchronized (AddOnsManager.fileList) {
                this.fileCount = AddOnsManager.fileList.size();
            }
            if (this.gotoDetailsPage && !AddOnsManager.dirty && !this.restoringState && this.appCount > 0 && this.fileCount > 0) {
                updateAppList();
                updateFileList();
            } else if (this.uiHandler != null) {
                this.uiHandler.removeMessages(3);
                this.uiHandler.removeMessages(4);
                this.uiHandler.removeMessages(5);
                this.uiHandler.removeMessages(6);
                this.uiHandler.sendEmptyMessage(3);
            }
        }
        if (!this.gotoDetailsPage) {
            try {
                if (this.hostIsFragment) {
                    AnalyticsUtils.trackView((SbxApplication) getActivity().getApplication(), "Add-Ons View");
                } else {
                    AnalyticsUtils.trackView((SbxApplication) ((Service) this.fallbackContext).getApplication(), "Add-Ons View");
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        // Reset on every resume, so the next pause and resume count as a fresh visit unless a
        // details page is opened again.
        this.firstLoad = false;
        this.restoringState = false;
        this.gotoDetailsPage = false;
    }

    @Override // android.app.Fragment
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putInt("position", this.selectedFilePosition);
        if (this.installedList != null) {
            bundle.putInt("left", this.installedList.getFirstVisiblePosition());
            View childAt = this.installedList.getChildAt(0);
            if (childAt != null) {
                bundle.putInt("itemleft", childAt.getLeft());
            }
        }
        if (this.availableList != null) {
            bundle.putInt("top", this.availableList.getFirstVisiblePosition());
            View childAt2 = this.availableList.getChildAt(0);
            if (childAt2 != null) {
                bundle.putInt("itemtop", childAt2.getTop());
            }
        }
        SbxLog.logVerbose(TAG, "[onSaveInstanceState]");
        super.onSaveInstanceState(bundle);
    }

    @Override // android.app.Fragment
    public void onStart() {
        SbxLog.logVerbose(TAG, "[onStart]");
        if (this.hostIsFragment) {
            super.onStart();
        }
        if (this.hostIsFragment) {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                this.gotoDetailsPage = intent.getBooleanExtra("mIsGotoDetailsPage", false);
                // The extra is reset in the intent, so a later onStart of the same activity does
                // not read the marker a second time.
                intent.putExtra("mIsGotoDetailsPage", false);
            }
        }
        if (!this.gotoDetailsPage) {
            AddOnsManager.refreshState();
        }
    }

    @Override // android.app.Fragment
    public void onStop() {
        SbxLog.logVerbose(TAG, "[onStop]");
        if (this.hostIsFragment) {
            super.onStop();
        }
        if (this.uiHandler != null) {
            for (int i = 0; i < 11; i++) {
                this.uiHandler.removeMessages(i);
            }
        }
        dismissActionMode();
        if (!this.gotoDetailsPage) {
            AddOnsManager.refreshState();
        }
    }
}
