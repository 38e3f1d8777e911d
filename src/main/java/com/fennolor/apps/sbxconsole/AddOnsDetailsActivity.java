/*
 * Shows one speaker add-on's details and drives install, uninstall and fetch operations against a
 * connected speaker through SbxBluetoothManager. onCreate looks the add-on up from intent extras
 * and binds views. onResume registers receivers, a device listener and a call-state listener, then
 * posts handler messages that start page loading. showBarForMode picks one of three layouts from
 * launchMode, pageMode and the URLs found: showLowBar (plain details panel), showMidBar (info page
 * in the WebView) or showHighBar (details page of an installed add-on). The try* methods start an
 * operation, set pendingAction and post message 6. While SbxBluetoothManager's shared flags report
 * an operation, updateProgressView holds a wake lock and re-posts message 5 every second.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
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
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.apps.sbxconsole.widget.DialProgressView;
import com.fennolor.apps.sbxconsole.widget.DotMatrixView;
import com.fennolor.speakeraddons.AddonFileType;
import com.fennolor.speakeraddons.AddonPackage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AddOnsDetailsActivity extends ActionBarActivity {

	// Window size.
	public int windowWidth, windowHeight;
	/**
	 * Set in onCreate from smallestScreenWidthDp on API 13 and above; isSmallScreen starts true,
	 * so older devices always count as small and get the portrait lock.
	 */
	private boolean largeLandscape = false;
	private boolean largePortrait = false;
	private boolean isSmallScreen = true;

	/**
	 * Set in onCreate, onStart and onResume and cleared in onDestroy; used as the context for
	 * console intents, animator inflation and the add-on queries.
	 */
	public Context activeContext = null;
	/**
	 * False until the end of onResume; showLowBar and refreshDeviceState branch on it.
	 */
	private boolean resumed = false;
	private boolean pendingLoad = true;
	/**
	 * Guards registration so refreshReceiver is registered once per onResume/onPause pair and only
	 * unregistered when it was registered.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Registered with DeviceControl in onResume and removed in onPause, so exactly one instance is
	 * attached while the activity is in the foreground.
	 */
	private AboutEventListener addonListener = null;
	private Fragment fragment = null;

	// Add-on feature state.
	boolean featureEnabled = false;
	/**
	 * Recomputed in onCreate and onResume from DeviceControl; featureEnabled additionally requires
	 * a known device ID.
	 */
	boolean installEnabled = false;
	/**
	 * While true the icon is drawn in its dimmed colour and the action button stays disabled.
	 */
	boolean sdcardInitializing = false;

	/**
	 * Held only between onResume and onPause so the call-state listener can be detached again.
	 */
	private TelephonyManager telephonyManager = null;
	private PhoneStateListener phoneListener = null;
	/**
	 * True when the phone is off-hook; every try* method refuses to start while it is set, and the
	 * action button is disabled.
	 */
	boolean inCall = false;

	/**
	 * Set in onCreate for one specific reported size (480x640 dp whose pixel conversion is smaller
	 * than the display metrics); it suppresses the portrait lock.
	 */
	private boolean multiWindow = false;
	/**
	 * Sent to ConsoleActivity as the "mIsGotoDetailsPage" extra; set true before each return.
	 */
	private boolean gotoDetailsPage = false;

	/**
	 * Orientation seen by the last updateOrientation call; -1 before the first.
	 */
	private int orientation = -1;
	private Menu optionsMenu = null;

	/**
	 * Read by onPrepareOptionsMenu to show or hide the info action; only showHighBar sets it true,
	 * and only when pageMode is 0.
	 */
	private boolean showInfoAction = false;

	// GUI controls.
	private View itemLayout = null;
	private View itemBackground = null;
	private View itemIconBackground = null;
	private DotMatrixView iconMatrix = null;
	private TextView appNameText = null;
	private TextView publisherText = null;
	private TextView publishDateText = null;
	private TextView memoryText = null;

	private ImageButton detailsButton = null;
	private DialProgressView progressDial = null;
	private TextView actionButton = null;

	private View descriptionLayout = null;
	private View descriptionBackground = null;
	private TextView descriptionText = null;

	private View statusBar = null;
	private TextView statusBarText = null;

	WebView webView = null;
	private ProgressDialog progressDialog = null;

	// Installation tracking.
	private AddOnsThread addonsService = null;
	/**
	 * Percentage 0..100 copied from AddonPackage.scale on each progress update; it feeds the dial
	 * angle and the remaining-time estimate.
	 */
	private float installProgress = 0;
	/**
	 * Uptime in milliseconds when the current operation started; the remaining-time estimate
	 * divides elapsed time by it.
	 */
	private long installStartTime = 0;
	/**
	 * 0, 1 or 2 for the low, mid and high layouts; -1 before any layout has been applied.
	 */
	int barMode = -1;
	/**
	 * 0 for the default page and 1 after the info action; navigateBack steps back from 1 to 0
	 * before leaving the activity.
	 */
	int pageMode = -1;

	/**
	 * False only after showLowBar(true), the loading state.
	 */
	boolean barVisible = false;
	AddonItem addonItem = null;
	/**
	 * Taken from the "mode" extra, default 1; it reverses which page showBarForMode prefers and
	 * which transition navigateBack uses.
	 */
	private int launchMode = 1;
	/**
	 * 1 after an install, 2 after an uninstall and 3 after a packed request is started;
	 * cancelOperations resets it to 0. Its initial value comes from the "action" extra.
	 */
	int pendingAction = 0;
	/**
	 * Together with addonVersion, the key used to look up addonItem in AddOnsManager; both default
	 * to -1 when the extras are missing.
	 */
	int addonId = -1;
	int addonVersion = -1;
	/**
	 * Path from the "filepath" extra; queryHtmlPage only asks for pages when this file is
	 * available.
	 */
	String filePath = null;
	/**
	 * URL currently loaded in the web view, "" for none; the mid and high layouts reload only when
	 * their URL differs, and showLowBar resets it so the next web layout loads again.
	 */
	private String loadedUrl = "";
	/**
	 * Page URLs found for the add-on; null means no such page, and showBarForMode falls back to a
	 * simpler layout.
	 */
	String infoUrl = null;
	String detailsUrl = null;

	/**
	 * Non-null only between acquireWakeLock and releaseWakeLock, so a second acquire during the
	 * same operation is skipped.
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * The uninstall confirmation currently showing, if any; dismissDialog closes it and clears the
	 * field.
	 */
	private AlertDialog dialog = null;

	/**
	 * Registered in onResume for the device refresh, notification refresh and close-app actions.
	 */
	private BroadcastReceiver refreshReceiver = new AddOnsBroadcastReceiver(this);
	public final Handler uiHandler = new ActivityHandler(this);

	Animator fadeAnimator = null;
	private boolean pageReady = false;
	private boolean statusShown = false;
	/**
	 * Number of progress updates seen at 100%; the dial is hidden from the second such update on,
	 * so the full dial is drawn once.
	 */
	private int progressTicks = 0;
	/**
	 * Holds the last remaining-time estimate in seconds, not the elapsed time; 0 means no estimate
	 * yet and keeps the status banner hidden.
	 */
	private int elapsedSeconds = 0;
	/**
	 * Consecutive updates in which a rising estimate was held at the previous value; capped at 8.
	 */
	private int stalledTicks = 0;

	/**
	 * The remaining time is written into memoryText only while this is true; the uninstall and
	 * idle branches clear it.
	 */
	boolean showTimer = false;

	/**
	 * Snapshot of connection state and device name from the last refreshDeviceState call that saw
	 * a change or a lost connection; -1 and null before the first call, so that call always counts
	 * as a change.
	 */
	private int lastDeviceMode = -1;
	private String lastDeviceName = null;
	
	/**
	 * Caps both panels at 800 dp and centres them on wide screens; narrower screens get full-width
	 * panels. Example: at 1024 dp wide the item panel becomes dpToPx(800) pixels wide and centred,
	 * while at 411 dp it matches the parent.
	 */
	private void resizePage() {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[resizePage]");

		Configuration config = getResources().getConfiguration();
		// Fills the shared Utils.displayMetrics if no other code has filled it yet.
		if (Utils.displayMetrics == null) {
			Utils.displayMetrics = getResources().getDisplayMetrics();
		}

		// Before API 13, or when the configuration reports no size, the layout params from the XML
		// are left as they are.
		if (Build.VERSION.SDK_INT < 13 || config.screenWidthDp <= 0 || config.screenHeightDp <= 0) {
			return;
		}

		float screenWidth = config.screenWidthDp;

		// The item panel wraps its content height, so only its width changes.
		if (itemBackground != null) {
			// Resize the item panel.
			if (screenWidth >= 800) {
				int pixels = (int) Utils.dpToPx(800.0f);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(pixels, FrameLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				itemBackground.setLayoutParams(layoutParams);
			} else {
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				itemBackground.setLayoutParams(layoutParams);
			}
		}

		// The description panel keeps full height and sticks to the top so its text starts under
		// the item panel.
		if (descriptionBackground != null) {
			// Resize the description panel.
			if (screenWidth >= 800) {
				int pixels = (int) Utils.dpToPx(800.0f);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(pixels, FrameLayout.LayoutParams.MATCH_PARENT);
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				descriptionBackground.setLayoutParams(layoutParams);
			} else {
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				descriptionBackground.setLayoutParams(layoutParams);
			}
		}
	}

	/**
	 * Hides the web view at alpha 0, starts loading, then fades it in after delay milliseconds
	 * over duration milliseconds, so the page is not seen while it renders.
	 */
	private void loadUrlWithFade(String url, int delay, int duration) {

		if (webView != null) {
			// A fade still pending or running is ended first so its end state is applied before
			// the new fade replaces it; isStarted also covers the start-delay phase and exists
			// only from API 14.
			if (Build.VERSION.SDK_INT >= 14) {
				if (fadeAnimator != null && fadeAnimator.isStarted()) {
					fadeAnimator.end();
				}
			} else {
				if (fadeAnimator != null && fadeAnimator.isRunning()) {
					fadeAnimator.end();
				}
			}

			webView.setVisibility(View.INVISIBLE);
			webView.setAlpha(0.0f);
			webView.loadUrl(url);

			// A new animator is inflated for each load and stored so a later call can end it.
			fadeAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(activeContext, R.animator.fade_in);
			fadeAnimator.setStartDelay(delay);
			fadeAnimator.setDuration(duration);
			fadeAnimator.setTarget(webView);
			fadeAnimator.addListener(new AddOnsAnimatorListener(this));
			fadeAnimator.start();
		}
	}

	/**
	 * Fills the details panel from addonItem and hides the web view. With loading true the
	 * description is hidden, the action button is disabled and no message 11 is posted. Any
	 * exception sends the user back to the console.
	 */
	final void showLowBar(boolean loading) {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[showLowBar]");

		try {
			barMode = 0;
			if (loading) {
				barVisible = false;
			} else {
				barVisible = true;
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(R.string.addons_details);
			}
			showInfoAction = false;
			invalidateOptionsMenu();

			// Messages 10 and 11 are cleared before 11 is posted so only one is pending; the mid
			// and high layouts do the same.
			if (uiHandler != null && !loading) {
				uiHandler.removeMessages(10);
				uiHandler.removeMessages(11);
				uiHandler.sendEmptyMessage(11);
			}

			// Before the first resume the panel is hidden only for launch mode 0; once resumed it
			// is always shown.
			if (itemLayout != null) {
				if (!resumed) {
					if (launchMode == 0) {
						itemLayout.setVisibility(View.GONE);
					} else {
						itemLayout.setVisibility(View.VISIBLE);
					}
				} else {
					itemLayout.setVisibility(View.VISIBLE);
				}
			}

			// The dimmed icon colour marks the add-on as unusable while the feature is off or the
			// card is initializing.
			if (itemIconBackground != null) {
				if (!featureEnabled || sdcardInitializing) {
					itemIconBackground.setBackgroundColor(AddOnsManager.getIconColor(addonItem.color, true));
				} else {
					itemIconBackground.setBackgroundColor(AddOnsManager.getIconColor(addonItem.color, false));
				}
			}

			if (iconMatrix != null) {
				iconMatrix.setDotMatrixValue(5, 7, addonItem.iconPattern);
				iconMatrix.setColor(0xffffffff);
			}

			if (appNameText != null) {
				appNameText.setText(addonItem.name);
			}

			if (publisherText != null) {
				publisherText.setText(addonItem.publisher);
			}

			// Converts a "dd-MM-yyyy" date to the locale's medium format, e.g. "05-03-2015"
			// becomes the locale's form of 5 March 2015; if parsing fails, the raw string is
			// shown.
			if (publishDateText != null) {
				String date = addonItem.publishDate;
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
					Date d = sdf.parse(date);
					date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(d);
				} catch (Exception e) {
					e.printStackTrace();
				}
				publishDateText.setText(date);
			}

			// A size of zero or less leaves the line empty instead of showing a zero size.
			if (memoryText != null) {
				float usage = addonItem.memorySize;
				if (usage > 0.0f) {
					String s = AddOnsManager.formatMemorySize(usage);
					memoryText.setText(getResources().getString(R.string.mem_description, s));
				} else {
					memoryText.setText("");
				}
			}

			if (detailsButton != null) {
				detailsButton.setVisibility(View.GONE);
			}

			if (actionButton != null) {
				// The label is "copy" when the package file is not on the phone; otherwise it is
				// install or uninstall, depending on whether this id and version are installed on
				// the speaker.
				if (AddOnsManager.isFileAvailable(addonItem.filePath)) {
					if (AddOnsManager.isInstalled(addonItem.id, addonItem.version)) {
						actionButton.setText(R.string.uninstall);
					} else {
						actionButton.setText(R.string.install);
					}
				} else {
					actionButton.setText(R.string.copy);
				}

				actionButton.setOnClickListener(new AddonActionClickListener(this));
				// While loading the button stays disabled; afterwards it needs the feature on, the
				// card ready and no active call.
				if (loading) {
					actionButton.setEnabled(false);
				} else {
					boolean enable = featureEnabled && !sdcardInitializing && !inCall;
					actionButton.setEnabled(enable);
				}

				// INVISIBLE rather than GONE keeps the button's space, so the panel does not shift
				// while an operation runs.
				if (isInstalling() || isUninstalling() || isCopying()) {
					actionButton.setVisibility(View.INVISIBLE);
				} else {
					actionButton.setVisibility(View.VISIBLE);
				}
			}

			if (progressDial != null) {
				progressDial.setOnClickListener(new RefreshClickListener(this));
				updateProgressView();
			}

			if (descriptionLayout != null) {
				if (loading) {
					descriptionLayout.setVisibility(View.GONE);
				} else {
					descriptionLayout.setVisibility(View.VISIBLE);
				}
			}

			if (descriptionText != null) {
				descriptionText.setText(addonItem.description);
			}

			// The low layout never shows a web page; clearing loadedUrl makes the next mid or high
			// layout reload its page.
			if (webView != null) {
				webView.setVisibility(View.GONE);
				loadedUrl = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnToConsole();
		}
	}

	/**
	 * Starts installing filename on the speaker and returns true. It returns false without action
	 * during a call, unless connectionState is 2 with a live connection to a known device, or when
	 * the count or memory check fails; only those two checks show an alert.
	 */
	final boolean tryInstallAddon(int index, int type, String filename, float size) {

		boolean result = false;

		if (!inCall) {
			dismissDialog();

			if (ConsoleState.connectionState == 2) {

				if (SbxBluetoothManager.isConnectedToSbx()) {

					if (SbxBluetoothManager.isKnownSbxId(SbxBluetoothManager.getDeviceId())) {

						// The count limit applies only to a new add-on, since reinstalling an
						// installed id does not add an entry.
						boolean installed = AddOnsManager.isInstalled(index, -1);
						int numFiles = ConsoleState.speakerAddons.size();

						if (!installed) {
							if (numFiles >= AddOnsManager.maxAddonCount) {
								showAlert(R.string.error, getResources().getDrawable(android.R.drawable.ic_dialog_alert), getResources().getString(R.string.addons_error_memory2));
								return result;
							}
						}

						// Example: capacity 100, used 95 and size 10 give 105 > 100, so the memory
						// alert is shown. A capacity of 0 or less skips the check.
						float capacity = ConsoleState.memoryTotal;
						float usedSpace = ConsoleState.memoryUsed;
						if (capacity > 0.0f && (usedSpace + size) > capacity) {
							showAlert(R.string.error, getResources().getDrawable(android.R.drawable.ic_dialog_alert), getResources().getString(R.string.addons_error_memory));
							return result;
						}

						// State is recorded only after the request is issued; message 6 is
						// replaced, not queued twice.
						SbxBluetoothManager.installSpeakerAddons(AddonFileType.PACKED_FILE.getCode(), filename);
						pendingAction = 1;
						installProgress = 0;
						installStartTime = SystemClock.uptimeMillis();
						AddOnsManager.dirty = true;
						if (uiHandler != null) {
							uiHandler.removeMessages(6);
							uiHandler.sendEmptyMessage(6);
						}
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Shows the item panel over the info page in the web view. The details button appears only on
	 * the default page of an installed add-on that has a details page, with the feature on and the
	 * card ready. Any exception returns to the console.
	 */
	final void showMidBar() {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[showMidBar]");

		try {
			barMode = 1;
			barVisible = true;
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(R.string.addons_details);
			}
			showInfoAction = false;
			invalidateOptionsMenu();

			if (uiHandler != null) {
				uiHandler.removeMessages(10);
				uiHandler.removeMessages(11);
				uiHandler.sendEmptyMessage(11);
			}

			if (itemLayout != null) {
				itemLayout.setVisibility(View.VISIBLE);
			}

			if (itemIconBackground != null) {
				if (!featureEnabled || sdcardInitializing) {
					itemIconBackground.setBackgroundColor(AddOnsManager.getIconColor(addonItem.color, true));
				} else {
					itemIconBackground.setBackgroundColor(AddOnsManager.getIconColor(addonItem.color, false));
				}
			}

			if (iconMatrix != null) {
				iconMatrix.setDotMatrixValue(5, 7, addonItem.iconPattern);
				iconMatrix.setColor(0xffffffff);
			}

			if (appNameText != null) {
				appNameText.setText(addonItem.name);
			}

			if (publisherText != null) {
				publisherText.setText(addonItem.publisher);
			}

			if (publishDateText != null) {
				String date = addonItem.publishDate;
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
					Date d = sdf.parse(date);
					date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(d);
				} catch (Exception e) {
					e.printStackTrace();
				}
				publishDateText.setText(date);
			}

			if (memoryText != null) {
				float usage = addonItem.memorySize;
				if (usage > 0.0f) {
					String s = AddOnsManager.formatMemorySize(usage);
					memoryText.setText(getResources().getString(R.string.mem_description, s));
				} else {
					memoryText.setText("");
				}
			}

			if (detailsButton != null) {
				if (pageMode == 0 && AddOnsManager.isInstalled(addonItem.id, addonItem.version)
						&& detailsUrl != null && featureEnabled && !sdcardInitializing) {
					detailsButton.setVisibility(View.VISIBLE);
					detailsButton.setOnClickListener(new ShowHtmlClickListener(this));
				} else {
					detailsButton.setVisibility(View.GONE);
				}
			}

			if (actionButton != null) {
				if (AddOnsManager.isFileAvailable(addonItem.filePath)) {
					if (AddOnsManager.isInstalled(addonItem.id, addonItem.version)) {
						actionButton.setText(R.string.uninstall);
					} else {
						actionButton.setText(R.string.install);
					}
				} else {
					actionButton.setText(R.string.copy);
				}

				// Uses the second set of click listeners, distinct from those in showLowBar.
				actionButton.setOnClickListener(new AddonActionClickListener2(this));
				boolean enable = featureEnabled && !sdcardInitializing && !inCall;
				actionButton.setEnabled(enable);

				if (isInstalling() || isUninstalling() || isCopying()) {
					actionButton.setVisibility(View.INVISIBLE);
				} else {
					actionButton.setVisibility(View.VISIBLE);
				}
			}

			if (progressDial != null) {
				progressDial.setOnClickListener(new RefreshClickListener2(this));
				updateProgressView();
			}

			if (descriptionLayout != null) {
				descriptionLayout.setVisibility(View.GONE);
			}

			if (descriptionText != null) {
				descriptionText.setText(addonItem.description);
			}

			// The info page loads after a 500 ms delay and a 200 ms fade, and only when it is not
			// the page already shown.
			if (webView != null) {
				webView.setVisibility(View.VISIBLE);
				if (infoUrl != null && !infoUrl.equals(loadedUrl)) {
					loadedUrl = infoUrl;
					loadUrlWithFade(loadedUrl, 500, 200);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnToConsole();
		}
	}

	/**
	 * Same guards as tryInstallAddon, without the count and memory checks. Uninstalls one package
	 * and marks pendingAction 2.
	 */
	final boolean tryStartSend(int index, int type) {

		boolean result = false;

		if (!inCall) {
			dismissDialog();

			if (ConsoleState.connectionState == 2) {

				if (SbxBluetoothManager.isConnectedToSbx()) {

					if (SbxBluetoothManager.isKnownSbxId(SbxBluetoothManager.getDeviceId())) {

						// The uninstall call takes a list, so the single package is wrapped in a
						// one-element list.
						ArrayList<AddonPackage> fileList = new ArrayList<AddonPackage>();
						fileList.add(new AddonPackage(index, type));

						SbxBluetoothManager.uninstallSpeakerAddons(fileList);
						pendingAction = 2;
						installProgress = 0;
						installStartTime = SystemClock.uptimeMillis();
						AddOnsManager.dirty = true;
						if (uiHandler != null) {
							uiHandler.removeMessages(6);
							uiHandler.sendEmptyMessage(6);
						}
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Compares the current connection state and device name with the last snapshot and sends a
	 * refresh broadcast. Once resumed, it returns to the console on state 0, on a change found by
	 * a non-forced check, or on a lost connection. It returns true in those cases and false
	 * otherwise, including every call made before the first resume.
	 */
	final boolean refreshDeviceState(boolean forceUpdate) {

		boolean result = true;
		int currentMode = lastDeviceMode;
		String currentName = lastDeviceName;

		boolean modeChanged = false;
		boolean connectionLost = false;

		// Check device.
		if (!forceUpdate) {
			// Only non-forced checks poll DeviceControl and reconnect when the state is 0 and
			// auto-reconnect is on; the forced call from onResume reads the state as it stands.
			DeviceControl.refreshState(this);
			if (DeviceControl.autoReconnect) {
				try {
					if (ConsoleState.connectionState == 0) {
						DeviceControl.reconnect(this);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		// A name change counts only when a name is present, so a null name never marks a change by
		// itself.
		if (ConsoleState.connectionState != currentMode) {
			modeChanged = true;
		} else if (ConsoleState.deviceName != null && !ConsoleState.deviceName.equalsIgnoreCase(currentName)) {
			modeChanged = true;
		}
		if (modeChanged) {
			lastDeviceMode = ConsoleState.connectionState;
			lastDeviceName = ConsoleState.deviceName;
		}

		// Check whether the connection was lost.
		if (ConsoleState.connectionState == 99 && SbxBluetoothManager.getDeviceId() == SbxBluetoothManager.unsetId) {
			connectionLost = true;
		} else if (ConsoleState.connectionState == 2 && !SbxBluetoothManager.isConnectedToSbx()) {
			connectionLost = true;
		}
		// The connection counts as lost for state 99 with an unset device ID, or for state 2
		// without a live connection; the snapshot is updated so the same loss is not seen again.
		if (connectionLost) {
			lastDeviceMode = ConsoleState.connectionState;
			lastDeviceName = ConsoleState.deviceName;
		}

		sendRefreshBroadcast();

		// Example: the first onResume calls with forceUpdate true while resumed is still false, so
		// the snapshot is taken (mode -1 always differs) and false is returned without leaving.
		if (!resumed) {
			result = false;
		} else {
			if (ConsoleState.connectionState == 0) {
				returnToConsole();
			} else {

				if (!forceUpdate && modeChanged) {
					returnToConsole();
				} else if (connectionLost) {
					returnToConsole();
				}

				// A forced call that sees a change stays on the page and returns false; a
				// non-forced one has already left and returns true.
				if ((forceUpdate || !modeChanged) && !connectionLost) {
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Shows the details page full-screen for an installed add-on, with the add-on name as title.
	 * It returns to the console when the feature is off or this id and version are not installed.
	 */
	final void showHighBar() {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[showHighBar]");

		if (!featureEnabled) {
			returnToConsole();
		} else {

			if (!AddOnsManager.isInstalled(addonItem.id, addonItem.version)) {
				returnToConsole();
			} else {
				try {
					barMode = 2;
					barVisible = true;
					ActionBar actionBar = getSupportActionBar();
					if (actionBar != null) {
						if (addonItem != null && addonItem.name != null && !addonItem.name.isEmpty()) {
							actionBar.setTitle(addonItem.name);
						} else {
							actionBar.setTitle(R.string.addons_details);
						}
					}

					// The info action is offered only on the default page; pageMode 1 hides it.
					if (pageMode == 0) {
						showInfoAction = true;
					} else {
						showInfoAction = false;
					}
					invalidateOptionsMenu();

					if (uiHandler != null) {
						uiHandler.removeMessages(10);
						uiHandler.removeMessages(11);
						uiHandler.sendEmptyMessage(11);
					}

					// Item panel and action button are hidden so the web view fills the screen,
					// yet the dial stays wired so progress can still show.
					if (itemLayout != null) {
						itemLayout.setVisibility(View.GONE);
					}

					if (itemIconBackground != null) {
						if (!featureEnabled || sdcardInitializing) {
							itemIconBackground.setBackgroundColor(AddOnsManager.getIconColor(addonItem.color, true));
						} else {
							itemIconBackground.setBackgroundColor(AddOnsManager.getIconColor(addonItem.color, false));
						}
					}

					if (iconMatrix != null) {
						iconMatrix.setDotMatrixValue(5, 7, addonItem.iconPattern);
						iconMatrix.setColor(0xffffffff);
					}

					if (appNameText != null) {
						appNameText.setText(addonItem.name);
					}

					if (publisherText != null) {
						publisherText.setText(addonItem.publisher);
					}

					if (publishDateText != null) {
						String date = addonItem.publishDate;
						try {
							SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
							Date d = sdf.parse(date);
							date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(d);
						} catch (Exception e) {
							e.printStackTrace();
						}
						publishDateText.setText(date);
					}

					if (memoryText != null) {
						float usage = addonItem.memorySize;
						if (usage > 0.0f) {
							String s = AddOnsManager.formatMemorySize(usage);
							memoryText.setText(getResources().getString(R.string.mem_description, s));
						} else {
							memoryText.setText("");
						}
					}

					if (detailsButton != null) {
						detailsButton.setVisibility(View.GONE);
					}

					if (actionButton != null) {
						actionButton.setVisibility(View.INVISIBLE);
					}

					if (progressDial != null) {
						progressDial.setOnClickListener(new AddOnsButtonListener(this));
						updateProgressView();
					}

					if (descriptionLayout != null) {
						descriptionLayout.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setText(addonItem.description);
					}

					if (webView != null) {
						webView.setVisibility(View.VISIBLE);
						// A page not yet shown loads with a 280 ms delay and a 380 ms fade and is
						// reported to analytics once per load; a failing report does not stop the
						// page.
						if (detailsUrl != null && !detailsUrl.equals(loadedUrl)) {

							loadedUrl = detailsUrl;
							loadUrlWithFade(loadedUrl, 280, 380);
							try {
								SbxApplication app = (SbxApplication) getApplication();
								AnalyticsUtils.trackAddonSettings(app, addonItem.trackingId, 0);
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					returnToConsole();
				}
			}
		}
	}

	/**
	 * Asks the speaker for the packed file of this index and type, with the same guards as
	 * tryStartSend, and marks pendingAction 3.
	 */
	final boolean tryStartPackedRange(int index, int type) {

		boolean result = false;

		if (!inCall) {
			dismissDialog();

			if (ConsoleState.connectionState == 2) {

				if (SbxBluetoothManager.isConnectedToSbx()) {

					if (SbxBluetoothManager.isKnownSbxId(SbxBluetoothManager.getDeviceId())) {
						SbxBluetoothManager.requestSpeakerAddons(AddonFileType.PACKED_FILE.getCode(), index, type);

						pendingAction = 3;
						installProgress = 0;
						installStartTime = SystemClock.uptimeMillis();
						AddOnsManager.dirty = true;
						if (uiHandler != null) {
							uiHandler.removeMessages(6);
							uiHandler.sendEmptyMessage(6);
						}
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Updates the toolbar, status banner, dial and time text from SbxBluetoothManager's shared
	 * flags, checked in the order install, uninstall, fetch, idle. While an install or fetch runs
	 * it keeps the wake lock and re-posts message 5 one second later; the uninstall and idle
	 * branches stop message 5 and reset the counters.
	 */
	final void updateProgressView() {

		// Up navigation is turned off during an operation so the toolbar cannot leave the page;
		// only the idle branch turns it back on.
		if (isInstalling()) {

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);

				// The banner is shown once per operation, and only after an estimate exists; its
				// text depends on that estimate: up to 60 s, up to 150 s, or longer.
				if (statusShown || elapsedSeconds <= 0) {
				} else {
					if (statusBar != null) {
						statusBar.setVisibility(View.VISIBLE);
					}
					if (statusBarText != null) {
						if (elapsedSeconds <= 60) {
							statusBarText.setText(R.string.installing1);
						} else {
							if (elapsedSeconds <= 150) {
								statusBarText.setText(R.string.installing2);
							} else {
								statusBarText.setText(R.string.installing3);
							}
						}
					}
					statusShown = true;
				}
			}

			// Progress comes from the shared AddonPackage.scale, not from any value this class
			// computes.
			installProgress = AddonPackage.scale;
			if (installProgress >= 100) {
				progressTicks++;
				if (statusBar != null) {
					statusBar.setVisibility(View.GONE);
				}
				if (descriptionLayout != null) {
					descriptionLayout.setVisibility(View.GONE);
				}
				if (webView != null) {
					webView.setVisibility(View.GONE);
				}
			}

			if (progressDial != null) {
				// The dial angle is 360 * p / 100; e.g. 25% gives 90 degrees.
				if (installProgress >= 100 && progressTicks > 1) {
					progressDial.setVisibility(View.INVISIBLE);
					progressDial.setEnabled(false);
				} else {
					progressDial.setVisibility(View.VISIBLE);
					progressDial.setEnabled(true);
					progressDial.setDialValue((int) (360 * installProgress / 100), 0xff7fe0f0);
				}
			}

			if (memoryText != null) {
				if (installProgress >= 100) {
					memoryText.setText(getResources().getString(R.string.installing));
				} else {
					if (installProgress > 0.0f) {
						// Estimated remaining time in seconds.
						int delta = (int) (SystemClock.uptimeMillis() - installStartTime);
						// Remaining time is elapsed * (100 - p) / p; e.g. 30000 ms elapsed at 25%
						// gives 90000 ms, so 90 s.
						int estimate = (int) (delta * (100.0f - installProgress) / installProgress) / 1000;
						// A rising estimate is held at the previous value for up to 8 updates; the
						// 9th rise is accepted and the count restarts, and any non-rising estimate
						// resets it at once.
						if (elapsedSeconds > 0 && estimate > elapsedSeconds && stalledTicks < 8) {
							estimate = elapsedSeconds;
							stalledTicks++;
						} else {
							stalledTicks = 0;
						}

						elapsedSeconds = estimate;
						int hours = elapsedSeconds / 3600;
						int mins = (elapsedSeconds % 3600) / 60;
						int secs = (elapsedSeconds % 3600) % 60;
						// Formats as h:mm:ss; e.g. 90 s gives "0:01:30" and 3725 s gives
						// "1:02:05".
						String s = String.format("%d:%02d:%02d", hours, mins, secs);
						if (showTimer) {
							memoryText.setText(s);
						}
					}
				}
				// The listener is attached on each update, so the time text stays clickable while
				// the operation runs.
				memoryText.setOnClickListener(new AddOnsFlagOnClickListener(this));
			}

			// acquireWakeLock creates a lock only when none is held, so calling it every second
			// does not stack locks.
			acquireWakeLock();
			if (uiHandler != null) {
				// Removing before posting keeps a single pending message 5, so updates stay one
				// second apart.
				uiHandler.removeMessages(5);
				uiHandler.sendEmptyMessageDelayed(5, 1000);
			}
		} else if (isUninstalling()) {

			// Uninstall has no progress value: the dial is hidden, a fixed label is shown and the
			// text stops being clickable.
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);

				if (statusBar != null) {
					statusBar.setVisibility(View.GONE);
				}
				statusShown = false;
			}

			if (progressDial != null) {
				progressDial.setVisibility(View.INVISIBLE);
				progressDial.setEnabled(false);
				progressDial.setDialValue(0, 0xff7fe0f0);
			}

			if (memoryText != null) {
				memoryText.setText(getResources().getString(R.string.uninstalling));
				memoryText.setClickable(false);
				showTimer = false;
			}

			if (uiHandler != null) {
				uiHandler.removeMessages(5);
			}

			// Counters restart so the next operation begins with a fresh estimate and dial.
			progressTicks = 0;
			elapsedSeconds = 0;
			stalledTicks = 0;
		} else if (isCopying()) {

			// Mirrors the install branch with the fetch labels and the second flag listener.
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);

				if (statusShown || elapsedSeconds <= 0) {
				} else {
					if (statusBar != null) {
						statusBar.setVisibility(View.VISIBLE);
					}
					if (statusBarText != null) {
						if (elapsedSeconds <= 60) {
							statusBarText.setText(R.string.copying1);
						} else {
							if (elapsedSeconds <= 150) {
								statusBarText.setText(R.string.copying2);
							} else {
								statusBarText.setText(R.string.copying3);
							}
						}
					}
					statusShown = true;
				}
			}

			installProgress = AddonPackage.scale;
			if (installProgress >= 100) {
				progressTicks++;
				if (statusBar != null) {
					statusBar.setVisibility(View.GONE);
				}
				if (descriptionLayout != null) {
					descriptionLayout.setVisibility(View.GONE);
				}
				if (webView != null) {
					webView.setVisibility(View.GONE);
				}
			}

			if (progressDial != null) {
				if (installProgress >= 100 && progressTicks > 1) {
					progressDial.setVisibility(View.INVISIBLE);
					progressDial.setEnabled(false);
				} else {
					progressDial.setVisibility(View.VISIBLE);
					progressDial.setEnabled(true);
					progressDial.setDialValue((int) (360 * installProgress / 100), 0xff7fe0f0);
				}
			}

			if (memoryText != null) {

				if (installProgress >= 100) {
					memoryText.setText(getResources().getString(R.string.copying));
				} else {
					if (installProgress > 0.0f) {
						// Estimated remaining time in seconds.
						int delta = (int) (SystemClock.uptimeMillis() - installStartTime);
						int estimate = (int) (delta * (100.0f - installProgress) / installProgress) / 1000;
						if (elapsedSeconds > 0 && estimate > elapsedSeconds && stalledTicks < 8) {
							estimate = elapsedSeconds;
							stalledTicks++;
						} else {
							stalledTicks = 0;
						}

						elapsedSeconds = estimate;
						int hours = elapsedSeconds / 3600;
						int mins = (elapsedSeconds % 3600) / 60;
						int secs = (elapsedSeconds % 3600) % 60;
						String s = String.format("%d:%02d:%02d", hours, mins, secs);
						if (showTimer) {
							memoryText.setText(s);
						}
					}
				}
				memoryText.setOnClickListener(new AddOnsFlagOnSecondClickListener(this));
			}

			acquireWakeLock();
			if (uiHandler != null) {
				uiHandler.removeMessages(5);
				uiHandler.sendEmptyMessageDelayed(5, 1000);
			}
		} else {

			// Idle: up navigation returns, the banner and dial are hidden and the wake lock is
			// released.
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);

				if (statusBar != null) {
					statusBar.setVisibility(View.GONE);
				}
				statusShown = false;
			}

			if (progressDial != null) {
				progressDial.setVisibility(View.INVISIBLE);
				progressDial.setEnabled(false);
				progressDial.setDialValue(0, 0xff7fe0f0);
			}

			if (memoryText != null) {
				memoryText.setClickable(false);
				showTimer = false;
			}

			releaseWakeLock();

			if (uiHandler != null) {
				uiHandler.removeMessages(5);
			}

			progressTicks = 0;
			elapsedSeconds = 0;
			stalledTicks = 0;
		}
	}

	/**
	 * Picks the layout. Launch mode 0 prefers the details page on page 0 and the info page on page
	 * 1; other modes do the reverse. A missing URL falls back to the next layout down, ending with
	 * the plain panel. Example: mode 1, pageMode 0 and an infoUrl give the mid layout.
	 */
	final void showBarForMode() {
		try {
			if (webView != null) {
				// The transparent background is reapplied each time, as in onCreate.
				webView.setBackgroundColor(0x00000000);
			}

			if (launchMode == 0) {
				if (pageMode == 1) {
					if (infoUrl != null) {
						showMidBar();
					} else {
						showLowBar(false);
					}
				} else {
					if (detailsUrl != null) {
						showHighBar();
					} else if (infoUrl != null) {
						showMidBar();
					} else {
						showLowBar(false);
					}
				}
			} else {
				if (pageMode == 1) {
					if (detailsUrl != null) {
						showHighBar();
					} else if (infoUrl != null) {
						showMidBar();
					} else {
						showLowBar(false);
					}
				} else {
					if (infoUrl != null) {
						showMidBar();
					} else {
						showLowBar(false);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns to ConsoleActivity with CLEAR_TOP so the console instance already on the stack comes
	 * to the front. finish runs even when the start fails.
	 */
	final void returnToConsole() {
		try {
			final Intent intent = new Intent(activeContext, ConsoleActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			gotoDetailsPage = true;
			AddOnsManager.returnFromDetails = true;
			intent.putExtra("mIsGotoDetailsPage", gotoDetailsPage);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		finish();
	}

	/**
	 * Shows the panel in its loading state and marks the manager dirty before the asynchronous
	 * query reports back to the listener.
	 */
	final void queryAppList() {
		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[queryAppList]");
		showLowBar(true);
		AddOnsManager.dirty = true;
		AddOnsManager.queryAppList(activeContext, new AddOnsSyncListener(this));
	}

	final void queryFileList() {
		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[queryFileList]");
		showLowBar(true);
		AddOnsManager.dirty = true;
		AddOnsManager.queryFileList(activeContext, new AddOnsLoadListener(this));
	}

	/**
	 * Asks for the add-on's pages only when its package file is present; otherwise it clears both
	 * URLs, resets to page 0 and posts message 4 directly.
	 */
	final void queryHtmlPage() {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[queryHtmlPage]");

		if (filePath != null && AddOnsManager.isFileAvailable(filePath)) {
			AddOnsManager.queryHtmlPage(activeContext, filePath, new AddOnsDetailsListener(this));
		} else {
			infoUrl = null;
			detailsUrl = null;
			pageMode = 0;
			if (uiHandler != null) {
				uiHandler.removeMessages(4);
				uiHandler.sendEmptyMessage(4);
			}
		}
	}

	/**
	 * Stores the orientation and window size in pixels. On API 13 and above the configured dp size
	 * replaces the display metrics, rounded to the nearest pixel; e.g. 411 dp at density 2.625
	 * gives 1078.875 + 0.5, truncated to 1079.
	 */
	private void updateOrientation() {

		Configuration config = getResources().getConfiguration();
		// An unchanged orientation is only logged; the size is still recomputed.
		if (orientation == config.orientation) {
			SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[updateOrientation] unchanged.");
		}

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenW = metrics.widthPixels;
		int screenH = metrics.heightPixels;

		// Both branches store the same width and height; only the recorded orientation and the log
		// differ.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[updateOrientation] LANDSCAPE.");
			orientation = Configuration.ORIENTATION_LANDSCAPE;
			windowWidth = screenW;
			windowHeight = screenH;
		} else {
			SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[updateOrientation] PORTRAIT.");
			orientation = Configuration.ORIENTATION_PORTRAIT;
			windowWidth = screenW;
			windowHeight = screenH;
		}

		if (Build.VERSION.SDK_INT >= 13) {
			int dp = config.smallestScreenWidthDp;
			int widthDp = config.screenWidthDp;
			int heightDp = config.screenHeightDp;
			if (widthDp > 0 && heightDp > 0) {
				windowWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, metrics) + 0.5f);
				windowHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, metrics) + 0.5f);
				SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[updateOrientation] sw" + dp + " " + widthDp + "x" + heightDp);
			}
		}
	}

	/**
	 * Keeps the screen on, dimmed, while an operation runs; ON_AFTER_RELEASE keeps it lit a little
	 * longer after release.
	 */
	private void acquireWakeLock() {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[acquireWakeLock]");

		if (wakeLock == null) {
			try {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "SbxConsole.AddOnsDetailsActivity");
				// Reference counting means one acquire is matched by the one release in
				// releaseWakeLock.
				wakeLock.setReferenceCounted(true);
				wakeLock.acquire();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void releaseWakeLock() {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[releaseWakeLock]");

		if (wakeLock != null) {
			try {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				// The reference is dropped so the next acquire creates a fresh lock.
				wakeLock = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancels a running install and a running fetch, each checked on its own, refreshes the view
	 * and shows a toast for each. Returns true when something was cancelled, which makes
	 * navigateBack stay on the page.
	 */
	final boolean cancelOperations() {

		boolean result = false;

		if (isInstalling()) {
			SbxBluetoothManager.cancelInstallSpeakerAddons();
			updateProgressView();
			showStatusMessage(getResources().getString(R.string.installing_stop), Toast.LENGTH_LONG);
			result = true;
		}
		if (isCopying()) {
			SbxBluetoothManager.cancelSpeakerAddonsFetch();
			updateProgressView();
			showStatusMessage(getResources().getString(R.string.copying_stop), Toast.LENGTH_LONG);
			result = true;
		}
		// After a cancel only the item panel stays visible.
		if (result) {
			if (statusBar != null) {
				statusBar.setVisibility(View.GONE);
			}
			if (descriptionLayout != null) {
				descriptionLayout.setVisibility(View.GONE);
			}
			if (webView != null) {
				webView.setVisibility(View.GONE);
			}
		}
		// pendingAction is cleared even when nothing was running.
		pendingAction = 0;
		return result;
	}

	/**
	 * These read static flags owned by SbxBluetoothManager, so they reflect operations started
	 * anywhere in the app.
	 */
	private boolean isInstalling() {
		return SbxBluetoothManager.addonsInstalling;
	}

	private boolean isUninstalling() {
		return SbxBluetoothManager.addonsUninstalling;
	}

	private boolean isCopying() {
		return SbxBluetoothManager.addonsFetching;
	}

	/**
	 * Back handling, in order: cancel a running operation, else leave the info page, else return
	 * to the console. Returns false only when nothing was cancelled, the page is 0 and
	 * activeContext is null, letting onBackPressed fall back to the default.
	 */
	private boolean navigateBack() {

		boolean result = true;

		if (!cancelOperations()) {

			if (pageMode > 0) {
				pageMode = 0;
				if (uiHandler != null) {
					uiHandler.removeMessages(4);
					uiHandler.sendEmptyMessage(4);
				}
			} else if (activeContext != null) {
				try {
					final Intent intent = new Intent(activeContext, ConsoleActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					gotoDetailsPage = true;
					AddOnsManager.returnFromDetails = true;
					intent.putExtra("mIsGotoDetailsPage", gotoDetailsPage);
					startActivity(intent);

					// The default launch mode uses the activity close animation; mode 0 uses the
					// fragment fade.
					if (launchMode == 1) {
						overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
					} else {
						overridePendingTransition(R.anim.fragment_close_fadein, R.anim.fragment_close_fadeout);
					}
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Refreshes the options menu and sends REFRESH_VIEW restricted to this package, so only the
	 * app's own receivers get it.
	 */
	final void sendRefreshBroadcast() {

		invalidateOptionsMenu();
		Intent intent = new Intent();
		intent.setPackage(getPackageName());
		intent.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
		sendBroadcast(intent);
	}

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Asks to confirm an uninstall; OK hands index and type to RetryClickListener. While
	 * DeviceManager is animating it animates the bottom bar instead, and during any operation no
	 * dialog is shown.
	 */
	public void showUninstallDialog(int index, int type) {

		if (DeviceManager.isAnimating()) {
			DeviceManager.animateBottomBar(this);
		} else {
			dismissDialog();

			if (!isInstalling() && !isUninstalling() && !isCopying()) {

				AlertDialog.Builder alertDialogBuilder = null;
				// The light dialog theme is chosen by API level; before API 11 the builder has no
				// theme argument.
				if (Build.VERSION.SDK_INT >= 21) {
					alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				} else if (Build.VERSION.SDK_INT >= 11) {
					alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				} else {
					alertDialogBuilder = new AlertDialog.Builder(this);
				}

				alertDialogBuilder.setTitle(R.string.uninstall).setCancelable(true);
				alertDialogBuilder.setPositiveButton(android.R.string.ok, new RetryClickListener(this, index, type));
				alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DismissClickListener(this));
				dialog = alertDialogBuilder.show();
			}
		}
	}

	/**
	 * Posts the dialog through uiHandler rather than building it here.
	 */
	public void showAlert(int caption, Drawable icon, String message) {
		uiHandler.post(new AlertDialogRunnable(this, caption, icon, message));
	}

	/**
	 * Posts a toast with a 105 dp offset converted to pixels; e.g. at density 2 the offset is 210
	 * px.
	 */
	public void showStatusMessage(String message, int duration) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105, metrics);
		uiHandler.post(new ToastRunnable(this, message, duration, pixels));
	}

	@Override
	public void onBackPressed() {
		if (!navigateBack()) {
			super.onBackPressed();
		}
	}

	/**
	 * Recomputes the window size and panel widths for the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onConfigurationChanged]");

		super.onConfigurationChanged(newConfig);

		updateOrientation();
		resizePage();
	}

	/**
	 * No context item is handled, so false lets other handlers process the selection.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onContextItemSelected]");

		if (item != null) {
			switch (item.getItemId()) {

				default:
					break;
			}
		}
		return false;
	}

	/**
	 * Initializes the Bluetooth, device and card managers before any state is read, then decides
	 * the screen class and orientation lock, reads the launch extras and binds the views. It ends
	 * in the loading layout; the page is fetched after onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onCreate]");

		super.onCreate(savedInstanceState);

		resumed = false;
		activeContext = this;
		SbxBluetoothManager.init(this);
		DeviceControl.init(this);
		DeviceManager.loadAllCards(this);

		// Detect multi-window apps.
		multiWindow = false;
		// Display metrics and configuration size are compared only to detect the multi-window
		// case.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenW = metrics.widthPixels;
		int screenH = metrics.heightPixels;

		SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[onCreate] metrics " + metrics.widthPixels + "x" + metrics.heightPixels);

		Configuration config = getResources().getConfiguration();
		int smallestW = config.smallestScreenWidthDp;
		int pixelsW = TypedValue.complexToDimensionPixelSize(config.screenWidthDp, getResources().getDisplayMetrics());
		int pixelsH = TypedValue.complexToDimensionPixelSize(config.screenHeightDp, getResources().getDisplayMetrics());

		SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[onCreate] sw" + smallestW + " " + config.screenWidthDp + "x" + config.screenHeightDp);

		if (Build.VERSION.SDK_INT >= 13
			&& config.screenWidthDp == 480 && config.screenHeightDp == 640 
			&& pixelsW < screenW && pixelsH < screenH ) {
			SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[onCreate] ### MULTIWINDOW_APP ###");
			multiWindow = true;
		}

		updateOrientation();

		SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[onCreate] Window screensize " + windowWidth + "x" + windowHeight);

		// Create the GUI.
		setContentView(R.layout.addons_details_activity);
		Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(actionBar);

		if (Build.VERSION.SDK_INT >= 13) {
			largeLandscape = false;
			largePortrait = false;
			isSmallScreen = false;

			int smallestScreenW = config.smallestScreenWidthDp;
			if (smallestScreenW >= 600) {
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
					largePortrait = true;
				} else {
					largeLandscape = true;
				}
			} else {
				isSmallScreen = true;
			}
		}

		// Small screens are locked to portrait unless running multi-window.
		if (isSmallScreen) {
			if (!multiWindow) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		// Get the launch parameters.
		Intent intent = getIntent();
		// Defaults: launch mode 1, no action, id and version -1, no file path.
		if (intent != null) {
			launchMode = intent.getIntExtra("mode", 1);
			pendingAction = intent.getIntExtra("action", 0);
			addonId = intent.getIntExtra("id", -1);
			addonVersion = intent.getIntExtra("version", -1);
			filePath = intent.getStringExtra("filepath");
			gotoDetailsPage = intent.getBooleanExtra("mIsGotoDetailsPage", false);
		}

		// A missing add-on sends the user straight back to the console.
		addonItem = AddOnsManager.getAddon(addonId, addonVersion);
		if (addonItem == null) {
			returnToConsole();
		}

		// Restore the item settings.
		pageMode = 0;
		// Backdates the start time by 250 ms so the elapsed time is never zero.
		installStartTime = SystemClock.uptimeMillis() - 250;

		// Associate the panel with code.
		itemLayout = (View) findViewById(R.id.item_layout);
		itemBackground = (View) findViewById(R.id.item_bg);
		itemIconBackground = (View) findViewById(R.id.item_icon_bg);
		iconMatrix = (DotMatrixView) findViewById(R.id.item_icon);
		appNameText = (TextView) findViewById(R.id.item_appname);
		publisherText = (TextView) findViewById(R.id.item_publisher);
		publishDateText = (TextView) findViewById(R.id.item_publishdate);
		memoryText = (TextView) findViewById(R.id.item_memory);
		detailsButton = (ImageButton) findViewById(R.id.item_details_button);
		progressDial = (DialProgressView) findViewById(R.id.item_progress);
		actionButton = (TextView) findViewById(R.id.item_button);

		descriptionLayout = (View) findViewById(R.id.item_description_layout);
		descriptionBackground = (View) findViewById(R.id.item_description_bg);
		descriptionText = (TextView) findViewById(R.id.item_description);

		statusBar = (View) findViewById(R.id.addons_statusbar);
		statusBarText = (TextView) findViewById(R.id.addons_statusbar_text);
		webView = (WebView) findViewById(R.id.webview);
		// Software layer, no overscroll and pinch zoom without on-screen controls; the transparent
		// background lets the panel background show through.
		if (webView != null) {
			webView.clearCache(false);
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);

			webView.setBackgroundColor(0x00000000);
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new OverrideUrlWebViewClient(this));
			// Pages can call JsBridge through the "DashBoardJS" object because JavaScript is
			// enabled above.
			webView.addJavascriptInterface(new JsBridge(this), "DashBoardJS");
		}

		// Customize the ActionBar.
		if (Build.VERSION.SDK_INT >= 11) {
			// The toolbar gets a transparent background, and home-as-up is on from the start;
			// updateProgressView turns it off during operations.
			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
				if (Build.VERSION.SDK_INT >= 14) {
					ab.setHomeButtonEnabled(true);
				}
				ab.setDisplayHomeAsUpEnabled(true);
			}
		}

		resizePage();

		// Feature flags are read here too, so the first showLowBar call below draws with them.
		featureEnabled = DeviceControl.isAddonsEnabled();
		featureEnabled = featureEnabled && SbxBluetoothManager.isKnownSbxId(SbxBluetoothManager.getDeviceId());
		installEnabled = DeviceControl.isInstallEnabled();
		sdcardInitializing = DeviceControl.isSdcardInitializing();
		showLowBar(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onCreateContextMenu]");

		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			// Returns at once for any view; the warning is logged only when the view is null.
			if (v != null) {
				return;
			}
		} catch (ClassCastException e) {
			SbxLog.logError("SbxConsole.AddOnsDetailsActivity", "bad menuInfo", e);
			return;
		}
		SbxLog.logWarning("SbxConsole.AddOnsDetailsActivity", "[onCreateContextMenu] invalid item.");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.addon_details_menu, menu);
		optionsMenu = menu;
		// Visibility of the info action is applied right after inflation, not only on later
		// invalidations.
		if (optionsMenu != null) {
			onPrepareOptionsMenu(optionsMenu);
		}
		return true;
	}

	@Override
	protected void onDestroy() {

		if (uiHandler != null) {
			// Messages 0 to 11 cover every message this class posts, so none arrives after
			// destruction.
			for (int i = 0; i < 12; i++) {
				uiHandler.removeMessages(i);
			}
		}
		activeContext = null;

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onDestroy]");

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onNewIntent]");

		// Only replaces the stored intent; the extras are read in onCreate, so a new intent does
		// not change the shown add-on.
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {

			// The home result is ignored; navigateBack handles both cancel and leave.
			case android.R.id.home: {
				navigateBack();
			} break;

			// Switches to page 1 and posts message 4, as navigateBack does on the way back to page
			// 0.
			case R.id.actionbar_info: {
				pageMode = 1;
				if (uiHandler != null) {
					uiHandler.removeMessages(4);
					uiHandler.sendEmptyMessage(4);
				}
			} break;

			default: {
				result = super.onOptionsItemSelected(item);
			} break;
		}
		return result;
	}

	@Override
	protected void onPause() {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onPause]");

		super.onPause();

		// Undoes onResume: receivers, handler messages, device listener and call listener are
		// removed.
		DeviceControl.activityVisible = false;
		dismissDialog();

		if (receiverRegistered) {
			unregisterReceiver(refreshReceiver);
			receiverRegistered = false;
		}
		if (uiHandler != null) {
			for (int i = 0; i < 12; i++) {
				uiHandler.removeMessages(i);
			}
		}
		if (addonListener != null) {
			DeviceControl.removeListener(addonListener);
			addonListener = null;
		}

		try {
			if (telephonyManager != null) {
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
				phoneListener = null;
				telephonyManager = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		setProgressBarIndeterminateVisibility(false);

		// Leaving the foreground cancels a running install or fetch and releases the wake lock.
		cancelOperations();
		releaseWakeLock();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Only the info action's visibility is driven here, from showInfoAction.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem actionbarItem = null;
		actionbarItem = menu.findItem(R.id.actionbar_info);
		if (actionbarItem != null) {
			actionbarItem.setVisible(showInfoAction);
		}

		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onRestoreInstanceState]");

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onResume]");

		super.onResume();

		// Listeners and receivers are attached here and detached in onPause, so callbacks arrive
		// only while the activity is in the foreground.
		activeContext = this;
		DeviceControl.activityVisible = true;

		// Register for device, notification and close broadcasts.
		if (!receiverRegistered) {
			// The same receiver is registered once per action; a single unregisterReceiver in
			// onPause removes all three registrations.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_DEVICE");
			registerReceiver(refreshReceiver, filter);

			filter = new IntentFilter();
			filter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_NOTIFICATION");
			registerReceiver(refreshReceiver, filter);

			filter = new IntentFilter();
			filter.addAction("com.fennolor.apps.sbxconsole.action.CLOSE_APP");
			registerReceiver(refreshReceiver, filter);

			receiverRegistered = true;
		}

		// Set up UI event handler.
		addonListener = new AddOnsCallback(this);
		// The listener is added with the current control permission from SbxBluetoothManager.
		DeviceControl.addListener(addonListener, SbxBluetoothManager.isControlGranted());

		// Ensure a clean call state.
		inCall = false;
		// The call state is read once, then tracked by PhoneCallStateListener; a telephony failure
		// leaves inCall false.
		try {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				int state = telephonyManager.getCallState();
				if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					inCall = true;
				}
				phoneListener = new PhoneCallStateListener(this);
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Get the current device state.
		refreshDeviceState(true);

		// Update the add-on switches.
		featureEnabled = DeviceControl.isAddonsEnabled();
		// Flags are refreshed after the device state so they match the current connection.
		featureEnabled = featureEnabled && SbxBluetoothManager.isKnownSbxId(SbxBluetoothManager.getDeviceId());
		installEnabled = DeviceControl.isInstallEnabled();
		sdcardInitializing = DeviceControl.isSdcardInitializing();

		SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddons] EVENT_UPDATE_ADDONS_STATUS feature enabled - " + featureEnabled);
		SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddons] EVENT_UPDATE_ADDONS_STATUS install enabled - " + installEnabled);
		SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddons] EVENT_UPDATE_ADDONS_STATUS sdcard initializing - " + sdcardInitializing);

		// Fetch the page for display.
		if (uiHandler != null) {
			// Message 3 goes out at once; message 10 follows three seconds later, after any
			// pending 10 or 11 is cleared.
			uiHandler.removeMessages(3);
			uiHandler.sendEmptyMessage(3);
		}

		if (uiHandler != null) {
			uiHandler.removeMessages(11);
			uiHandler.removeMessages(10);
			uiHandler.sendEmptyMessageDelayed(10, 3000);
		}

		// Set last, so the forced refreshDeviceState call above ran with resumed still false on
		// the first resume.
		resumed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onSaveInstanceState]");

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onStart]");

		super.onStart();
		activeContext = this;
	}

	/**
	 * Clears the speaker add-on data, stops all handler messages and closes the progress dialog
	 * when the activity is no longer visible.
	 */
	@Override
	public void onStop() {

		SbxLog.logVerbose("SbxConsole.AddOnsDetailsActivity", "[onStop]");

		super.onStop();
		// Called with argument 0 each time the activity stops.
		SbxBluetoothManager.clearSpeakerAddonData(0);

		if (uiHandler != null) {
			for (int i = 0; i < 12; i++) {
				uiHandler.removeMessages(i);
			}
		}

		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		setProgressBarIndeterminateVisibility(false);
	}
}
