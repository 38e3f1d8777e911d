/*
 * Runs a floating or docked overlay window with three control pages, keeps it in step with the
 * Bluetooth connection, and maintains the foreground notification. onStartCommand and onBind route
 * intents into handleIntent and initServices, which load device state and call refreshDataState.
 * That method compares the connection with the last one recorded and posts numbered messages to
 * uiHandler, which lead to initDataSource and the showTab methods. Each page hosts a main fragment
 * and, on demand, a selection fragment that slides in over it; both are driven by hand through
 * their lifecycle methods and stored as the tag of their root view. panelState, currentTab and
 * tabChangePending are shared by nearly every method and decide whether a transition runs,
 * animates or is skipped.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.apps.sbxconsole.popup.StandOutWindow;
import com.fennolor.apps.sbxconsole.popup.constants.WindowFlags;
import com.fennolor.apps.sbxconsole.popup.ui.StandOutWindowHolder;
import com.fennolor.apps.sbxconsole.widget.BackgroundLayout;
import com.fennolor.apps.sbxconsole.widget.FragmentLayout;
import com.fennolor.apps.sbxconsole.widget.FragmentLinearLayout;
import com.fennolor.apps.sbxconsole.widget.PagerSlidingTabStrip;

/**
 * Serves as the window host and as the callback target for the main fragments (onDialRangeChanged,
 * onSelectionChanged, onDialChanged, onDone) and for status text (onStatus).
 */
public class ConsoleService extends StandOutWindow
		implements StatusListener, DialChangeListener,
		ConsoleLifecycleListener, MainCrystalVoiceFragmentListener {

	private static final String LOG_TAG = "SbxConsole.ConsoleService";

	/**
	 * Id of the ongoing foreground notice; the firmware-update notice and its PendingIntent
	 * request code use this id plus one.
	 */
	private static final int NOTIFICATION_ID = 836868858;

	/**
	 * Millisecond values assigned to idleTimeout; refreshDataState picks the offline one only for
	 * a device that is not ready while offline mode is on, together with a 1200 ms retry delay.
	 */
	private static final int DEFAULT_IDLE_TIMEOUT = 25000;
	private static final int OFFLINE_IDLE_TIMEOUT = 10000;

	/**
	 * Set to the service itself in onCreate and cleared in onDestroy; animators, view animations
	 * and the ringtone are loaded through it.
	 */
	public Context mContext = null;

	/**
	 * Set by handleIntent. onBind and onStartCommand call handleIntent only while this is false,
	 * and the refresh path in onStartCommand clears it to force a second run.
	 */
	private boolean serviceStarted = false;

	/**
	 * Set by an exit intent in onStartCommand; onDestroy then skips the START_SERVICE broadcast.
	 */
	private boolean exitRequested = false;

	/**
	 * True after the DOCK action and false after POPUP; it selects the inflated layout, the body
	 * width, the padding, the window flags and whether the close button and app icon respond.
	 */
	private boolean dockedMode = false;

	/**
	 * True once the page for currentTab has been built. The showTab methods skip a repeated
	 * non-animated request while it is set, and refreshDataState, initDataSource and
	 * createAndAttachView clear it so the next request rebuilds.
	 */
	boolean tabChangePending = false;

	/**
	 * True only while onStartCommand handles a refresh_device intent; it makes initServices post
	 * message 6 after 3 s instead of refreshing at once.
	 */
	private boolean refreshDevice = false;

	/**
	 * Whether the battery callback and message 18 are installed for the connected notice; every
	 * non-connected branch of updateForegroundNotification clears it.
	 */
	private boolean notificationShown = false;

	/**
	 * Guards registerReceiver in onCreate and unregisterReceiver in onDestroy so each runs once
	 * per service instance.
	 */
	private boolean receiversRegistered = false;

	/**
	 * Listener added to DeviceControl in onShow and removed in onClose; null while the window is
	 * closed.
	 */
	private AboutEventListener dataSourceListener = null;

	/**
	 * Main fragment of the built page; selection fragments receive it as their parent or target,
	 * and onDone calls reselect on it when it is a MainSpeakerFragment.
	 */
	private Fragment currentFragment = null;

	/**
	 * Screen size in pixels from updateOrientation, feeding the window size and position
	 * arithmetic in getParams, onMove and onConfigurationChanged.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * Shadow padding around the window body in pixels, recomputed by getParams, onMove and
	 * onConfigurationChanged; 0 when docked, otherwise the left padding of popup_frame or 10 dp.
	 */
	public int popupPadding = 10;

	/**
	 * Last orientation recorded by updateOrientation; -1 before the first call.
	 */
	private int orientation = -1;

	private boolean firstLayout = true;

	/**
	 * Read by onShow, which calls DeviceControl.init again while this is false.
	 */
	private boolean monitorStarted = false;

	/**
	 * True while the popup or docked window is meant to be on screen; refreshDataState and
	 * initDataSource do their layout work only when it is set.
	 */
	boolean popupVisible = false;

	/**
	 * True after slideWindowRight and false after slideWindowLeft; onStartCommand uses it to
	 * choose the scroll direction and to restore the slide after a refresh.
	 */
	boolean windowSlidRight = false;

	/**
	 * Copy of the notify extra from the most recent handleIntent; true when the intent is null or
	 * lacks the extra.
	 */
	private boolean notifyEnabled = true;

	private int panelMode = 0;

	/**
	 * Reset together with each scheduling of message 7; idleTimeout drops to OFFLINE_IDLE_TIMEOUT
	 * only on the offline retry path of refreshDataState.
	 */
	int retryCount = 0;
	int idleTimeout = DEFAULT_IDLE_TIMEOUT;

	/**
	 * Main panel with the tab bar; shown and brought to the front when a page is built or the
	 * panels are reset.
	 */
	View mainPanelView = null;

	/**
	 * Bottom bar shown by updateBottomBar; hidden when the bar is disabled, when a page is built
	 * and when the panels are reset.
	 */
	View bottomBarView = null;

	private ImageView bottomBarBackground = null;

	private TextView bottomBarText = null;

	/**
	 * Last offline reason shown in the bottom bar: 0 communicating, 1 offline_no_bluetooth, 2
	 * offline_no_speaker, 4 offline_no_pair_nfc, 5 offline_no_pair. createAndAttachView shows it
	 * again in each new window.
	 */
	private int offlineReason = 2;

	/**
	 * Empty-state view; hidden and placed behind the main panel whenever a page is built or the
	 * panels are reset.
	 */
	View emptyView = null;

	private ImageView emptyIcon = null;

	TextView emptyTitle = null;

	TextView emptyText = null;

	Button emptyButton = null;

	/**
	 * Per-page overlays with their own buttons; refreshBluetoothLayout hides the first two
	 * according to the speaker and mic switches.
	 */
	private View pagerOneOffView = null;

	private View pagerTwoOffView = null;

	private View pagerThreeOffView = null;

	/**
	 * Id of the window built in createAndAttachView; onShow and onClose act only on this id, and
	 * the window-moving methods look the window up by it.
	 */
	int windowId = 0;

	/**
	 * Window frame that holds the inflated layout; every view lookup in the transitions goes
	 * through it, so it must be set before any showTab call.
	 */
	FrameLayout rootLayout = null;

	private ImageView bgImage = null;

	/**
	 * Background layer that animateBackgroundSlide moves between its 0% and 20% X positions.
	 */
	private BackgroundLayout backgroundLayout = null;

	/**
	 * Two stacked background images crossfaded by updateBackgroundTransition; createAndAttachView
	 * gives both a hardware layer.
	 */
	private ImageView bgImageFront = null;

	private ImageView bgImageBack = null;

	private PagerSlidingTabStrip tabStrip = null;

	/**
	 * Null when the inflated layout has no pager; hideSecondaryPanel then uses the single-layout
	 * transitions instead of the pager ones.
	 */
	ViewPager viewPager = null;

	/**
	 * Replaced by a new adapter on every initDataSource build and detached by resetPanels.
	 */
	private ConsoleViewPagerAdapter pagerAdapter = null;

	/**
	 * The pager's pages: Speaker, Crystal Voice and Megaphone.
	 */
	int pageCount = 3;

	private PageChangeTracker pageChangeListener = null;

	/**
	 * The same view as mainPanelView, cast to FragmentLayout; it slides against the selection
	 * views, and its touch handling is switched off while a selection panel covers it.
	 */
	private FragmentLayout mainFragmentLayout = null;

	FrameLayout pagerOneFrame = null;

	private FragmentLinearLayout pagerOneLinear = null;

	/**
	 * Each page has a main layout that hosts its main fragment and a selection layout that hosts
	 * the selection fragment opened from it; mainLayout1 and selectionLayout1 belong to page 0,
	 * the others to pages 1 and 2.
	 */
	private FragmentLayout mainLayout1 = null;

	private FragmentLayout selectionLayout1 = null;

	FrameLayout pagerTwoFrame = null;

	private FragmentLinearLayout pagerTwoLinear = null;

	private FragmentLayout mainLayout2 = null;

	private FragmentLayout selectionLayout2 = null;

	FrameLayout pagerThreeFrame = null;

	private FragmentLinearLayout pagerThreeLinear = null;

	private FragmentLayout mainLayout3 = null;

	private FragmentLayout selectionLayout3 = null;

	/**
	 * App icon area; clickable in popup mode, and while a selection panel is open also in docked
	 * mode.
	 */
	private LinearLayout appIconView = null;

	private ImageView appIconBack = null;

	private ImageButton appCloseButton = null;

	/**
	 * Shared by every panel transition; each transition ends the running pair before storing new
	 * animators here, and the non-animated paths set them to null.
	 */
	AnimatorSet slideOutAnimator = null;
	AnimatorSet slideInAnimator = null;

	AnimatorSet backgroundSlideAnimator = null;

	AnimatorSet bgFadeOutAnimator = null;
	AnimatorSet bgFadeInAnimator = null;

	AnimatorSet bottomBarShowAnimator = null;
	AnimatorSet bottomBarBlinkAnimator = null;

	/**
	 * Tab index 0..2 of the built page; -1 until createAndAttachView or initDataSource restores
	 * the saved tab.
	 */
	int currentTab = -1;
	/**
	 * Tab that was current before the last non-animated tab switch.
	 */
	private int previousTab = 2;
	/**
	 * Tab most recently requested by a show method, animated or not.
	 */
	int pendingTab = -1;

	/**
	 * 0 means the main panel is shown, 1 a selection panel is open, 2 the sound-mode selection for
	 * subcategories 0..2 is open; -1 before the first window. Most checks only test panelState > 0
	 * for an open panel.
	 */
	int panelState = -1;

	int initialPage = 2;

	/**
	 * Main title: the device name, or the app name when there is none; subTitle names the open
	 * selection and is shown only while a panel is open.
	 */
	private String appTitle = null;

	private String subTitle = null;

	/**
	 * Created on the first blink, restarted on each later one, and stopped and dropped in onClose.
	 */
	private Ringtone alertRingtone = null;

	/**
	 * Registered in onCreate for connectivity, A2DP and bottom-bar actions and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver statusReceiver = new ServiceBroadcastReceiver(this);

	/**
	 * Receives the numbered messages this class posts, with what codes between 2 and 19; removing
	 * a code before each send keeps at most one copy of it queued.
	 */
	public final Handler uiHandler = new ServiceMessageHandler(this);

	/**
	 * Holds ConsoleState.connectionState as last recorded by refreshDataState.
	 */
	int lastDeviceId = -1;

	/**
	 * Holds ConsoleState.deviceAddress as last recorded by refreshDataState.
	 */
	String lastDeviceName = null;

	/**
	 * Bottom-bar mode: turned on by connection state 0 and turned off by any other state except
	 * state 2 without a live link.
	 */
	boolean bottomBarEnabled = false;

	/**
	 * Copy of DeviceControl.offlineMode taken on each refreshDataState call.
	 */
	boolean offlineMode = false;

	AnimatorSet titleAnimator = null;

	/**
	 * Binder returned for every bind that does not set bind_local.
	 */
	private final ConsoleServiceStub sbxConsoleLinkBinder = new ConsoleServiceStub(
			this);

	/**
	 * Binder returned when the bind intent has bind_local set to true.
	 */
	private final IBinder localBinder = new ConsoleBinder(this);

	/**
	 * Number of consecutive move events the window has been held at a snap anchor; the hold ends
	 * after 20.
	 */
	private int dragStuckCount = 0;

	/**
	 * Removed from the handler and cleared at the start of each tab transition and in resetPanels.
	 */
	private Runnable pendingCallback = null;

	/**
	 * Marks the service started, loads device state through initServices, then decides about the
	 * notice. onStartCommand and onBind call this only while serviceStarted is false, so it runs
	 * once per start unless a refresh clears the flag.
	 */
	private void handleIntent(Intent intent) {
		this.serviceStarted = true;

		initServices();

		final ConsoleService controller = this;
		controller.notifyEnabled = true;

		if (intent != null) {
			// A null intent, as a sticky restart delivers, keeps notifications on, as does an
			// intent without the notify extra.
			controller.notifyEnabled = intent.getBooleanExtra("notify", true);
		}

		if (controller.notifyEnabled) {
			if (DeviceControl.isNotificationEnabled()) {
				// Quick settings take precedence: with them enabled no message 17 is posted even
				// though notifications are on.
				if (DeviceControl.isQuickSettingsEnabled()) {
					SbxLog.logInfo(LOG_TAG,
							"[initService] use quick settings. notification disabled.");
				} else {
					if (controller.uiHandler != null) {
						// Message 17 is the same one onStartCommand posts for fire_notification;
						// removing it first collapses repeated starts into one queued copy.
						controller.uiHandler.removeMessages(17);
						controller.uiHandler.sendEmptyMessage(17);
					}
				}
			}
		} else {
			if (controller.uiHandler != null) {
				// With notify false, message 19 is posted 200 ms later; onBind and onStartCommand
				// remove message 19 first, so a bind or start inside those 200 ms cancels it.
				controller.uiHandler.removeMessages(19);
				controller.uiHandler.sendEmptyMessageDelayed(19, 200L);
			}
		}
	}

	/**
	 * Crossfades the two stacked background images: type 1 shows bgImageBack, type 0 shows
	 * bgImageFront, and any other value hides both. With animate false the visibility and alpha
	 * are set directly.
	 */
	void updateBackgroundTransition(final int type, boolean animate) {
		// Animator.isStarted exists only from API 14, so older releases test isRunning instead;
		// ending the previous fades first lets their listeners finish before new fades target the
		// same images.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (bgFadeOutAnimator != null) {
				if (bgFadeOutAnimator.isStarted()) {
					bgFadeOutAnimator.end();
				}
			}
			if (bgFadeInAnimator != null) {
				if (bgFadeInAnimator.isStarted()) {
					bgFadeInAnimator.end();
				}
			}
		} else {
			if (bgFadeOutAnimator != null) {
				if (bgFadeOutAnimator.isRunning()) {
					bgFadeOutAnimator.end();
				}
			}
			if (bgFadeInAnimator != null) {
				if (bgFadeInAnimator.isRunning()) {
					bgFadeInAnimator.end();
				}
			}
		}

		final ImageView iconA = this.bgImageFront;
		final ImageView iconB = this.bgImageBack;

		// Both images must exist in the inflated layout; if either lookup failed, only the running
		// fades are ended.
		if (iconA != null && iconB != null) {
			if (type == 1) {
				if (animate) {
					// Fades start only where they change something: the outgoing image is faded
					// only while visible, the incoming one only while not yet visible.
					if (iconA.getVisibility() == View.VISIBLE) {
						bgFadeOutAnimator = (AnimatorSet) AnimatorInflater
								.loadAnimator(mContext, R.animator.background_fadeout);
						bgFadeOutAnimator.setStartDelay(0);
						bgFadeOutAnimator.setTarget(iconA);
						bgFadeOutAnimator.addListener(new IconFadeOutAnimator(this, iconA));
						bgFadeOutAnimator.start();
					}

					if (iconB.getVisibility() != View.VISIBLE) {
						bgFadeInAnimator = (AnimatorSet) AnimatorInflater
								.loadAnimator(mContext, R.animator.background_fadein);
						bgFadeInAnimator.setStartDelay(0);
						bgFadeInAnimator.setTarget(iconB);
						bgFadeInAnimator.addListener(new IconFadeInAnimator(this, iconB));
						bgFadeInAnimator.start();
					}
				} else {
					// Without animation the switch is immediate: the outgoing image is hidden at
					// alpha 0 and the incoming one shown at alpha 1.
					iconA.setVisibility(View.INVISIBLE);
					iconA.setAlpha(0f);
					iconB.setVisibility(View.VISIBLE);
					iconB.setAlpha(1f);
				}
			} else if (type == 0) {
				if (animate) {
					if (iconB.getVisibility() == View.VISIBLE) {
						bgFadeOutAnimator = (AnimatorSet) AnimatorInflater
								.loadAnimator(mContext, R.animator.background_fadeout);
						bgFadeOutAnimator.setStartDelay(0);
						bgFadeOutAnimator.setTarget(iconB);
						bgFadeOutAnimator.addListener(new IconHideAnimator(this, iconB));
						bgFadeOutAnimator.start();
					}

					if (iconA.getVisibility() != View.VISIBLE) {
						bgFadeInAnimator = (AnimatorSet) AnimatorInflater
								.loadAnimator(mContext, R.animator.background_fadein);
						bgFadeInAnimator.setStartDelay(0);
						bgFadeInAnimator.setTarget(iconA);
						bgFadeInAnimator.addListener(new GlyphFadeInAnimator(this, iconA));
						bgFadeInAnimator.start();
					}
				} else {
					iconB.setVisibility(View.INVISIBLE);
					iconB.setAlpha(0f);
					iconA.setVisibility(View.VISIBLE);
					iconA.setAlpha(1f);
				}
			} else {
				if (animate) {
					if (iconA.getVisibility() == View.VISIBLE) {
						bgFadeOutAnimator = (AnimatorSet) AnimatorInflater
								.loadAnimator(mContext, R.animator.background_fadeout);
						bgFadeOutAnimator.setStartDelay(0);
						bgFadeOutAnimator.setTarget(iconA);
						bgFadeOutAnimator.addListener(new GlyphHideAnimator(this, iconA));
						bgFadeOutAnimator.start();
					}

					if (iconB.getVisibility() == View.VISIBLE) {
						bgFadeOutAnimator = (AnimatorSet) AnimatorInflater
								.loadAnimator(mContext, R.animator.background_fadeout);
						bgFadeOutAnimator.setStartDelay(0);
						bgFadeOutAnimator.setTarget(iconB);
						bgFadeOutAnimator.addListener(new BadgeHideAnimator(this, iconB));
						bgFadeOutAnimator.start();
					}
				} else {
					iconA.setVisibility(View.INVISIBLE);
					iconA.setAlpha(0f);
					iconB.setVisibility(View.INVISIBLE);
					iconB.setAlpha(0f);
				}
			}
		}
	}

	/**
	 * Re-reads device state and decides what the window does next: it updates bottomBarEnabled,
	 * may trigger a reconnect, resets the saved selections when the connection changed, and posts
	 * handler messages that rebuild or retry the layout. It returns false only on the last branch
	 * when initLayout is false, nothing changed and equalMode is true; every other path returns
	 * true, so a call with initLayout true never returns false.
	 */
	boolean refreshDataState(boolean initLayout) {
		boolean result = true;

		boolean didNotChange = true;

		// Snapshots taken before refreshState, so the change test below compares the previous
		// values with freshly refreshed ones.
		final int lastDevice = this.lastDeviceId;
		final String lastDeviceName = this.lastDeviceName;
		final boolean lastBottomBar = this.bottomBarEnabled;

		DeviceControl.refreshState(this);

		// Only when DeviceControl.showBottomBar is set: state 0 turns the bar on, any other state
		// except state 2 without a live link turns it off. Clearing tabChangePending on either
		// switch makes the next tab request rebuild the page.
		if (DeviceControl.showBottomBar) {
			if (ConsoleState.connectionState == 0) {
				if (!this.bottomBarEnabled) {
					this.bottomBarEnabled = true;
					tabChangePending = false;
				}
			} else {
				if (ConsoleState.connectionState != 2
						|| SbxBluetoothManager.isConnectedToSbx()) {

					if (this.bottomBarEnabled) {
						this.bottomBarEnabled = false;
						tabChangePending = false;
						if (bottomBarView != null) {
							bottomBarView.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		// A reconnect is tried only from state 0 and only while the popup is visible or offline
		// mode is on; a failure is printed and the refresh goes on.
		if (DeviceControl.autoReconnect) {
			if (popupVisible || DeviceControl.offlineMode) {
				try {
					if (ConsoleState.connectionState == 0) {
						DeviceControl.reconnect(this);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		this.offlineMode = DeviceControl.offlineMode;

		// A change is any difference in connection state, in device address compared
		// case-insensitively (a null new address never counts), or in bottomBarEnabled. Example:
		// state 2 before and after, but with a different address, still counts as a change.
		if (ConsoleState.connectionState != lastDevice
				|| (ConsoleState.deviceAddress != null && !ConsoleState.deviceAddress
				.equalsIgnoreCase(lastDeviceName))
				|| this.bottomBarEnabled != lastBottomBar) {

			this.lastDeviceId = ConsoleState.connectionState;
			this.lastDeviceName = ConsoleState.deviceAddress;

			didNotChange = false;

			// On a change the saved tab returns to 0 and each page's selection returns to its
			// first card; a failure such as an empty card list is printed and the rest of the
			// refresh continues.
			try {
				AppPreferences.saveTab(this, 0);
				SpeakerCards.setSelected(this, SpeakerCards.values.get(0));
				CrystalVoiceCards.applyCrystalVoiceState(this,
						CrystalVoiceCards.cardKeyList.get(0));
				MegaphoneCards.setSelected(this, MegaphoneCards.values.get(0));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The connection is reported to analytics only while the popup is shown, a non-empty
			// model name exists and the bottom bar is off.
			if (popupVisible) {
				try {
					final String modelName = ConsoleState.deviceName;
					if (modelName != null && !modelName.isEmpty()) {
						if (!this.bottomBarEnabled) {
							AnalyticsUtils.trackBtConnection((SbxApplication) getApplication(), modelName);
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		// false while the device is still pending or the speaker is not connected
		final boolean equalMode;
		if (ConsoleState.connectionState == 99
				&& SbxBluetoothManager.getDeviceId() == SbxBluetoothManager.unsetId) {
			// Both not-ready cases record the current state and address as last seen, so the next
			// refresh does not count this same state as a change again.
			this.lastDeviceId = ConsoleState.connectionState;
			this.lastDeviceName = ConsoleState.deviceAddress;
			equalMode = false;
		} else if (ConsoleState.connectionState == 2
				&& !SbxBluetoothManager.isConnectedToSbx()) {
			this.lastDeviceId = ConsoleState.connectionState;
			this.lastDeviceName = ConsoleState.deviceAddress;
			equalMode = false;
		} else {
			equalMode = true;
		}

		// While the popup is visible the title follows the device name and falls back to the app
		// name when the name is null or empty.
		if (popupVisible) {
			String newTitle = ConsoleState.deviceName;
			if (newTitle == null || newTitle.isEmpty()) {
				this.appTitle = getResources().getString(R.string.app_name);
			} else {
				this.appTitle = newTitle;
			}
			updateAppTitle();
		}

		// State 0 without a bottom bar posts message 17 and, if the popup is shown, replaces any
		// queued 8, 9 or 10 with a single message 9.
		if (ConsoleState.connectionState == 0
				&& !this.bottomBarEnabled) {

			if (this.uiHandler != null) {
				this.uiHandler.removeMessages(17);
				this.uiHandler.sendEmptyMessage(17);
			}

			if (popupVisible && this.uiHandler != null) {
				this.uiHandler.removeMessages(8);
				this.uiHandler.removeMessages(9);
				this.uiHandler.removeMessages(10);
				this.uiHandler.sendEmptyMessage(9);
			}

		} else if (!popupVisible) {
			// With the popup hidden, the retry counters reset and message 7 is posted after 50 ms.
			this.retryCount = 0;
			this.idleTimeout = DEFAULT_IDLE_TIMEOUT;

			if (this.uiHandler != null) {
				this.uiHandler.removeMessages(7);
				this.uiHandler.sendEmptyMessageDelayed(7, 50L);
			}
		} else {
			// Nothing changed and no layout was requested: act only when the device is not ready
			// (equalMode false); a ready, unchanged device leaves the window as it is.
			if (!initLayout && didNotChange) {
				if (!equalMode) {
					// A not-ready device while the bottom bar is on and a page is built posts
					// message 8 and schedules message 7; otherwise any open panel is closed and
					// the pages reset before message 7 is scheduled.
					if (this.bottomBarEnabled && this.tabChangePending) {
						if (popupVisible && this.uiHandler != null) {
							this.uiHandler.removeMessages(8);
							this.uiHandler.removeMessages(9);
							this.uiHandler.removeMessages(10);
							this.uiHandler.sendEmptyMessage(8);
						}

						this.retryCount = 0;
						this.idleTimeout = DEFAULT_IDLE_TIMEOUT;
						if (this.uiHandler != null) {
							this.uiHandler.removeMessages(7);
							this.uiHandler.sendEmptyMessageDelayed(7, 50L);
						}
					} else {
						if (popupVisible) {
							if (panelState > 0) {
								panelState = 1;
								hideSecondaryPanel();
							}
							panelState = 0;
							resetPanels();
							tabChangePending = false;
						}

						this.retryCount = 0;
						this.idleTimeout = DEFAULT_IDLE_TIMEOUT;
						if (this.uiHandler != null) {
							this.uiHandler.removeMessages(7);
							// Delay for message 7: 50 ms in states other than 1 and 2 with no
							// bottom bar; otherwise, since equalMode is false here, 1200 ms with
							// idleTimeout at 10000 in offline mode, else 1000 ms. Example: state 2
							// with the link down and offline mode on gives 1200 ms and a 10 s
							// timeout.
							if (ConsoleState.connectionState != 2
									&& ConsoleState.connectionState != 1 && !this.bottomBarEnabled) {
								this.uiHandler.sendEmptyMessageDelayed(7, 50L);
							} else {
								if (equalMode) {
									this.uiHandler.sendEmptyMessageDelayed(7, 50L);
								} else if (this.offlineMode) {
									this.idleTimeout = OFFLINE_IDLE_TIMEOUT;
									this.uiHandler.sendEmptyMessageDelayed(7, 1200L);
								} else {
									this.uiHandler.sendEmptyMessageDelayed(7, 1000L);
								}
							}
						}
					}
				}
			} else {
				// A changed connection or an explicit layout request closes any open selection
				// panel and tears the pages down before the rebuild is scheduled.
				if (popupVisible) {
					if (panelState > 0) {
						panelState = 1;
						hideSecondaryPanel();
					}
					panelState = 0;
					resetPanels();
					tabChangePending = false;
				}

				// Only a connection change, not an initial layout, bounces the title bar in after
				// 200 ms, ending a previous bounce first.
				if (!initLayout) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						if (titleAnimator != null) {
							if (titleAnimator.isStarted()) {
								titleAnimator.end();
							}
						}
					} else {
						if (titleAnimator != null) {
							if (titleAnimator.isRunning()) {
								titleAnimator.end();
							}
						}
					}

					if (this.rootLayout != null) {
						final View titleView = this.rootLayout
								.findViewById(R.id.popup_title);

						if (titleView != null) {
							titleAnimator = (AnimatorSet) AnimatorInflater
									.loadAnimator(this,
											R.animator.drawer_slidedown_bounce);
							titleAnimator.setStartDelay(200);
							titleAnimator.setTarget(titleView);
							titleAnimator.addListener(new ToolbarRevealAnimator(
									this, titleView));
							titleAnimator.start();
						}
					}
				}

				this.retryCount = 0;
				this.idleTimeout = DEFAULT_IDLE_TIMEOUT;

				if (this.uiHandler != null) {
					this.uiHandler.removeMessages(7);
					if (ConsoleState.connectionState != 2
							&& ConsoleState.connectionState != 1 && !this.bottomBarEnabled) {
						this.uiHandler.sendEmptyMessageDelayed(7, 50L);
					} else {
						if (equalMode) {
							this.uiHandler.sendEmptyMessageDelayed(7, 50L);
						} else if (this.offlineMode) {
							this.idleTimeout = OFFLINE_IDLE_TIMEOUT;
							this.uiHandler.sendEmptyMessageDelayed(7, 1200L);
						} else {
							this.uiHandler.sendEmptyMessageDelayed(7, 1000L);
						}
					}
				}
			}

			// Example: initLayout false, the same state and address, equalMode true gives false;
			// any changed field or a not-ready device gives true.
			result = initLayout || !didNotChange || !equalMode;
		}

		return result;
	}

	/**
	 * Slides the background layer: any positive turnRight moves it toward its 20% X position, zero
	 * or less back to 0%. Callers pass panelState, so an open panel (1 or 2) gives 0.2 and the
	 * main panel gives 0.0 on the non-animated path.
	 */
	private void animateBackgroundSlide(final int turnRight, boolean animate) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (this.backgroundSlideAnimator != null) {
				if (this.backgroundSlideAnimator.isStarted()) {
					this.backgroundSlideAnimator.end();
				}
			}
		} else {
			if (this.backgroundSlideAnimator != null) {
				if (this.backgroundSlideAnimator.isRunning()) {
					this.backgroundSlideAnimator.end();
				}
			}
		}

		final BackgroundLayout scrollLayout = this.backgroundLayout;

		// Without a BackgroundLayout in the inflated layout only the running slide is ended.
		if (scrollLayout != null) {
			if (turnRight > 0) {

				if (animate) {
					backgroundSlideAnimator = (AnimatorSet) AnimatorInflater
							.loadAnimator(mContext, R.animator.background_slideleft);
					backgroundSlideAnimator.setStartDelay(0);
					backgroundSlideAnimator.setTarget(scrollLayout);
					backgroundSlideAnimator.addListener(new BackgroundShowAnimator(this, scrollLayout));
					backgroundSlideAnimator.start();
				} else {
					scrollLayout.setPercentageX(0.2f);
				}

			} else {
				if (animate) {
					backgroundSlideAnimator = (AnimatorSet) AnimatorInflater
							.loadAnimator(mContext, R.animator.background_slideright);
					backgroundSlideAnimator.setStartDelay(0);
					backgroundSlideAnimator.setTarget(scrollLayout);
					backgroundSlideAnimator.addListener(new BackgroundLayerShowAnimator(this, scrollLayout));
					backgroundSlideAnimator.start();

				} else {
					scrollLayout.setPercentageX(0.0f);
				}
			}
		}
	}

	/**
	 * Builds the pages once the window is visible and no page is built yet. It may hand off to
	 * refreshDataState and stop; an unusable connection posts message 9 or 10 and stops; a device
	 * that is not ready posts message 11. Otherwise it hides the empty and bottom-bar views,
	 * restores the saved tab and attaches a fresh pager adapter.
	 */
	void initDataSource(boolean refresh) {
		SbxLog.logDebug(LOG_TAG, "[initDataSource]");

		if (this.popupVisible && !this.tabChangePending) {

			// refreshDataState(true) never returns false, so a refresh call always ends here and
			// leaves the rebuild to the messages it posted.
			if (refresh) {
				if (refreshDataState(true)) {
					return;
				}
			} else {

				// A live link in state 2 retires the bottom bar before anything else is decided.
				if (this.bottomBarEnabled) {
					if (ConsoleState.connectionState == 2) {
						if (SbxBluetoothManager.isConnectedToSbx()) {
							this.bottomBarEnabled = false;
							this.tabChangePending = false;
							if (bottomBarView != null) {
								bottomBarView.setVisibility(View.GONE);
							}
						}
					}
				}

				// Without a bottom bar and outside offline mode, a change found by
				// refreshDataState takes over; the build continues only when it returns false.
				if (!this.bottomBarEnabled && !this.offlineMode) {
					if (refreshDataState(false)) {
						return;
					}
				}
			}

			// Connection gate, skipped while the bottom bar is on: state 2 without a live link
			// posts 9 in offline mode and 10 otherwise; state 99 with a known device id, or any
			// state other than 1 and 2, posts 9. Only state 1 or a live state 2 reaches the build.
			if (!this.bottomBarEnabled) {
				if (ConsoleState.connectionState == 2) {
					if (!SbxBluetoothManager.isConnectedToSbx()) {
						if (this.popupVisible && this.uiHandler != null) {
							this.uiHandler.removeMessages(8);
							this.uiHandler.removeMessages(9);
							this.uiHandler.removeMessages(10);
							if (this.offlineMode) {
								this.uiHandler.sendEmptyMessage(9);
								return;
							}
							this.uiHandler.sendEmptyMessage(10);
						}
						return;
					}
				} else {
					if (ConsoleState.connectionState == 99
							&& SbxBluetoothManager.getDeviceId() > 0) {
						if (this.popupVisible && this.uiHandler != null) {
							this.uiHandler.removeMessages(8);
							this.uiHandler.removeMessages(9);
							this.uiHandler.removeMessages(10);
							this.uiHandler.sendEmptyMessage(9);
						}
						return;
					}
					if (ConsoleState.connectionState != 1 && !this.bottomBarEnabled) {
						if (this.popupVisible && this.uiHandler != null) {
							this.uiHandler.removeMessages(8);
							this.uiHandler.removeMessages(9);
							this.uiHandler.removeMessages(10);
							this.uiHandler.sendEmptyMessage(9);
						}
						return;
					}
				}
			}

			if (!DeviceControl.isReady(this)) {
				if (this.popupVisible && this.uiHandler != null) {
					this.uiHandler.removeMessages(11);
					this.uiHandler.sendEmptyMessage(11);
				}
			} else {

				if (bottomBarView != null) {
					bottomBarView.setVisibility(View.GONE);
				}
				if (emptyText != null) {
					emptyText.setText("");
				}

				if (emptyView != null) {
					emptyView.setVisibility(View.GONE);
					emptyView.bringToFront();
				}
				if (mainPanelView != null) {
					mainPanelView.setVisibility(View.VISIBLE);
					mainPanelView.bringToFront();
				}

				int saved = AppPreferences.getTab(this);

				// A saved tab outside 0..2, such as -1 or 3, falls back to 0.
				if (saved < 0 || saved >= 3) {
					saved = 0;
				}

				this.currentTab = saved;

				this.panelState = 0;

				// Cleared together with panelState 0, since no selection panel is open after a
				// rebuild.
				PresetCatalog.proStudioShown = false;

				// A new adapter is set on each build, and an off-screen limit of 3 keeps all three
				// pages attached while swiping between them.
				if (this.viewPager != null) {
					this.initialPage = 2;

					this.pagerAdapter = new ConsoleViewPagerAdapter(this);

					this.viewPager.setAdapter(this.pagerAdapter);

					this.viewPager.setOffscreenPageLimit(3);

					// The tab strip is wired after the adapter is set so it reads the new page
					// set; a failure here is printed and leaves the pager without tab wiring.
					try {
						this.tabStrip = (PagerSlidingTabStrip) this.rootLayout.findViewById(R.id.tab);
						if (this.tabStrip != null) {
							this.pageChangeListener = new PageChangeTracker(this);
							this.tabStrip.setOnPageChangeListener(this.pageChangeListener);
							this.tabStrip.setViewPager(this.viewPager);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Going through selectTabIfChanged shows the saved tab only when it is not already
				// the built one.
				selectTabIfChanged(saved);
			}
		}
	}

	/**
	 * Makes page 0 the visible page. With animate false it is a full switch: the tab is saved,
	 * messages 12 and 14 are posted and a new MainSpeakerFragment is hosted in mainLayout1. With
	 * animate true, as hideSecondaryPanel calls it, the existing fragment stays and only the
	 * slides run. In both modes the layouts of pages 1 and 2 are emptied and hidden.
	 */
	void showTabZero(boolean animate) {
		// A non-animated request for the page that is already built is skipped; an animated call
		// always proceeds, because it closes a selection panel.
		if (this.currentTab != 0 || !this.tabChangePending
				|| animate) {
		} else {
			return;
		}

		// The queued callback is dropped before the layout it could act on is replaced.
		if (this.uiHandler != null) {
			if (this.pendingCallback != null) {
				this.uiHandler.removeCallbacks(this.pendingCallback);
				this.pendingCallback = null;
			}
		}

		final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Finishing both slide animators first lets their listeners settle the old views before
		// new animators are stored in the same fields.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (this.slideOutAnimator != null) {
				if (this.slideOutAnimator.isStarted()) {
					this.slideOutAnimator.end();
				}
			}

			if (this.slideInAnimator != null) {
				if (this.slideInAnimator.isStarted()) {
					this.slideInAnimator.end();
				}
			}
		} else {

			if (this.slideOutAnimator != null) {
				if (this.slideOutAnimator.isRunning()) {
					this.slideOutAnimator.end();
				}
			}

			if (this.slideInAnimator != null) {
				if (this.slideInAnimator.isRunning()) {
					this.slideInAnimator.end();
				}
			}
		}

		if (!animate) {
			this.previousTab = this.currentTab;
			this.currentTab = 0;

			AppPreferences.saveTab(this, this.currentTab);

			if (this.uiHandler != null) {
				this.uiHandler.removeMessages(12);
				this.uiHandler.sendEmptyMessageDelayed(12, 10L);
			}

			if (this.uiHandler != null) {
				this.uiHandler.removeMessages(14);
				this.uiHandler.sendEmptyMessage(14);
			}

			// DeviceManager's animating flag mirrors bottomBarEnabled; while it is set the update
			// goes to DeviceControl instead of updating the bottom bar here.
			DeviceManager.setAnimating(this.bottomBarEnabled);

			if (DeviceManager.isAnimating()) {
				DeviceControl.requestUpdate();
			} else {
				updateBottomBar();
			}
		}

		// panelState is reset before the slide views are chosen, so the tests below always pick
		// the main panel to slide in and the selection view to slide out.
		this.pendingTab = 0;

		this.panelState = 0;

		View slideInView = null;
		View slideOutView = null;
		final FragmentLayout layoutA = this.mainLayout1;
		final FragmentLayout selectA = this.selectionLayout1;
		final FragmentLayout[] fragments = new FragmentLayout[] {
				this.mainLayout2, this.mainLayout3 };
		final FragmentLayout[] selections = new FragmentLayout[] {
				this.selectionLayout2, this.selectionLayout3 };
		final View selectV = this.rootLayout.findViewById(R.id.selectionview1);
		final View[] selectVs = new View[] {
				this.rootLayout.findViewById(R.id.selectionview2),
				this.rootLayout.findViewById(R.id.selectionview3) };

		if (panelState >= 1) {
			slideInView = selectV;
		} else {
			slideInView = this.mainFragmentLayout;
		}
		if (panelState >= 1) {
			slideOutView = this.mainFragmentLayout;
		} else {
			slideOutView = selectV;
		}

		refreshTitleAndTabs();

		final FragmentLayout focusLayout = (FragmentLayout) this.rootLayout
				.findViewById(R.id.popup_main1_with_tab_bar);
		if (focusLayout != null) {
			focusLayout.setTouchEnabled(true);
		}

		// With panelState 0 this always moves the background back to its 0% position.
		if (!animate) {
			animateBackgroundSlide(this.panelState, false);
		} else {
			animateBackgroundSlide(this.panelState, true);
		}

		// The fragment is driven by hand: onCreate, onCreateView into layoutA, then the old
		// children are torn down, the new view added, and onActivityCreated, onStart and onResume
		// called in the platform's order. The view tag holds the fragment so later teardown can
		// find it.
		if (!animate) {
			final MainSpeakerFragment fragment = new MainSpeakerFragment();

			this.currentFragment = fragment;

			fragment.setHostMode(false, this);
			fragment.setListener(this);
			fragment.onCreate(null);

			final View myView = fragment.onCreateView(mInflater, layoutA, null);
			myView.setTag(fragment);

			// Each old child's fragment is paused, stopped and destroyed and its tag cleared
			// before removeAllViews detaches it.
			for (int i = 0; i < layoutA.getChildCount(); i++) {
				final View child = layoutA.getChildAt(i);
				if (child != null) {
					Fragment oldFragment = (Fragment) child.getTag();
					if (oldFragment != null) {
						oldFragment.onPause();
						oldFragment.onStop();
						oldFragment.onDestroy();
					}
					child.setTag(null);
				}
			}

			layoutA.removeAllViews();
			layoutA.addView(myView);
			fragment.onActivityCreated(null);
			fragment.onStart();
			fragment.onResume();
			// The main panel is hidden here and shown again below, after the other views have been
			// reset.
			slideInView.setVisibility(View.INVISIBLE);
		}

		if (selectV != null) {
			selectV.setVisibility(View.INVISIBLE);
		}

		for (int i = 0; i < selectVs.length; i++) {
			if (selectVs[i] != null) {
				selectVs[i].setVisibility(View.INVISIBLE);
			}
		}

		// After this loop and the next one, only page 0's layouts can still hold fragments.
		for (int i = 0; i < fragments.length; i++) {
			if (fragments[i] != null) {
				fragments[i].setVisibility(View.INVISIBLE);
				for (int j = 0; j < fragments[i].getChildCount(); j++) {
					final View child = fragments[i].getChildAt(j);
					if (child != null) {
						Fragment oldFragment = (Fragment) child.getTag();
						if (oldFragment != null) {
							oldFragment.onPause();
							oldFragment.onStop();
							oldFragment.onDestroy();
						}
						child.setTag(null);
					}
				}
				fragments[i].removeAllViews();
			}
		}

		for (int i = 0; i < selections.length; i++) {
			if (selections[i] != null) {
				selections[i].setVisibility(View.INVISIBLE);
				for (int j = 0; j < selections[i].getChildCount(); j++) {
					final View child = selections[i].getChildAt(j);
					if (child != null) {
						Fragment oldFragment = (Fragment) child.getTag();
						if (oldFragment != null) {
							oldFragment.onPause();
							oldFragment.onStop();
							oldFragment.onDestroy();
						}
						child.setTag(null);
					}
				}
				selections[i].removeAllViews();
			}
		}

		if (layoutA != null) {
			layoutA.setVisibility(View.VISIBLE);
		}
		if (selectA != null) {
			selectA.setVisibility(View.VISIBLE);
		}

		// Non-animated: the outgoing view is hidden with its translation cleared and the animator
		// field set to null, leaving nothing to end on the next transition.
		if (slideOutView != null) {
			if (!animate) {
				slideOutView.setVisibility(View.INVISIBLE);
				slideOutView.setTranslationX(0);
				this.slideOutAnimator = null;
			} else {
				this.slideOutAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext, R.animator.layout_slideright_out);
				this.slideOutAnimator.setStartDelay(0);
				this.slideOutAnimator.setTarget(slideOutView);
				this.slideOutAnimator.addListener(new PanelHideAnimator(this, slideOutView));
				this.slideOutAnimator.start();
			}
		}

		if (slideInView != null) {
			if (!animate) {
				slideInView.setTranslationX(0);
				slideInView.setVisibility(View.VISIBLE);
				this.slideInAnimator = null;
			} else {
				this.slideInAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext, R.animator.layout_slideright_in);
				this.slideInAnimator.setStartDelay(0);
				this.slideInAnimator.setTarget(slideInView);
				this.slideInAnimator.addListener(new PanelShowAnimator(this, slideInView));
				this.slideInAnimator.start();
			}
		}

		// In docked mode the app icon ignores taps; in popup mode it keeps the click listener set
		// in createAndAttachView.
		if (this.appIconView != null) {
			if (this.dockedMode) {
				this.appIconView.setClickable(false);
			} else {
				this.appIconView.setClickable(true);
			}
		}

		// The back-arrow drawable set when a selection panel opened is replaced with a transparent
		// one now that no panel is open.
		if (this.appIconBack != null) {
			this.appIconBack.setImageResource(R.drawable.transparent);
		}

		// refreshBluetoothLayout calls hideSecondaryPanel only while panelState > 0, and
		// panelState is 0 here, so that call does not reenter the transition.
		refreshBluetoothLayout();

		// Marks page 0 as built, which makes the guard at the top skip the next identical
		// non-animated request.
		this.tabChangePending = true;
		this.firstLayout = false;
	}

	/**
	 * The same transition as showTabZero for page 1: mainLayout2 and selectionLayout2 host a
	 * MainCrystalVoiceFragment, and the layouts of pages 0 and 2 are emptied and hidden.
	 */
	void showTabOne(boolean animate) {
		if (this.currentTab != 1 || !this.tabChangePending
				|| animate) {
		} else {
			return;
		}

		if (this.uiHandler != null) {
			if (this.pendingCallback != null) {
				this.uiHandler.removeCallbacks(this.pendingCallback);
				this.pendingCallback = null;
			}
		}

		final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			if (this.slideOutAnimator != null) {
				if (this.slideOutAnimator.isStarted()) {
					this.slideOutAnimator.end();
				}
			}

			if (this.slideInAnimator != null) {
				if (this.slideInAnimator.isStarted()) {
					this.slideInAnimator.end();
				}
			}
		} else {

			if (this.slideOutAnimator != null) {
				if (this.slideOutAnimator.isRunning()) {
					this.slideOutAnimator.end();
				}
			}

			if (this.slideInAnimator != null) {
				if (this.slideInAnimator.isRunning()) {
					this.slideInAnimator.end();
				}
			}
		}

		if (!animate) {
			this.previousTab = this.currentTab;
			this.currentTab = 1;

			AppPreferences.saveTab(this, this.currentTab);

			if (this.uiHandler != null) {
				this.uiHandler.removeMessages(12);
				this.uiHandler.sendEmptyMessageDelayed(12, 10L);
			}

			if (this.uiHandler != null) {
				this.uiHandler.removeMessages(14);
				this.uiHandler.sendEmptyMessage(14);
			}

			DeviceManager.setAnimating(this.bottomBarEnabled);

			if (DeviceManager.isAnimating()) {
				DeviceControl.requestUpdate();
			} else {
				updateBottomBar();
			}
		}

		this.pendingTab = 1;

		this.panelState = 0;

		View slideInView = null;
		View slideOutView = null;
		final FragmentLayout layoutA = this.mainLayout2;
		final FragmentLayout selectA = this.selectionLayout2;
		final FragmentLayout[] fragments = new FragmentLayout[] {
				this.mainLayout1, this.mainLayout3 };
		final FragmentLayout[] selections = new FragmentLayout[] {
				this.selectionLayout1, this.selectionLayout3 };
		// selectionview2 belongs to this page and is handled on its own; the other two selection
		// views go into selectVs and are hidden.
		final View selectV = this.rootLayout.findViewById(R.id.selectionview1);
		final View selectV_1 = this.rootLayout.findViewById(R.id.selectionview2);
		final View[] selectVs = new View[] {
				selectV, this.rootLayout.findViewById(R.id.selectionview3) };

		if (panelState >= 1) {
			slideInView = selectV_1;
		} else {
			slideInView = this.mainFragmentLayout;
		}
		if (panelState >= 1) {
			slideOutView = this.mainFragmentLayout;
		} else {
			slideOutView = selectV_1;
		}

		refreshTitleAndTabs();

		final FragmentLayout focusLayout = (FragmentLayout) this.rootLayout
				.findViewById(R.id.popup_main1_with_tab_bar);
		if (focusLayout != null) {
			focusLayout.setTouchEnabled(true);
		}

		if (!animate) {
			animateBackgroundSlide(this.panelState, false);
		} else {
			animateBackgroundSlide(this.panelState, true);
		}

		if (!animate) {
			final MainCrystalVoiceFragment fragment = new MainCrystalVoiceFragment();

			this.currentFragment = fragment;

			fragment.setHostMode(false, this);
			fragment.setListener(this);
			fragment.onCreate(null);

			final View myView = fragment.onCreateView(mInflater, layoutA, null);
			myView.setTag(fragment);

			for (int i = 0; i < layoutA.getChildCount(); i++) {
				final View child = layoutA.getChildAt(i);
				if (child != null) {
					Fragment oldFragment = (Fragment) child.getTag();
					if (oldFragment != null) {
						oldFragment.onPause();
						oldFragment.onStop();
						oldFragment.onDestroy();
					}
					child.setTag(null);
				}
			}

			layoutA.removeAllViews();
			layoutA.addView(myView);
			fragment.onActivityCreated(null);
			fragment.onStart();
			fragment.onResume();
			slideInView.setVisibility(View.INVISIBLE);
		}

		if (selectV_1 != null) {
			selectV_1.setVisibility(View.INVISIBLE);
		}

		for (int i = 0; i < selectVs.length; i++) {
			if (selectVs[i] != null) {
				selectVs[i].setVisibility(View.INVISIBLE);
			}
		}

		for (int i = 0; i < fragments.length; i++) {
			if (fragments[i] != null) {
				fragments[i].setVisibility(View.INVISIBLE);
				for (int j = 0; j < fragments[i].getChildCount(); j++) {
					final View child = fragments[i].getChildAt(j);
					if (child != null) {
						Fragment oldFragment = (Fragment) child.getTag();
						if (oldFragment != null) {
							oldFragment.onPause();
							oldFragment.onStop();
							oldFragment.onDestroy();
						}
						child.setTag(null);
					}
				}
				fragments[i].removeAllViews();
			}
		}

		for (int i = 0; i < selections.length; i++) {
			if (selections[i] != null) {
				selections[i].setVisibility(View.INVISIBLE);
				for (int j = 0; j < selections[i].getChildCount(); j++) {
					final View child = selections[i].getChildAt(j);
					if (child != null) {
						Fragment oldFragment = (Fragment) child.getTag();
						if (oldFragment != null) {
							oldFragment.onPause();
							oldFragment.onStop();
							oldFragment.onDestroy();
						}
						child.setTag(null);
					}
				}
				selections[i].removeAllViews();
			}
		}

		if (layoutA != null) {
			layoutA.setVisibility(View.VISIBLE);
		}
		if (selectA != null) {
			selectA.setVisibility(View.VISIBLE);
		}

		if (slideOutView != null) {
			if (!animate) {
				slideOutView.setVisibility(View.INVISIBLE);
				slideOutView.setTranslationX(0);
				this.slideOutAnimator = null;
			} else {
				this.slideOutAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext,
								R.animator.layout_slideright_out);
				this.slideOutAnimator.setStartDelay(0);
				this.slideOutAnimator.setTarget(slideOutView);
				this.slideOutAnimator.addListener(new PanelHideAnimator(this,
						slideOutView));
				this.slideOutAnimator.start();
			}
		}

		if (slideInView != null) {
			if (!animate) {
				slideInView.setTranslationX(0);
				slideInView.setVisibility(View.VISIBLE);
				this.slideInAnimator = null;
			} else {
				this.slideInAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext,
								R.animator.layout_slideright_in);
				this.slideInAnimator.setStartDelay(0);
				this.slideInAnimator.setTarget(slideInView);
				this.slideInAnimator.addListener(new PanelShowAnimator(this,
						slideInView));
				this.slideInAnimator.start();
			}
		}

		if (this.appIconView != null) {
			if (this.dockedMode) {
				this.appIconView.setClickable(false);
			} else {
				this.appIconView.setClickable(true);
			}
		}

		if (this.appIconBack != null) {
			this.appIconBack.setImageResource(R.drawable.transparent);
		}

		refreshBluetoothLayout();

		this.tabChangePending = true;
		this.firstLayout = false;
	}

	/**
	 * The same transition as showTabZero for page 2: mainLayout3 and selectionLayout3 host a
	 * MainMegaphoneFragment, and the layouts of pages 0 and 1 are emptied and hidden.
	 */
	void showTabTwo(boolean animate) {
		if (currentTab != 2 || !tabChangePending
				|| animate) {
		} else {
			return;
		}

		if (this.uiHandler != null) {
			if (this.pendingCallback != null) {
				this.uiHandler.removeCallbacks(this.pendingCallback);
				this.pendingCallback = null;
			}
		}

		final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (this.slideOutAnimator != null) {
				if (this.slideOutAnimator.isStarted()) {
					this.slideOutAnimator.end();
				}
			}

			if (this.slideInAnimator != null) {
				if (this.slideInAnimator.isStarted()) {
					this.slideInAnimator.end();
				}
			}
		} else {

			if (this.slideOutAnimator != null) {
				if (this.slideOutAnimator.isRunning()) {
					this.slideOutAnimator.end();
				}
			}

			if (this.slideInAnimator != null) {
				if (this.slideInAnimator.isRunning()) {
					this.slideInAnimator.end();
				}
			}
		}

		if (!animate) {
			this.previousTab = this.currentTab;
			this.currentTab = 2;

			AppPreferences.saveTab(this, this.currentTab);

			if (this.uiHandler != null) {
				this.uiHandler.removeMessages(12);
				this.uiHandler.sendEmptyMessageDelayed(12, 10L);
			}

			if (this.uiHandler != null) {
				this.uiHandler.removeMessages(14);
				this.uiHandler.sendEmptyMessage(14);
			}

			DeviceManager.setAnimating(this.bottomBarEnabled);

			if (DeviceManager.isAnimating()) {
				DeviceControl.requestUpdate();
			} else {
				updateBottomBar();
			}
		}

		this.pendingTab = 2;

		this.panelState = 0;

		View slideInView = null;
		View slideOutView = null;
		final FragmentLayout layoutA = this.mainLayout3;
		final FragmentLayout selectA = this.selectionLayout3;
		final FragmentLayout[] fragments = new FragmentLayout[] {
				this.mainLayout1, this.mainLayout2 };
		final FragmentLayout[] selections = new FragmentLayout[] {
				this.selectionLayout1, this.selectionLayout2 };
		// selectionview3 belongs to this page; selectionview1 and selectionview2 go into selectVs
		// and are hidden.
		final View selectV = this.rootLayout.findViewById(R.id.selectionview1);
		final View selectV_1 = this.rootLayout.findViewById(R.id.selectionview2);
		final View selectV_2 = this.rootLayout.findViewById(R.id.selectionview3);
		final View[] selectVs = new View[] { selectV, selectV_1 };

		if (panelState >= 1) {
			slideInView = selectV_2;
		} else {
			slideInView = this.mainFragmentLayout;
		}
		if (panelState >= 1) {
			slideOutView = this.mainFragmentLayout;
		} else {
			slideOutView = selectV_2;
		}

		refreshTitleAndTabs();

		final FragmentLayout focusLayout = (FragmentLayout) this.rootLayout
				.findViewById(R.id.popup_main1_with_tab_bar);
		if (focusLayout != null) {
			focusLayout.setTouchEnabled(true);
		}

		if (!animate) {
			this.animateBackgroundSlide(this.panelState, false);
		} else {
			this.animateBackgroundSlide(this.panelState, true);
		}

		if (!animate) {
			final MainMegaphoneFragment fragment = new MainMegaphoneFragment();

			this.currentFragment = fragment;

			fragment.setHostMode(false, this);
			fragment.setListener(this);
			fragment.onCreate(null);

			final View myView = fragment.onCreateView(mInflater, layoutA, null);
			myView.setTag(fragment);

			for (int i = 0; i < layoutA.getChildCount(); i++) {
				final View child = layoutA.getChildAt(i);
				if (child != null) {
					Fragment oldFragment = (Fragment) child.getTag();
					if (oldFragment != null) {
						oldFragment.onPause();
						oldFragment.onStop();
						oldFragment.onDestroy();
					}
					child.setTag(null);
				}
			}

			layoutA.removeAllViews();
			layoutA.addView(myView);
			fragment.onActivityCreated(null);
			fragment.onStart();
			fragment.onResume();
			slideInView.setVisibility(View.INVISIBLE);
		}

		if (selectV_2 != null) {
			selectV_2.setVisibility(View.INVISIBLE);
		}

		for (int i = 0; i < selectVs.length; i++) {
			if (selectVs[i] != null) {
				selectVs[i].setVisibility(View.INVISIBLE);
			}
		}

		for (int i = 0; i < fragments.length; i++) {
			if (fragments[i] != null) {
				fragments[i].setVisibility(View.INVISIBLE);
				for (int j = 0; j < fragments[i].getChildCount(); j++) {
					final View child = fragments[i].getChildAt(j);
					if (child != null) {
						Fragment oldFragment = (Fragment) child.getTag();
						if (oldFragment != null) {
							oldFragment.onPause();
							oldFragment.onStop();
							oldFragment.onDestroy();
						}
						child.setTag(null);
					}
				}
				fragments[i].removeAllViews();
			}
		}

		for (int i = 0; i < selections.length; i++) {
			if (selections[i] != null) {
				selections[i].setVisibility(View.INVISIBLE);
				for (int j = 0; j < selections[i].getChildCount(); j++) {
					final View child = selections[i].getChildAt(j);
					if (child != null) {
						Fragment oldFragment = (Fragment) child.getTag();
						if (oldFragment != null) {
							oldFragment.onPause();
							oldFragment.onStop();
							oldFragment.onDestroy();
						}
						child.setTag(null);
					}
				}
				selections[i].removeAllViews();
			}
		}

		if (layoutA != null) {
			layoutA.setVisibility(View.VISIBLE);
		}
		if (selectA != null) {
			selectA.setVisibility(View.VISIBLE);
		}

		if (slideOutView != null) {
			if (!animate) {
				slideOutView.setVisibility(View.INVISIBLE);
				slideOutView.setTranslationX(0);
				this.slideOutAnimator = null;
			} else {
				this.slideOutAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext,
								R.animator.layout_slideright_out);
				this.slideOutAnimator.setStartDelay(0);
				this.slideOutAnimator.setTarget(slideOutView);
				this.slideOutAnimator.addListener(new PanelHideAnimator(this,
						slideOutView));
				this.slideOutAnimator.start();
			}
		}

		if (slideInView != null) {
			if (!animate) {
				slideInView.setTranslationX(0);
				slideInView.setVisibility(View.VISIBLE);
				this.slideInAnimator = null;
			} else {
				this.slideInAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext,
								R.animator.layout_slideright_in);
				this.slideInAnimator.setStartDelay(0);
				this.slideInAnimator.setTarget(slideInView);
				this.slideInAnimator.addListener(new PanelShowAnimator(this,
						slideInView));
				this.slideInAnimator.start();
			}
		}

		if (this.appIconView != null) {
			if (this.dockedMode) {
				this.appIconView.setClickable(false);
			} else {
				this.appIconView.setClickable(true);
			}
		}

		if (this.appIconBack != null) {
			this.appIconBack.setImageResource(R.drawable.transparent);
		}

		refreshBluetoothLayout();

		this.tabChangePending = true;
		this.firstLayout = false;
	}

	/**
	 * Single-layout variant used when there is no ViewPager: the page content goes into
	 * mainLayout1 and slides against selectionLayout1. Unlike showTabZero it posts no messages,
	 * leaves the bottom bar, background and other layouts alone, and does not reset view
	 * translations.
	 */
	void showSingleTabZero(boolean animate) {
		if (currentTab != 0 || !tabChangePending
				|| animate) {
		} else {
			return;
		}

		final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (this.slideOutAnimator != null) {
				if (this.slideOutAnimator.isStarted()) {
					this.slideOutAnimator.end();
				}
			}

			if (this.slideInAnimator != null) {
				if (this.slideInAnimator.isStarted()) {
					this.slideInAnimator.end();
				}
			}
		} else {

			if (this.slideOutAnimator != null) {
				if (this.slideOutAnimator.isRunning()) {
					this.slideOutAnimator.end();
				}
			}

			if (this.slideInAnimator != null) {
				if (this.slideInAnimator.isRunning()) {
					this.slideInAnimator.end();
				}
			}
		}

		if (!animate) {
			this.previousTab = this.currentTab;
			this.currentTab = 0;

			AppPreferences.saveTab(this, this.currentTab);
		}

		this.pendingTab = 0;

		this.panelState = 0;

		View slideInView = null;
		View slideOutView = null;
		final FragmentLayout layoutA;
		// panelState was just set to 0, so these choices always resolve to mainLayout1 as host,
		// the main panel as the incoming view and selectionLayout1 as the outgoing one.
		if (panelState >= 1) {
			layoutA = this.selectionLayout1;
		} else {
			layoutA = this.mainLayout1;
		}
		final FragmentLayout selectA;
		if (panelState >= 1) {
			selectA = this.mainLayout1;
		} else {
			selectA = this.selectionLayout1;
		}
		if (panelState >= 1) {
			slideInView = this.selectionLayout1;
		} else {
			slideInView = this.mainFragmentLayout;
		}
		if (panelState >= 1) {
			slideOutView = this.mainFragmentLayout;
		} else {
			slideOutView = this.selectionLayout1;
		}

		refreshTitleAndTabs();

		if (!animate) {
			final MainSpeakerFragment fragment = new MainSpeakerFragment();

			this.currentFragment = fragment;

			fragment.setHostMode(false, this);
			fragment.setListener(this);
			fragment.onCreate(null);

			final View myView = fragment.onCreateView(mInflater, layoutA, null);
			myView.setTag(fragment);

			for (int i = 0; i < layoutA.getChildCount(); i++) {
				final View child = layoutA.getChildAt(i);
				if (child != null) {
					Fragment oldFragment = (Fragment) child.getTag();
					if (oldFragment != null) {
						oldFragment.onPause();
						oldFragment.onStop();
						oldFragment.onDestroy();
					}
					child.setTag(null);
				}
			}

			layoutA.removeAllViews();
			layoutA.addView(myView);
			fragment.onActivityCreated(null);
			fragment.onStart();
			fragment.onResume();
			slideInView.setVisibility(View.INVISIBLE);
		}

		if (slideOutView != null) {
			if (!animate) {
				slideOutView.setVisibility(View.INVISIBLE);
				this.slideOutAnimator = null;
			} else {
				this.slideOutAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext,
								R.animator.layout_slideright_out);
				this.slideOutAnimator.setStartDelay(0);
				this.slideOutAnimator.setTarget(slideOutView);
				this.slideOutAnimator.addListener(new PanelHideAnimator(this,
						slideOutView));
				this.slideOutAnimator.start();
			}
		}

		if (slideInView != null) {
			if (!animate) {
				slideInView.setVisibility(View.VISIBLE);
				this.slideInAnimator = null;
			} else {
				this.slideInAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext,
								R.animator.layout_slideright_in);
				this.slideInAnimator.setStartDelay(0);
				this.slideInAnimator.setTarget(slideInView);
				this.slideInAnimator.addListener(new PanelShowAnimator(this,
						slideInView));
				this.slideInAnimator.start();
			}
		}

		if (this.appIconView != null) {
			if (this.dockedMode) {
				this.appIconView.setClickable(false);
			} else {
				this.appIconView.setClickable(true);
			}
		}

		if (this.appIconBack != null) {
			this.appIconBack.setImageResource(R.drawable.transparent);
		}

		refreshBluetoothLayout();

		this.tabChangePending = true;
		this.firstLayout = false;
	}

	/**
	 * Single-layout variant for page 1; it uses mainLayout1 and selectionLayout1 as host and
	 * outgoing view and hands them a MainCrystalVoiceFragment.
	 */
	void showSingleTabOne(boolean animate) {
		if (currentTab != 1 || !tabChangePending || animate) {
		} else {
			return;
		}

		final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (this.slideOutAnimator != null) {
				if (this.slideOutAnimator.isStarted()) {
					this.slideOutAnimator.end();
				}
			}

			if (this.slideInAnimator != null) {
				if (this.slideInAnimator.isStarted()) {
					this.slideInAnimator.end();
				}
			}
		} else {

			if (this.slideOutAnimator != null) {
				if (this.slideOutAnimator.isRunning()) {
					this.slideOutAnimator.end();
				}
			}

			if (this.slideInAnimator != null) {
				if (this.slideInAnimator.isRunning()) {
					this.slideInAnimator.end();
				}
			}
		}

		if (!animate) {
			this.previousTab = this.currentTab;
			this.currentTab = 1;

			AppPreferences.saveTab(this, this.currentTab);
		}

		this.pendingTab = 1;

		this.panelState = 0;

		View slideInView = null;
		View slideOutView = null;
		final FragmentLayout layoutA;
		if (panelState >= 1) {
			layoutA = this.selectionLayout1;
		} else {
			layoutA = this.mainLayout1;
		}
		final FragmentLayout selectA;
		if (panelState >= 1) {
			selectA = this.mainLayout1;
		} else {
			selectA = this.selectionLayout1;
		}
		if (panelState >= 1) {
			slideInView = this.selectionLayout1;
		} else {
			slideInView = this.mainFragmentLayout;
		}
		if (panelState >= 1) {
			slideOutView = this.mainFragmentLayout;
		} else {
			slideOutView = this.selectionLayout1;
		}

		refreshTitleAndTabs();

		if (!animate) {
			final MainCrystalVoiceFragment fragment = new MainCrystalVoiceFragment();

			this.currentFragment = fragment;

			fragment.setHostMode(false, this);
			fragment.setListener(this);
			fragment.onCreate(null);

			final View myView = fragment.onCreateView(mInflater, layoutA, null);
			myView.setTag(fragment);

			for (int i = 0; i < layoutA.getChildCount(); i++) {
				final View child = layoutA.getChildAt(i);
				if (child != null) {
					Fragment oldFragment = (Fragment) child.getTag();
					if (oldFragment != null) {
						oldFragment.onPause();
						oldFragment.onStop();
						oldFragment.onDestroy();
					}
					child.setTag(null);
				}
			}

			layoutA.removeAllViews();
			layoutA.addView(myView);
			fragment.onActivityCreated(null);
			fragment.onStart();
			fragment.onResume();
			slideInView.setVisibility(View.INVISIBLE);
		}

		if (slideOutView != null) {
			if (!animate) {
				slideOutView.setVisibility(View.INVISIBLE);
				this.slideOutAnimator = null;
			} else {
				this.slideOutAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext,
								R.animator.layout_slideright_out);
				this.slideOutAnimator.setStartDelay(0);
				this.slideOutAnimator.setTarget(slideOutView);
				this.slideOutAnimator.addListener(new PanelHideAnimator(this,
						slideOutView));
				this.slideOutAnimator.start();
			}
		}

		if (slideInView != null) {
			if (!animate) {
				slideInView.setVisibility(View.VISIBLE);
				this.slideInAnimator = null;
			} else {
				this.slideInAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext,
								R.animator.layout_slideright_in);
				this.slideInAnimator.setStartDelay(0);
				this.slideInAnimator.setTarget(slideInView);
				this.slideInAnimator.addListener(new PanelShowAnimator(this,
						slideInView));
				this.slideInAnimator.start();
			}
		}

		if (this.appIconView != null) {
			if (this.dockedMode) {
				this.appIconView.setClickable(false);
			} else {
				this.appIconView.setClickable(true);
			}
		}

		if (this.appIconBack != null) {
			this.appIconBack.setImageResource(R.drawable.transparent);
		}

		refreshBluetoothLayout();

		this.tabChangePending = true;
		this.firstLayout = false;
	}

	void showEmptyPanel(boolean animate) {
	}

	/**
	 * Initialises the Bluetooth manager, device control and card lists in that order, then
	 * refreshes state; with refreshDevice set the refresh is deferred to message 6 after 3 s
	 * instead of calling refreshDataState now.
	 */
	private void initServices() {
		SbxBluetoothManager.init(this);

		DeviceControl.init(this);

		DeviceManager.loadAllCards(this);

		if (this.refreshDevice) {
			if (this.uiHandler != null) {
				this.uiHandler.removeMessages(6);
				this.uiHandler.sendEmptyMessageDelayed(6, 3000L);
			}

		} else {
			refreshDataState(false);
		}
	}

	/**
	 * Chooses among four notice states: connected (state 2, not offline) shows a battery-icon
	 * foreground notice plus an optional update notice; state 99 with a known device id removes
	 * the foreground notice; otherwise a headset-icon notice is shown when notifications are
	 * enabled, and everything is removed when they are not.
	 */
	final void updateForegroundNotification() {
		final NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		PendingIntent pendingIntent;
		// Tapping the notice opens the popup through this service when notifications are on and
		// quick settings are off, and opens the console activity otherwise.
		if (DeviceControl.isNotificationEnabled() && !DeviceControl.isQuickSettingsEnabled()) {
			final Intent popupIntent = new Intent(this, ConsoleService.class);
			popupIntent.setAction("com.fennolor.apps.sbxconsole.action.POPUP");
			pendingIntent = PendingIntent.getService(this, 0, popupIntent, 0);
		} else {
			final Intent mainIntent = new Intent(this, ConsoleActivity.class);
			mainIntent.putExtra("no_splash", true);
			mainIntent.putExtra("first_start", true);
			mainIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mainIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
			mainIntent
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
		}

		this.getResources().getString(R.string.touch_to_change_effects);

		if (ConsoleState.connectionState == 2 && !DeviceControl.offlineMode) {
			int batteryLevel = ConsoleState.batteryLevel;
			int updateCount = ConsoleState.firmwareUpdateState;

			final String contentTicker = ConsoleState.deviceName;

			final String contentTitle = ConsoleState.deviceName;

			// The content line is the current preset title, replaced by the sound_off string when
			// the device has a speaker switch and the effect is off.
			int index = PresetCatalog.findPresetIndex(this, 0);
			String preset = PresetCatalog.titleList.get(index);

			String contentText;
			if (DeviceControl.hasSpeakerSwitch() && !ConsoleState.sbxEnabled) {
				contentText = this.getResources().getString(R.string.sound_off);
			} else {
				contentText = preset;
			}

			int iconId;
			// Battery bands by strict greater-than: 71 and up high, 41 to 70 medium, 11 to 40 low,
			// 2 to 10 critical, 1 or less empty. Example: 70 gives medium and 10 gives critical.
			if (batteryLevel > 70) {
				iconId = R.drawable.stat_sys_zii_sbxc_battery_high;
			} else if (batteryLevel > 40) {
				iconId = R.drawable.stat_sys_zii_sbxc_battery_medium;
			} else if (batteryLevel > 10) {
				iconId = R.drawable.stat_sys_zii_sbxc_battery_low;
			} else if (batteryLevel > 1) {
				iconId = R.drawable.stat_sys_zii_sbxc_battery_critical;
			} else {
				iconId = R.drawable.stat_sys_zii_sbxc_battery_empty;
			}

			final NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this);

			builder.setContentIntent(pendingIntent)
					.setTicker(contentTicker)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setLargeIcon(
							BitmapFactory.decodeResource(
									this.getResources(),
									R.mipmap.icon))
					.setSmallIcon(iconId).setOngoing(true)
					.setAutoCancel(false);

			// Each call reposts under the same id, so the existing foreground notice is updated in
			// place rather than duplicated.
			startForeground(NOTIFICATION_ID, builder.build());

			// A pending firmware update adds a second notice on id plus one, which is also its
			// PendingIntent request code so it does not share the first notice's intent; with no
			// update that notice is cancelled.
			if (updateCount > 0) {
				final String notificationTitle = this.getResources()
						.getString(R.string.update_available_notification);

				final Intent mainIntent = new Intent(this,
						ConsoleActivity.class);
				mainIntent.putExtra("no_splash", true);
				mainIntent.putExtra("first_start", true);
				mainIntent.putExtra("has_firmware_update", true);
				mainIntent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainIntent
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mainIntent
						.addFlags(Intent.FLAG_FROM_BACKGROUND);
				mainIntent
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				final PendingIntent updateIntent = PendingIntent
						.getActivity(this, NOTIFICATION_ID + 1,
								mainIntent, 0);

				// The staging suffix is appended only while FirmwareManager reports test mode.
				final String notificationText = notificationTitle + " "
						+ getString(R.string.speaker_firmware_update_new)
						+ (FirmwareManager.isTestMode() ? " (Staging)" : "");

				final NotificationCompat.Builder updateBuilder = new NotificationCompat.Builder(
						this);

				updateBuilder
						.setContentIntent(updateIntent)
						.setTicker(notificationTitle)
						.setContentTitle(contentTitle)
						.setContentText(notificationText)
						.setLargeIcon(
								BitmapFactory.decodeResource(
										this.getResources(),
										R.mipmap.icon))
						.setSmallIcon(
								R.drawable.ic_file_download_white_24dp)
						.setNumber(updateCount).setOngoing(true)
						.setAutoCancel(false);

				mNotificationManager.notify(NOTIFICATION_ID + 1,
						updateBuilder.build());
			} else {
				mNotificationManager.cancel(NOTIFICATION_ID + 1);
			}

			// The battery callback and message 18, posted after 300000 ms (5 min), are installed
			// once; notificationShown stays true until a non-connected branch clears it.
			if (!notificationShown) {
				SbxBluetoothManager.setBatteryCallback(new PeriodicMessageRunnable(this));

				this.notificationShown = true;

				if (this.uiHandler != null) {
					this.uiHandler.removeMessages(18);
					this.uiHandler.sendEmptyMessageDelayed(18, 300000L);
				}
			}
		} else if (ConsoleState.connectionState == 99
				&& SbxBluetoothManager.getDeviceId() > 0
				&& !DeviceControl.offlineMode) {

			// This branch removes the foreground notice but leaves any update notice on id plus
			// one; only the last branch cancels both.
			stopForeground(true);

			SbxBluetoothManager.setBatteryCallback((Runnable) null);

			this.notificationShown = false;
			if (this.uiHandler != null) {
				this.uiHandler.removeMessages(18);
			}
		} else if (DeviceControl.isNotificationEnabled()) {
			final String contentTicker = ConsoleState.deviceName;

			final String contentTitle = ConsoleState.deviceName;

			int index = PresetCatalog.findPresetIndex(this, 0);
			String preset = PresetCatalog.titleList.get(index);

			String contentText;
			if (DeviceControl.hasSpeakerSwitch() && !ConsoleState.sbxEnabled) {
				contentText = this.getResources().getString(R.string.sound_off);
			} else {
				contentText = preset;
			}

			final NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this);

			// This branch uses the platform headset icon instead of a battery icon, and it removes
			// the battery callback and message 18.
			builder.setContentIntent(pendingIntent).setTicker(contentTicker)
					.setContentTitle(contentTitle).setContentText(contentText)
					.setLargeIcon(
							BitmapFactory.decodeResource(this.getResources(),
									R.mipmap.icon))
					.setSmallIcon(android.R.drawable.stat_sys_headset)
					.setOngoing(true).setAutoCancel(false);

			startForeground(NOTIFICATION_ID, builder.build());

			SbxBluetoothManager.setBatteryCallback((Runnable) null);

			this.notificationShown = false;
			if (this.uiHandler != null) {
				this.uiHandler.removeMessages(18);
			}
		} else {
			stopForeground(true);

			mNotificationManager.cancel(NOTIFICATION_ID + 1);

			SbxBluetoothManager.setBatteryCallback((Runnable) null);

			this.notificationShown = false;
			if (this.uiHandler != null) {
				this.uiHandler.removeMessages(18);
			}
		}
	}

	/**
	 * Closes an open selection panel by re-running the current tab's transition with animate true
	 * and returns whether a panel was open. Without a ViewPager the single-layout methods run, and
	 * tab 2 goes to showEmptyPanel.
	 */
	final boolean hideSecondaryPanel() {
		final boolean hid;

		if (this.panelState > 0) {
			if (this.viewPager != null) {
				if (this.currentTab == 0) {
					showTabZero(this.panelState > 0);
				} else if (this.currentTab == 1) {
					showTabOne(this.panelState > 0);
				} else if (this.currentTab == 2) {
					showTabTwo(this.panelState > 0);
				}
			} else {
				if (this.currentTab == 0) {
					showSingleTabZero(this.panelState > 0);
				} else if (this.currentTab == 1) {
					showSingleTabOne(this.panelState > 0);
				} else if (this.currentTab == 2) {
					showEmptyPanel(this.panelState > 0);
				}
			}
			hid = true;
		} else {
			hid = false;
		}

		return hid;
	}

	/**
	 * Recomputes screenWidth and screenHeight in pixels. Both orientation branches take the raw
	 * display metrics; from API 13 the configuration's dp size, when known, replaces them,
	 * converted with +0.5 rounding. Example: 360 dp at density 3.0 gives 1080.5, stored as 1080.
	 * An unchanged orientation is only logged; the sizes are recomputed anyway.
	 */
	private void updateOrientation() {
		final Configuration config = getResources().getConfiguration();

		if (this.orientation == config.orientation) {
			SbxLog.logInfo(LOG_TAG, "[updateOrientation] unchanged.");
		}

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		final int width = metrics.widthPixels;
		final int height = metrics.heightPixels;

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SbxLog.logDebug(LOG_TAG, "[updateOrientation] LANDSCAPE.");
			this.orientation = Configuration.ORIENTATION_LANDSCAPE;
			this.screenWidth = width;
			this.screenHeight = height;
		} else {
			SbxLog.logDebug(LOG_TAG, "[updateOrientation] PORTRAIT.");
			this.orientation = Configuration.ORIENTATION_PORTRAIT;
			this.screenWidth = width;
			this.screenHeight = height;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
				&& config.screenWidthDp > 0 && config.screenHeightDp > 0) {
			this.screenWidth = (int) (TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, (float) config.screenWidthDp,
					metrics) + 0.5f);
			this.screenHeight = (int) (TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					(float) config.screenHeightDp, metrics) + 0.5f);
			SbxLog.logInfo(LOG_TAG, "[updateOrientation] sw"
					+ config.smallestScreenWidthDp + " "
					+ config.screenWidthDp + "x" + config.screenHeightDp);
		}
	}

	/**
	 * Moves the window right by its own width. If no view animation runs on the first child it
	 * starts window_slideright with a listener that receives the window, or moves instantly when
	 * loadAnimation yields null; a running animation is cleared and the move applied at once.
	 * Example: default x 350 and width 380 move the window to x 730.
	 */
	private void slideWindowRight() {
		final StandOutWindowHolder mWindow = this
				.getWindow(this.windowId);
		if (mWindow == null) {
			return;
		}

		final View layer = (View) mWindow.getChildAt(0);
		if (layer != null) {
			if (layer.getAnimation() == null) {
				final Animation animation = AnimationUtils.loadAnimation(
						this.mContext, R.anim.window_slideright);
				if (animation != null) {
					animation
							.setAnimationListener(new WindowMoveAnimListener(
									this, layer, mWindow));
					layer.startAnimation(animation);
				} else {
					final StandOutLayoutParams params = getParams(
							windowId, mWindow);
					mWindow.edit()
							.setPosition(params.x + params.width, params.y).commit();
				}
				this.windowSlidRight = true;
			} else {
				layer.clearAnimation();
				final StandOutLayoutParams params = getParams(
						this.windowId, mWindow);
				mWindow.edit()
						.setPosition(params.x + params.width, params.y).commit();
				this.windowSlidRight = true;
			}
		}
	}

	/**
	 * Mirror of slideWindowRight: the window returns to the x computed by getParams, its default
	 * right-aligned position.
	 */
	private void slideWindowLeft() {
		final StandOutWindowHolder mWindow = this
				.getWindow(this.windowId);
		if (mWindow == null) {
			return;
		}

		final View layer = (View) mWindow.getChildAt(0);
		if (layer != null) {
			if (layer.getAnimation() == null) {
				final Animation animation = AnimationUtils.loadAnimation(
						mContext, R.anim.window_slideleft);
				if (animation != null) {
					animation
							.setAnimationListener(new WindowMoveEndAnimListener(
									this, layer, mWindow));
					layer.startAnimation(animation);
				} else {
					final StandOutLayoutParams params = getParams(
							windowId, mWindow);
					mWindow.edit()
							.setPosition(params.x, params.y).commit();
				}
				this.windowSlidRight = false;
			} else {
				layer.clearAnimation();
				final StandOutLayoutParams params = getParams(
						this.windowId, mWindow);
				mWindow.edit()
						.setPosition(params.x, params.y).commit();
				this.windowSlidRight = false;
			}
		}
	}

	/**
	 * Returns the window to an empty main panel: stops the transitions, closes any selection
	 * panel, detaches the pager adapter and empties all six fragment layouts. tabChangePending is
	 * then left true; refreshDataState clears it right after calling this.
	 */
	final void resetPanels() {
		if (this.uiHandler != null) {
			if (this.pendingCallback != null) {
				this.uiHandler.removeCallbacks(this.pendingCallback);
				this.pendingCallback = null;
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (this.slideOutAnimator != null) {
				if (this.slideOutAnimator.isStarted()) {
					this.slideOutAnimator.end();
				}
			}

			if (this.slideInAnimator != null) {
				if (this.slideInAnimator.isStarted()) {
					this.slideInAnimator.end();
				}
			}
		} else {
			if (this.slideOutAnimator != null) {
				if (this.slideOutAnimator.isRunning()) {
					this.slideOutAnimator.end();
				}
			}

			if (this.slideInAnimator != null) {
				if (this.slideInAnimator.isRunning()) {
					this.slideInAnimator.end();
				}
			}
		}

		// panelState is forced to 1 so hideSecondaryPanel runs its animated close, then set to 0
		// for the rest of the reset.
		if (this.panelState > 0) {
			this.panelState = 1;
			hideSecondaryPanel();
		}

		this.panelState = 0;

		refreshTitleAndTabs();
		refreshBluetoothLayout();

		// The adapter is detached before the fragment layouts are emptied.
		if (this.viewPager != null) {
			this.viewPager.setAdapter(null);
		}

		clearAllPagerViews();

		if (bottomBarView != null) {
			bottomBarView.setVisibility(View.GONE);
		}
		if (emptyText != null) {
			emptyText.setText("");
		}

		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
			emptyView.bringToFront();
		}
		if (mainPanelView != null) {
			mainPanelView.setVisibility(View.VISIBLE);
			mainPanelView.bringToFront();
		}

		if (this.appIconView != null) {
			if (this.dockedMode) {
				this.appIconView.setClickable(false);
			} else {
				this.appIconView.setClickable(true);
			}
		}

		if (this.appIconBack != null) {
			this.appIconBack.setImageResource(R.drawable.transparent);
		}

		this.tabChangePending = true;
		this.firstLayout = false;
	}

	/**
	 * Tears down every hand-hosted fragment in the three main and three selection layouts, each
	 * paused, stopped and destroyed in that order with its tag cleared, then empties the layout; a
	 * null layout is skipped.
	 */
	private void clearAllPagerViews() {
		final FragmentLayout layoutA = this.mainLayout1;
		if (layoutA != null) {
			for (int i = 0; i < layoutA.getChildCount(); i++) {
				final View child = layoutA.getChildAt(i);
				if (child != null) {
					Fragment oldFragment = (Fragment) child.getTag();
					if (oldFragment != null) {
						oldFragment.onPause();
						oldFragment.onStop();
						oldFragment.onDestroy();
					}
					child.setTag(null);
				}
			}
			layoutA.removeAllViews();
		}

		final FragmentLayout layoutB = this.mainLayout2;
		if (layoutB != null) {
			for (int i = 0; i < layoutB.getChildCount(); i++) {
				final View child = layoutB.getChildAt(i);
				if (child != null) {
					Fragment oldFragment = (Fragment) child.getTag();
					if (oldFragment != null) {
						oldFragment.onPause();
						oldFragment.onStop();
						oldFragment.onDestroy();
					}
					child.setTag(null);
				}
			}
			layoutB.removeAllViews();
		}

		final FragmentLayout layoutC = this.mainLayout3;
		if (layoutC != null) {
			for (int i = 0; i < layoutC.getChildCount(); i++) {
				final View child = layoutC.getChildAt(i);
				if (child != null) {
					Fragment oldFragment = (Fragment) child.getTag();
					if (oldFragment != null) {
						oldFragment.onPause();
						oldFragment.onStop();
						oldFragment.onDestroy();
					}
					child.setTag(null);
				}
			}
			layoutC.removeAllViews();
		}

		final FragmentLayout layoutSelectA = this.selectionLayout1;
		if (layoutSelectA != null) {
			for (int i = 0; i < layoutSelectA.getChildCount(); i++) {
				final View child = layoutSelectA.getChildAt(i);
				if (child != null) {
					Fragment oldFragment = (Fragment) child.getTag();
					if (oldFragment != null) {
						oldFragment.onPause();
						oldFragment.onStop();
						oldFragment.onDestroy();
					}
					child.setTag(null);
				}
			}
			layoutSelectA.removeAllViews();
		}

		final FragmentLayout layoutSelectB = this.selectionLayout2;
		if (layoutSelectB != null) {
			for (int i = 0; i < layoutSelectB.getChildCount(); i++) {
				final View child = layoutSelectB.getChildAt(i);
				if (child != null) {
					Fragment oldFragment = (Fragment) child.getTag();
					if (oldFragment != null) {
						oldFragment.onPause();
						oldFragment.onStop();
						oldFragment.onDestroy();
					}
					child.setTag(null);
				}
			}
			layoutSelectB.removeAllViews();
		}

		final FragmentLayout layoutSelectC = this.selectionLayout3;
		if (layoutSelectC != null) {
			for (int i = 0; i < layoutSelectC.getChildCount(); i++) {
				final View child = layoutSelectC.getChildAt(i);
				if (child != null) {
					Fragment oldFragment = (Fragment) child.getTag();
					if (oldFragment != null) {
						oldFragment.onPause();
						oldFragment.onStop();
						oldFragment.onDestroy();
					}
					child.setTag(null);
				}
			}
			layoutSelectC.removeAllViews();
		}
	}

	/**
	 * Matches the per-page off overlays to the speaker and mic switches, then asks the tab strip
	 * to redraw and broadcasts REFRESH_VIEW restricted to this package. It only hides overlays;
	 * none is made visible here.
	 */
	final void refreshBluetoothLayout() {
		if (ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx()) {
			if (this.pagerOneOffView != null) {
				// With a live link, a speaker switch that is off while page 0 is current closes
				// any selection panel and clears proStudioShown instead of hiding the overlay.
				if (DeviceControl.hasSpeakerSwitch() && !ConsoleState.sbxEnabled) {
					if (this.currentTab == 0) {
						if (this.panelState > 0) {
							this.panelState = 1;
							hideSecondaryPanel();
						}
						this.panelState = 0;
						PresetCatalog.proStudioShown = false;
					}
				} else {
					this.pagerOneOffView.setVisibility(View.GONE);
				}
			}

			if (this.pagerTwoOffView != null) {
				// The same rule for the mic switch and voice focus on page 1.
				if (DeviceControl.hasMicSwitch() && !ConsoleState.voiceFocusEnabled) {
					if (this.currentTab == 1) {
						if (this.panelState > 0) {
							this.panelState = 1;
							hideSecondaryPanel();
						}
						this.panelState = 0;
						PresetCatalog.proStudioShown = false;
					}
				} else {
					this.pagerTwoOffView.setVisibility(View.GONE);
				}
			}
		} else {
			// Without a live link both overlays are hidden.
			if (this.pagerOneOffView != null) {
				this.pagerOneOffView.setVisibility(View.GONE);
			}
			if (this.pagerTwoOffView != null) {
				this.pagerTwoOffView.setVisibility(View.GONE);
			}
		}

		if (this.tabStrip != null) {
			this.tabStrip.notifyPageTabsChanged();
		}

		final Intent intentRefresh = new Intent();
		intentRefresh.setPackage(this.getPackageName());
		intentRefresh.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
		this.sendBroadcast(intentRefresh);
	}

	/**
	 * Shows the bottom bar with the show animation when it is enabled and not yet visible; when
	 * disabled, ends that animation and hides the bar. An enabled bar that is already visible is
	 * left alone.
	 */
	final void updateBottomBar() {
		if (bottomBarEnabled) {
			if (this.bottomBarView != null) {
				if (this.bottomBarView.getVisibility() != View.VISIBLE) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						if (this.bottomBarShowAnimator != null) {
							if (this.bottomBarShowAnimator.isStarted()) {
								this.bottomBarShowAnimator.end();
							}
						}
					} else {
						if (this.bottomBarShowAnimator != null) {
							if (this.bottomBarShowAnimator.isRunning()) {
								this.bottomBarShowAnimator.end();
							}
						}
					}

					this.bottomBarShowAnimator = (AnimatorSet) AnimatorInflater
							.loadAnimator(this.mContext,
									R.animator.bottombar_show);
					this.bottomBarShowAnimator.setStartDelay(0);
					this.bottomBarShowAnimator.setTarget(this.bottomBarView);
					this.bottomBarShowAnimator
							.addListener(new ShowWindowAnimListener(this));
					this.bottomBarShowAnimator.start();
				}
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (this.bottomBarShowAnimator != null) {
					if (this.bottomBarShowAnimator.isStarted()) {
						this.bottomBarShowAnimator.end();
					}
				}
			} else {
				if (this.bottomBarShowAnimator != null) {
					if (this.bottomBarShowAnimator.isRunning()) {
						this.bottomBarShowAnimator.end();
					}
				}
			}

			if (this.bottomBarView != null) {
				this.bottomBarView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Blinks the bottom bar background and plays the default notification sound; nothing happens
	 * when the layout has no bottom-bar background.
	 */
	final void blinkBottomBarIcon() {
		if (this.bottomBarBackground != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (this.bottomBarBlinkAnimator != null) {
					if (this.bottomBarBlinkAnimator.isStarted()) {
						this.bottomBarBlinkAnimator.end();
					}
				}
			} else {
				if (this.bottomBarBlinkAnimator != null) {
					if (this.bottomBarBlinkAnimator.isRunning()) {
						this.bottomBarBlinkAnimator.end();
					}
				}
			}

			this.bottomBarBlinkAnimator = (AnimatorSet) AnimatorInflater
					.loadAnimator(this.mContext, R.animator.bottombar_blink);
			this.bottomBarBlinkAnimator.setStartDelay(0);
			this.bottomBarBlinkAnimator.setTarget(this.bottomBarBackground);
			this.bottomBarBlinkAnimator
					.addListener(new ClearAnimListener(this));
			this.bottomBarBlinkAnimator.start();

			// The ringtone is created once and restarted if still playing; a sound failure is
			// printed and does not stop the blink.
			try {
				if (this.alertRingtone == null) {
					final Uri uri = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					alertRingtone = RingtoneManager.getRingtone(this.mContext,
							uri);
				}
				if (alertRingtone != null) {
					if (alertRingtone.isPlaying()) {
						alertRingtone.stop();
					}
					alertRingtone.play();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the bottom bar text, its click action and offlineReason: 0 shows communicating with the
	 * bar disabled; 3 shows the in-use text and leaves offlineReason as it was; any other value is
	 * resolved from the Bluetooth state into 1 (Bluetooth off), 2 (paired devices exist), 4 (NFC
	 * on) or 5, tested in that order.
	 */
	final void updateOfflineMessage(int reason) {
		if (reason == 0) {
			this.offlineReason = 0;
			if (this.bottomBarText != null) {
				// The padding is read before setBackgroundResource and restored after it, because
				// setting a background replaces the view's padding with the drawable's.
				final int left = this.bottomBarText.getPaddingLeft();
				final int right = this.bottomBarText.getPaddingRight();
				final int top = this.bottomBarText.getPaddingTop();
				final int bottom = this.bottomBarText.getPaddingBottom();
				this.bottomBarText.setText(R.string.communicating);
				this.bottomBarText.setBackgroundResource(R.drawable.item_selector_holo);
				this.bottomBarText.setPadding(left, top, right, bottom);
				this.bottomBarText.setEnabled(false);
				this.bottomBarText.setOnClickListener(new EmptyClickListener(this));
			}
		} else if (reason == 3) {
			if (this.bottomBarText != null) {
				final int left = this.bottomBarText.getPaddingLeft();
				final int right = this.bottomBarText.getPaddingRight();
				final int top = this.bottomBarText.getPaddingTop();
				final int bottom = this.bottomBarText.getPaddingBottom();
				this.bottomBarText.setText(R.string.offline_in_use);
				this.bottomBarText.setBackgroundResource(R.drawable.item_selector_holo);
				this.bottomBarText.setPadding(left, top, right, bottom);
				this.bottomBarText.setEnabled(true);
				this.bottomBarText.setOnClickListener(new OpenConsoleClickListener(this));
			}

			try {
				// Analytics records usage error 1 for the in-use case and 2 for every other
				// offline case; a failure is printed and ignored.
				AnalyticsUtils.trackUsageError((SbxApplication) getApplication(), 1);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			if (!SbxBluetoothManager.isBluetoothEnabled()) {
				this.offlineReason = 1;
				if (this.bottomBarText != null) {
					final int left = this.bottomBarText.getPaddingLeft();
					final int right = this.bottomBarText.getPaddingRight();
					final int top = this.bottomBarText.getPaddingTop();
					final int bottom = this.bottomBarText.getPaddingBottom();
					this.bottomBarText.setText(R.string.offline_no_bluetooth);
					this.bottomBarText.setBackgroundResource(R.drawable.item_selector_holo);
					this.bottomBarText.setPadding(left, top, right, bottom);
					this.bottomBarText.setEnabled(true);
					this.bottomBarText.setOnClickListener(new ResetClickListener(this));
				}
			} else if (!SbxBluetoothManager.getBondedSbxDevices().isEmpty()) {
				this.offlineReason = 2;
				if (this.bottomBarText != null) {
					final int left = this.bottomBarText.getPaddingLeft();
					final int right = this.bottomBarText.getPaddingRight();
					final int top = this.bottomBarText.getPaddingTop();
					final int bottom = this.bottomBarText.getPaddingBottom();
					this.bottomBarText.setText(R.string.offline_no_speaker);
					this.bottomBarText.setBackgroundResource(R.drawable.item_selector_holo);
					this.bottomBarText.setPadding(left, top, right, bottom);
					this.bottomBarText.setEnabled(true);
					this.bottomBarText.setOnClickListener(new OpenBluetoothNewTaskClickListener(this));
				}
			} else if (SbxBluetoothManager.isNfcEnabled(this.mContext)) {
				this.offlineReason = 4;
				if (this.bottomBarText != null) {
					final int left = this.bottomBarText.getPaddingLeft();
					final int right = this.bottomBarText.getPaddingRight();
					final int top = this.bottomBarText.getPaddingTop();
					final int bottom = this.bottomBarText.getPaddingBottom();
					this.bottomBarText.setText(R.string.offline_no_pair_nfc);
					this.bottomBarText.setBackgroundResource(R.drawable.item_selector_holo);
					this.bottomBarText.setPadding(left, top, right, bottom);
					this.bottomBarText.setEnabled(true);
					this.bottomBarText.setOnClickListener(new OpenBluetoothNewTaskClickListener(this));
				}
			} else {
				this.offlineReason = 5;
				if (this.bottomBarText != null) {
					final int left = this.bottomBarText.getPaddingLeft();
					final int right = this.bottomBarText.getPaddingRight();
					final int top = this.bottomBarText.getPaddingTop();
					final int bottom = this.bottomBarText.getPaddingBottom();
					this.bottomBarText.setText(R.string.offline_no_pair);
					this.bottomBarText.setBackgroundResource(R.drawable.item_selector_holo);
					this.bottomBarText.setPadding(left, top, right, bottom);
					this.bottomBarText.setEnabled(true);
					this.bottomBarText.setOnClickListener(new OpenBluetoothNewTaskClickListener(this));
				}
			}

			try {
				AnalyticsUtils.trackUsageError((SbxApplication) getApplication(), 2);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Popup mode adds FLAG_POPUP to the base flags; docked mode returns them unchanged.
	 */
	@Override
	public int getFlags(int id) {
		if (this.dockedMode) {

			return super.getFlags(id);
		} else {
			return super.getFlags(id) | WindowFlags.FLAG_POPUP;
		}
	}

	/**
	 * Computes the window size and default position. Width is the body (426 dp docked, 360 dp
	 * popup) plus padding on both sides; height starts from the smaller screen side, gains 25 dp
	 * from API 17, and in popup mode loses 112 dp but stays at least 538 dp. Default x
	 * right-aligns the body with the right padding off screen, y is -padding, and the minimum size
	 * is 220 dp square.
	 */
	@Override
	public StandOutWindow.StandOutLayoutParams getParams(final int id, final StandOutWindowHolder window) {

		if (Utils.displayMetrics == null) {
			Utils.displayMetrics = getResources().getDisplayMetrics();
		}

		// Docked windows have no padding; popups take the left padding of popup_frame, or 10 dp
		// when the frame is not found.
		if (this.dockedMode) {
			this.popupPadding = 0;
		} else {
			this.popupPadding = (int) Utils.dpToPx(10.0F);

			if (window != null) {
				View view = window.findViewById(R.id.popup_frame);
				if (view != null) {
					this.popupPadding = view.getPaddingLeft();
				}
			}
		}

		// Example at density 1 in 720x1280 portrait on API 17 or later: 720 + 25 - 112 = 633, so
		// height 653, width 380, x = 720 - 360 - 10 = 350 and y = -10.
		int screenMin = Math.min(this.screenWidth, this.screenHeight);

		// A size of zero or less, as before updateOrientation has run, falls back to 220 dp.
		if (screenMin <= 0) {
			screenMin = (int) Utils.dpToPx(220.0F);
		}

		final int bodyWidth = (int) Utils.dpToPx(this.dockedMode ? 426.0F : 360.0F);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			screenMin += (int) Utils.dpToPx(25.0F);
		}

		if (!dockedMode) {
			screenMin -= (int) Utils.dpToPx(112.0F);
			if (screenMin < (int) Utils.dpToPx(538.0F)) {
				screenMin = (int) Utils.dpToPx(538.0F);
			}
		}

		final int shadowL = this.popupPadding;
		final int shadowT = this.popupPadding;

		final int width = this.popupPadding * 2 + bodyWidth;
		final int height = this.popupPadding * 2 + screenMin;

		return new StandOutLayoutParams(id, width, height,
				this.screenWidth - bodyWidth - shadowL, -shadowT,
				(int) Utils.dpToPx(220.0F), (int) Utils.dpToPx(220.0F));
	}

	@Override
	public String getAppName() {
		return this.getResources().getString(R.string.app_name);
	}

	@Override
	public int getAppIcon() {
		return R.mipmap.icon;
	}

	@Override
	public Intent getPersistentNotificationIntent(int id) {
		return StandOutWindow.getShowIntent(this, ConsoleService.class, id);
	}

	@Override
	public int getThemeStyle() {
		return R.style.MainTheme;
	}

	@Override
	public boolean onCloseAll() {
		SbxLog.logInfo(LOG_TAG, "[onCloseAll]");
		return false;
	}

	/**
	 * Inflates the docked or popup layout into the window, caches every view the other methods
	 * use, wires the buttons and restores the saved tab, then posts ServiceUpdateTask so the
	 * content is built after this call returns. The show methods look views up through rootLayout,
	 * so they depend on this having run.
	 */
	@Override
	public void createAndAttachView(int id, FrameLayout window) {

		// No page is built in the new window, so the first tab request must not be skipped.
		this.tabChangePending = false;

		updateOrientation();

		SbxLog.logInfo(LOG_TAG, "[createAndAttachView] Window screensize "
				+ this.screenWidth + "x" + this.screenHeight);

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (this.dockedMode) {
			inflater.inflate(R.layout.docking_pager_activity, window, true);
		} else {
			inflater.inflate(R.layout.popup_pager_activity, window, true);
		}

		this.windowId = id;
		this.rootLayout = window;

		this.mainPanelView = this.rootLayout.findViewById(R.id.popup_main1_with_tab_bar);

		this.bottomBarView = this.rootLayout.findViewById(R.id.bottombar);
		this.bottomBarBackground = (ImageView) this.rootLayout.findViewById(R.id.bottombar_bg);
		this.bottomBarText = (TextView) this.rootLayout.findViewById(R.id.bottombar_text);

		// bottomBarText was just looked up, so the stored offline reason can be shown in the new
		// window at once.
		this.updateOfflineMessage(this.offlineReason);

		this.emptyView = this.rootLayout.findViewById(R.id.empty_view);
		this.emptyIcon = (ImageView) this.rootLayout.findViewById(R.id.empty_icon);
		this.emptyTitle = (TextView) this.rootLayout.findViewById(R.id.empty_title);
		this.emptyText = (TextView) this.rootLayout.findViewById(R.id.empty_text);
		this.emptyButton = (Button) this.rootLayout.findViewById(R.id.empty_button);

		this.pagerOneOffView = this.rootLayout.findViewById(R.id.pagerview1_off);
		if (this.pagerOneOffView != null) {
			final Button btn = (Button) this.rootLayout.findViewById(R.id.pagerview1_off_button);
			if (btn != null) {
				btn.setOnClickListener(new EnableDebugClickListener(this));
			}
		}

		this.pagerTwoOffView = this.rootLayout.findViewById(R.id.pagerview2_off);
		if (this.pagerTwoOffView != null) {
			final Button btn = (Button) this.rootLayout.findViewById(R.id.pagerview2_off_button);
			if (btn != null) {
				btn.setOnClickListener(new DisableDebugClickListener(this));
			}
		}

		this.pagerThreeOffView = this.rootLayout.findViewById(R.id.pagerview3_off);
		if (this.pagerThreeOffView != null) {
			final Button btn = (Button) this.rootLayout.findViewById(R.id.pagerview3_off_button);
			if (btn != null) {
				btn.setOnClickListener(new EmptyClickListener(this));
			}
		}

		this.mainFragmentLayout = (FragmentLayout) this.rootLayout.findViewById(R.id.popup_main1_with_tab_bar);

		this.pagerOneFrame = (FrameLayout) this.rootLayout.findViewById(R.id.pagerview1);
		this.pagerOneLinear = (FragmentLinearLayout) this.rootLayout.findViewById(R.id.fragment1);
		this.mainLayout1 = (FragmentLayout) this.rootLayout.findViewById(R.id.popup_main1);
		this.selectionLayout1 = (FragmentLayout) this.rootLayout.findViewById(R.id.popup_selection1);

		this.pagerTwoFrame = (FrameLayout) this.rootLayout.findViewById(R.id.pagerview2);
		this.pagerTwoLinear = (FragmentLinearLayout) this.rootLayout.findViewById(R.id.fragment2);
		this.mainLayout2 = (FragmentLayout) this.rootLayout.findViewById(R.id.popup_main2);
		this.selectionLayout2 = (FragmentLayout) this.rootLayout.findViewById(R.id.popup_selection2);

		this.pagerThreeFrame = (FrameLayout) this.rootLayout.findViewById(R.id.pagerview3);
		this.pagerThreeLinear = (FragmentLinearLayout) this.rootLayout.findViewById(R.id.fragment3);
		this.mainLayout3 = (FragmentLayout) this.rootLayout.findViewById(R.id.popup_main3);
		this.selectionLayout3 = (FragmentLayout) this.rootLayout.findViewById(R.id.popup_selection3);

		this.appIconBack = (ImageView) this.rootLayout.findViewById(R.id.popup_appicon_back);

		this.viewPager = (ViewPager) this.rootLayout.findViewById(R.id.pager);

		if (this.viewPager != null) {
		}

		this.bgImage = (ImageView) this.rootLayout.findViewById(R.id.bgimage);

		this.backgroundLayout = (BackgroundLayout) this.rootLayout.findViewById(R.id.bgframe);
		if (this.backgroundLayout != null) {
			this.backgroundLayout.setDynamicBackground(true);
		}

		this.bgImageFront = (ImageView) this.rootLayout.findViewById(R.id.bgimage1);
		this.bgImageBack = (ImageView) this.rootLayout.findViewById(R.id.bgimage2);
		if (this.bgImageFront != null) {
			this.bgImageFront.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		if (this.bgImageBack != null) {
			this.bgImageBack.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		// All three page frames start invisible.
		if (this.pagerOneFrame != null) {
			this.pagerOneFrame.setVisibility(View.INVISIBLE);
		}
		if (this.pagerTwoFrame != null) {
			this.pagerTwoFrame.setVisibility(View.INVISIBLE);
		}
		if (this.pagerThreeFrame != null) {
			this.pagerThreeFrame.setVisibility(View.INVISIBLE);
		}

		this.panelState = 0;

		// A saved tab outside 0..2 falls back to 0, as in initDataSource.
		int saved = AppPreferences.getTab(this);

		if (saved < 0 || saved >= 3) {
			saved = 0;
		}

		this.currentTab = saved;

		this.appIconView = (LinearLayout) this.rootLayout.findViewById(R.id.popup_appicon);
		if (this.appIconView != null) {
			this.appIconView.setOnClickListener(new OpenConsoleClickListener(this));
		}
		this.appCloseButton = (ImageButton) this.rootLayout.findViewById(R.id.popup_appclose);
		if (this.appCloseButton != null) {
			this.appCloseButton.setOnClickListener(new ResetClickListener(this));
			if (this.dockedMode) {
				this.appCloseButton.setVisibility(View.INVISIBLE);
			} else {
				this.appCloseButton.setVisibility(View.VISIBLE);
			}
		}

		this.appTitle = this.getResources().getString(R.string.app_name);

		// The task runs later on the handler's thread, after this method has returned.
		this.uiHandler.post(new ServiceUpdateTask(this));

		this.firstLayout = false;
	}

	/**
	 * Keeps a dragged window reachable and sticky at two anchors. Only ACTION_MOVE events are
	 * handled, and the size arithmetic matches getParams. The position is clamped so at least 220
	 * dp of window stays on screen horizontally and the top never rises above -padding, then
	 * snapped to the default corner or the top-left corner.
	 */
	@Override
	public void onMove(final int id, final StandOutWindowHolder window, final View view, final MotionEvent event) {

		if (event == null || event.getAction() != MotionEvent.ACTION_MOVE) {
			return;
		}

		if (Utils.displayMetrics == null) {
			Utils.displayMetrics = getResources().getDisplayMetrics();
		}

		if (this.dockedMode) {
			this.popupPadding = 0;
		} else {
			this.popupPadding = (int) Utils.dpToPx(10.0F);

			if (window != null) {
				View view2 = window.findViewById(R.id.popup_frame);
				if (view2 != null) {
					this.popupPadding = view2.getPaddingLeft();
				}
			}
		}

		int screenMin = Math.min(this.screenWidth, this.screenHeight);

		if (screenMin <= 0) {
			screenMin = (int) Utils.dpToPx(220.0F);
		}

		final int bodyWidth = (int) Utils.dpToPx(this.dockedMode ? 426.0F : 360.0F);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			screenMin += (int) Utils.dpToPx(25.0F);
		}

		if (!dockedMode) {
			screenMin -= (int) Utils.dpToPx(112.0F);
			if (screenMin < (int) Utils.dpToPx(538.0F)) {
				screenMin = (int) Utils.dpToPx(538.0F);
			}
		}

		final int shadowL = this.popupPadding;
		final int shadowT = this.popupPadding;

		final int width = bodyWidth + this.popupPadding * 2;

		// The height bound gains the same 25 dp as screenMin from API 17.
		int screenWidth_2 = this.screenWidth;
		int screenHeight_2 = this.screenHeight;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			screenHeight_2 += (int) Utils.dpToPx(25.0F);
		}

		if (window == null) {
			return;
		}

		StandOutLayoutParams params = window.getLayoutParams();
		if (params == null) {
			return;
		}

		int dx = (screenWidth_2 - bodyWidth - shadowL);
		int dy = (-shadowT);

		int nx = params.x;
		int ny = params.y;
		int range = (int) Utils.dpToPx(20.0F);

		int minRange = (int) Utils.dpToPx(220.0F);
		// Example at density 1 with screen width 720 and window width 380: x is kept between 220 -
		// 380 = -160 and 720 - 220 = 500.
		if (nx >= screenWidth_2 - minRange) {
			nx = screenWidth_2 - minRange;
		} else {
			if (nx <= minRange - width) {
				nx = minRange - width;
			}
		}

		if (ny >= screenHeight_2 - minRange) {
			ny = screenHeight_2 - minRange;
		} else {
			if (ny <= -(shadowT) - (int) Utils.dpToPx(0.0F)) {
				ny = -(shadowT) - (int) Utils.dpToPx(0.0F);
			}
		}

		// snap to the docked corner or the top-left corner for a few move events
		if (Math.abs(nx - dx) < range && Math.abs(ny - dy) < range) {
			// Within 20 dp of an anchor the window is held there for up to 20 move events, after
			// which it follows the finger; the count resets only once the window leaves both
			// anchor zones.
			if (dragStuckCount < 20) {
				dragStuckCount += 1;

				nx = dx;
				ny = dy;
			}
		} else if (Math.abs(nx - (-shadowL)) < range
				&& Math.abs(ny - (-shadowT)) < range) {
			if (dragStuckCount < 20) {
				dragStuckCount += 1;

				nx = -shadowL;
				ny = -shadowT;
			}
		} else {
			dragStuckCount = 0;
		}

		window.edit().setPosition(nx, ny).commit();
	}

	/**
	 * Status text replaces the subtitle only while panelState is 2.
	 */
	@Override
	public void onStatus(String status) {
		if (panelState == 2) {
			subTitle = status;
			updateAppTitle();
		}
	}

	/**
	 * On key release, Back closes an open selection panel and consumes the event; with no panel
	 * open it falls through to default and is not consumed, as is any other key and any key press.
	 */
	@Override
	public boolean onKeyEvent(final int id, final StandOutWindowHolder window, final KeyEvent event) {
		final boolean passed;
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (panelState > 0) {
					hideSecondaryPanel();

					passed = true;
					break;
				}

			default:
				passed = false;
				break;
			}
		} else {
			passed = false;
		}
		return passed;
	}

	@Override
	public String getPersistentNotificationMessage(final int id) {
		return this.getResources().getString(R.string.touch_to_change_effects);
	}

	/**
	 * Called when a fragment is finished: an open panel is closed after panelState is set to 2,
	 * and with no panel open a current MainSpeakerFragment is asked to reselect.
	 */
	@Override
	public void onDone() {
		if (this.panelState > 0) {
			this.panelState = 2;
			hideSecondaryPanel();
		} else if (this.currentFragment != null) {
			if (this.currentFragment instanceof MainSpeakerFragment) {
				((MainSpeakerFragment) this.currentFragment).reselect();
			}
		}
	}

	/**
	 * Opens page 0's selection panel for the card at intRoarLevel. Subcategories 0..2 of the
	 * sound-mode card use the pro-studio fragment and panelState 2; other sound modes and the roar
	 * and smart-volume cards use panelState 1. The fragment is hosted in selectionLayout1, then
	 * the main panel slides out left while selectionview1 slides in.
	 */
	@Override
	public void onDialRangeChanged(final int intRoarLevel, final int categoryIndex, final int subcategoryIndex, final int topLimit, boolean motion) {
		Fragment fragment = null;

		SbxLog.logDebug(LOG_TAG, "[onMainSpeakerListUpdate]");

		final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// For subcategories 0..2 the subtitle is the current preset title, falling back to the
		// prostudio string when the lookup throws; otherwise it is the card's title.
		if (subcategoryIndex >= 0 && subcategoryIndex <= 2) {
			subTitle = getResources().getString(R.string.prostudio);
			try {
				int index = PresetCatalog.findPresetIndex(this.mContext, 0);
				subTitle = PresetCatalog.titleList.get(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			subTitle = SpeakerCards.titles.get(intRoarLevel);
		}

		try {
			final FragmentLayout layoutA = this.mainLayout1;
			final FragmentLayout selectA = this.selectionLayout1;
			final View selectV = this.rootLayout.findViewById(R.id.selectionview1);

			final View selectV_1 = this.rootLayout.findViewById(R.id.selectionview2);

			final View selectV_2 = this.rootLayout.findViewById(R.id.selectionview3);

			final String cardKey = SpeakerCards.values.get(intRoarLevel);

			if (cardKey.equalsIgnoreCase("card_SpeakerSoundModeCards")) {
				if (subcategoryIndex >= 0 && subcategoryIndex <= 2) {
					final ProStudioSpeakerSoundModeFragment selection = new ProStudioSpeakerSoundModeFragment();
					selection.setPageFragment(this.currentFragment);
					selection.setActivityHosted(false, this);
					selection.setListener(this);
					selection.requestTab(subcategoryIndex);
					fragment = selection;

					// Moving from panelState 1 to the pro-studio panel only swaps the hosted
					// fragment and returns, skipping the slides because the selection view is
					// already on screen.
					if (this.panelState == 1) {
						this.panelState = 2;
						fragment.onCreate(null);
						final View myView = fragment.onCreateView(mInflater, selectA, null);
						myView.setTag(fragment);

						for (int i = 0; i < selectA.getChildCount(); i++) {
							final View child = selectA.getChildAt(i);
							if (child != null) {
								Fragment oldFragment = (Fragment) child.getTag();
								if (oldFragment != null) {
									oldFragment.onPause();
									oldFragment.onStop();
									oldFragment.onDestroy();
								}
								child.setTag(null);
							}
						}

						selectA.removeAllViews();
						selectA.addView(myView);
						fragment.onActivityCreated(null);
						fragment.onStart();
						fragment.onResume();
						return;
					}
					this.panelState = 2;
				} else {
					final SpeakerSoundModeFragment selection = new SpeakerSoundModeFragment();
					selection.setParentFragment(this.currentFragment);
					selection.setUseActivity(false, this);
					fragment = selection;

					// The reverse move, from panelState 2 to a plain sound mode, also swaps in
					// place and returns.
					if (this.panelState == 2) {
						this.panelState = 1;
						fragment.onCreate(null);
						final View myView = fragment.onCreateView(mInflater, selectA, null);
						myView.setTag(fragment);

						for (int i = 0; i < selectA.getChildCount(); i++) {
							final View child = selectA.getChildAt(i);
							if (child != null) {
								Fragment oldFragment = (Fragment) child.getTag();
								if (oldFragment != null) {
									oldFragment.onPause();
									oldFragment.onStop();
									oldFragment.onDestroy();
								}
								child.setTag(null);
							}
						}

						selectA.removeAllViews();
						selectA.addView(myView);
						fragment.onActivityCreated(null);
						fragment.onStart();
						fragment.onResume();
						return;
					}
				}
			} else if (cardKey.equalsIgnoreCase("card_SpeakerRoarCards")) {
				final SelectionSpeakerRoarFragment selection = new SelectionSpeakerRoarFragment();
				selection.setTarget(this.currentFragment);
				selection.setHostMode(false, this);
				fragment = selection;
			} else if (cardKey.equalsIgnoreCase("card_SpeakerSmartVolumeCards")) {
				final SelectionSpeakerSmartVolumeFragment selection = new SelectionSpeakerSmartVolumeFragment();
				selection.attachTarget(this.currentFragment);
				selection.setHosting(false, this);
				fragment = selection;
			}

			fragment.onCreate(null);
			final View myView = fragment.onCreateView(mInflater, selectA, null);
			myView.setTag(fragment);

			for (int i = 0; i < selectA.getChildCount(); i++) {
				final View child = selectA.getChildAt(i);
				if (child != null) {
					Fragment oldFragment = (Fragment) child.getTag();
					if (oldFragment != null) {
						oldFragment.onPause();
						oldFragment.onStop();
						oldFragment.onDestroy();
					}
					child.setTag(null);
				}
			}

			selectA.removeAllViews();
			selectA.addView(myView);
			fragment.onActivityCreated(null);
			fragment.onStart();
			fragment.onResume();

			// Example: subcategoryIndex 1 gives panelState 2 and -1 gives 1; either way the tests
			// below pick selectionview1 to slide in and the main panel to slide out.
			if (subcategoryIndex >= 0 && subcategoryIndex <= 2) {
				this.panelState = 2;
			} else {
				this.panelState = 1;
			}

			View slideInView = null;
			View slideOutView = null;
			if (panelState >= 1) {
				slideInView = selectV;
			} else {
				slideInView = this.mainFragmentLayout;
			}
			if (panelState >= 1) {
				slideOutView = this.mainFragmentLayout;
			} else {
				slideOutView = selectV;
			}

			refreshTitleAndTabs();

			// Touch on the main panel is turned off while a selection panel covers it; the pager
			// showTab methods turn it back on.
			final FragmentLayout focusLayout = (FragmentLayout) this.rootLayout
					.findViewById(R.id.popup_main1_with_tab_bar);
			if (focusLayout != null) {
				focusLayout.setTouchEnabled(false);
			}

			// panelState is 1 or 2 here, so the background slides toward its 20% position.
			animateBackgroundSlide(this.panelState, true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (this.slideOutAnimator != null) {
					if (this.slideOutAnimator.isStarted()) {
						this.slideOutAnimator.end();
					}
				}

				if (this.slideInAnimator != null) {
					if (this.slideInAnimator.isStarted()) {
						this.slideInAnimator.end();
					}
				}
			} else {
				if (this.slideOutAnimator != null) {
					if (this.slideOutAnimator.isRunning()) {
						this.slideOutAnimator.end();
					}
				}

				if (this.slideInAnimator != null) {
					if (this.slideInAnimator.isRunning()) {
						this.slideInAnimator.end();
					}
				}
			}

			if (slideOutView != null) {
				this.slideOutAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext,
								R.animator.layout_slideleft_out);
				this.slideOutAnimator.setStartDelay(0);
				this.slideOutAnimator.setTarget(slideOutView);
				this.slideOutAnimator.addListener(new OverlayHideAnimator(this,
						slideOutView));
				this.slideOutAnimator.start();
			}

			if (slideInView != null) {
				this.slideInAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext,
								R.animator.layout_slideleft_in);
				this.slideInAnimator.setStartDelay(0);
				this.slideInAnimator.setTarget(slideInView);
				this.slideInAnimator.addListener(new OverlayShowAnimator(this,
						slideInView));
				this.slideInAnimator.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// While a panel is open the app icon is clickable even in docked mode and shows a back
		// arrow.
		if (this.appIconView != null) {
			this.appIconView.setClickable(true);
		}

		if (this.appIconBack != null) {
			this.appIconBack.setImageResource(R.drawable.ic_zii_sbx_hud_back);
		}
	}

	/**
	 * Page 1 counterpart of onDialRangeChanged: picks a selection fragment by the card key at
	 * crystalVoiceStatus, hosts it in selectionLayout2 and slides selectionview2 in with
	 * panelState 1.
	 */
	@Override
	public void onSelectionChanged(final int crystalVoiceStatus, final int megaphoneStatus, boolean motion) {
		SbxLog.logDebug(LOG_TAG, "[onMainCrystalVoiceListUpdate]");

		final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		subTitle = CrystalVoiceCards.titles.get(crystalVoiceStatus);

		try {
			final FragmentLayout layoutA = this.mainLayout2;
			final FragmentLayout selectA = this.selectionLayout2;
			final View selectV = this.rootLayout
					.findViewById(R.id.selectionview1);
			final View selectV_1 = this.rootLayout
					.findViewById(R.id.selectionview2);
			final View selectV_2 = this.rootLayout
					.findViewById(R.id.selectionview3);

			final String cardKey = CrystalVoiceCards.cardKeyList.get(crystalVoiceStatus);

			final Fragment fragment;
			if (cardKey.equalsIgnoreCase("card_CrystalVoiceSmartVolumeCards")) {
				final SelectionCrystalVoiceSmartVolumeFragment selection = new SelectionCrystalVoiceSmartVolumeFragment();
				selection.setCallbackFragment(this.currentFragment);
				selection.setHostState(false, this);
				fragment = selection;
			} else if (cardKey.equalsIgnoreCase("card_CrystalVoiceVoiceFocusCards")) {
				final SelectionCrystalVoiceVoiceFocusFragment selection = new SelectionCrystalVoiceVoiceFocusFragment();
				selection.setCallbackFragment(this.currentFragment);
				selection.setHost(false, this);
				fragment = selection;
			} else if (cardKey.equalsIgnoreCase("card_CrystalVoiceMicBeamCards")) {
				final SelectionFragment selection = new SelectionFragment();
				selection.setParentFragment(this.currentFragment);
				selection.setHost(false, this);
				fragment = selection;
			} else if (cardKey.equalsIgnoreCase("card_CrystalVoiceVoiceEffectCards")) {
				final VoiceEffectSelectionFragment selection = new VoiceEffectSelectionFragment();
				selection.setCallbackFragment(this.currentFragment);
				selection.setHostMode(false, this);
				fragment = selection;
			} else {
				fragment = null;
			}

			fragment.onCreate(null);
			final View myView = fragment.onCreateView(mInflater, selectA, null);
			myView.setTag(fragment);

			for (int i = 0; i < selectA.getChildCount(); i++) {
				final View child = selectA.getChildAt(i);
				if (child != null) {
					Fragment oldFragment = (Fragment) child.getTag();
					if (oldFragment != null) {
						oldFragment.onPause();
						oldFragment.onStop();
						oldFragment.onDestroy();
					}
					child.setTag(null);
				}
			}

			selectA.removeAllViews();
			selectA.addView(myView);
			fragment.onActivityCreated(null);
			fragment.onStart();
			fragment.onResume();

			// panelState is set to 1 before the slide views are chosen, so selectionview2 always
			// slides in and the main panel out.
			this.panelState = 1;

			View slideInView = null;
			View slideOutView = null;
			if (panelState >= 1) {
				slideInView = selectV_1;
			} else {
				slideInView = this.mainFragmentLayout;
			}
			if (panelState >= 1) {
				slideOutView = this.mainFragmentLayout;
			} else {
				slideOutView = selectV_1;
			}

			refreshTitleAndTabs();

			final FragmentLayout focusLayout = (FragmentLayout) this.rootLayout
					.findViewById(R.id.popup_main1_with_tab_bar);
			if (focusLayout != null) {
				focusLayout.setTouchEnabled(false);
			}

			animateBackgroundSlide(this.panelState, true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (this.slideOutAnimator != null) {
					if (this.slideOutAnimator.isStarted()) {
						this.slideOutAnimator.end();
					}
				}

				if (this.slideInAnimator != null) {
					if (this.slideInAnimator.isStarted()) {
						this.slideInAnimator.end();
					}
				}
			} else {
				if (this.slideOutAnimator != null) {
					if (this.slideOutAnimator.isRunning()) {
						this.slideOutAnimator.end();
					}
				}

				if (this.slideInAnimator != null) {
					if (this.slideInAnimator.isRunning()) {
						this.slideInAnimator.end();
					}
				}
			}

			if (slideOutView != null) {
				this.slideOutAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext,
								R.animator.layout_slideleft_out);
				this.slideOutAnimator.setStartDelay(0);
				this.slideOutAnimator.setTarget(slideOutView);
				this.slideOutAnimator.addListener(new OverlayHideAnimator(
						this, slideOutView));
				this.slideOutAnimator.start();
			}

			if (slideInView != null) {
				this.slideInAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext,
								R.animator.layout_slideleft_in);
				this.slideInAnimator.setStartDelay(0);
				this.slideInAnimator.setTarget(slideInView);
				this.slideInAnimator.addListener(new OverlayShowAnimator(this,
						slideInView));
				this.slideInAnimator.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (this.appIconView != null) {
			this.appIconView.setClickable(true);
		}

		if (this.appIconBack != null) {
			this.appIconBack.setImageResource(R.drawable.ic_zii_sbx_hud_back);
		}
	}

	/**
	 * Page 2 counterpart: only the voice-effect card key has a selection fragment, which goes into
	 * selectionLayout3 before selectionview3 slides in with panelState 1.
	 */
	@Override
	public void onDialChanged(final int poweredState, final int micVolume, boolean panel) {
		SbxLog.logDebug(LOG_TAG, "[onMainMegaphoneListUpdate]");

		final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		subTitle = MegaphoneCards.titles.get(poweredState);

		try {
			final FragmentLayout layoutA = this.mainLayout3;
			final FragmentLayout selectA = this.selectionLayout3;
			final View selectV = this.rootLayout
					.findViewById(R.id.selectionview1);
			final View selectV_1 = this.rootLayout
					.findViewById(R.id.selectionview2);
			final View selectV_2 = this.rootLayout
					.findViewById(R.id.selectionview3);

			final String cardKey = MegaphoneCards.values.get(poweredState);

			final Fragment fragment;
			if (cardKey.equalsIgnoreCase("card_MegaphoneVoiceEffectCards")) {
				final SelectionMegaphoneFragment selection = new SelectionMegaphoneFragment();
				selection.setParentFragment(this.currentFragment);
				selection.setHost(false, this);
				fragment = selection;
			} else {
				fragment = null;
			}

			fragment.onCreate(null);
			final View myView = fragment.onCreateView(mInflater, selectA, null);
			myView.setTag(fragment);

			for (int i = 0; i < selectA.getChildCount(); i++) {
				final View child = selectA.getChildAt(i);
				if (child != null) {
					Fragment oldFragment = (Fragment) child.getTag();
					if (oldFragment != null) {
						oldFragment.onPause();
						oldFragment.onStop();
						oldFragment.onDestroy();
					}
					child.setTag(null);
				}
			}

			selectA.removeAllViews();
			selectA.addView(myView);
			fragment.onActivityCreated(null);
			fragment.onStart();
			fragment.onResume();

			this.panelState = 1;

			View slideInView = null;
			View slideOutView = null;
			if (panelState >= 1) {
				slideInView = selectV_2;
			} else {
				slideInView = this.mainFragmentLayout;
			}
			if (panelState >= 1) {
				slideOutView = this.mainFragmentLayout;
			} else {
				slideOutView = selectV_2;
			}

			refreshTitleAndTabs();

			final FragmentLayout focusLayout = (FragmentLayout) this.rootLayout
					.findViewById(R.id.popup_main1_with_tab_bar);
			if (focusLayout != null) {
				focusLayout.setTouchEnabled(false);
			}

			this.animateBackgroundSlide(this.panelState, true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (this.slideOutAnimator != null) {
					if (this.slideOutAnimator.isStarted()) {
						this.slideOutAnimator.end();
					}
				}

				if (this.slideInAnimator != null) {
					if (this.slideInAnimator.isStarted()) {
						this.slideInAnimator.end();
					}
				}
			} else {
				if (this.slideOutAnimator != null) {
					if (this.slideOutAnimator.isRunning()) {
						this.slideOutAnimator.end();
					}
				}

				if (this.slideInAnimator != null) {
					if (this.slideInAnimator.isRunning()) {
						this.slideInAnimator.end();
					}
				}
			}

			if (slideOutView != null) {
				this.slideOutAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext,
								R.animator.layout_slideleft_out);
				this.slideOutAnimator.setStartDelay(0);
				this.slideOutAnimator.setTarget(slideOutView);
				this.slideOutAnimator.addListener(new OverlayHideAnimator(
						this, slideOutView));
				this.slideOutAnimator.start();
			}

			if (slideInView != null) {
				this.slideInAnimator = (AnimatorSet) AnimatorInflater
						.loadAnimator(this.mContext,
								R.animator.layout_slideleft_in);
				this.slideInAnimator.setStartDelay(0);
				this.slideInAnimator.setTarget(slideInView);
				this.slideInAnimator.addListener(new OverlayShowAnimator(this,
						slideInView));
				this.slideInAnimator.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (this.appIconView != null) {
			this.appIconView.setClickable(true);
		}

		if (this.appIconBack != null) {
			this.appIconBack.setImageResource(R.drawable.ic_zii_sbx_hud_back);
		}
	}

	/**
	 * Acts on this service's window only: marks the popup shown, registers a data-source listener,
	 * requests a sync when no activity is visible, and refreshes with initLayout true so the pages
	 * are rebuilt. Returns false for every id.
	 */
	@Override
	public boolean onShow(final int id, final StandOutWindowHolder window) {
		if (id == this.windowId) {
			SbxLog.logInfo(LOG_TAG, "[onShow]");

			DeviceControl.popupShown = true;

			if (!this.monitorStarted) {
				DeviceControl.init(this);
			}

			dataSourceListener = new ConsoleBroadcastCallback(this);
			DeviceControl.addListener(
					dataSourceListener, false);

			try {
				// Sync is requested when setup is already done or setupSyncAdapter returns false;
				// with ||, setupSyncAdapter is called only when setup is not done yet.
				if (!DeviceControl.activityVisible
						&& (AppPreferences.isSyncAdapterSetupDone(this.mContext)
								|| !((SbxApplication) getApplication()).setupSyncAdapter())) {
					((SbxApplication) getApplication()).notifySync(true);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			// initLayout true makes refreshDataState close any open panel and tear the pages down
			// before scheduling the rebuild.
			this.refreshDataState(true);

			try {
				AnalyticsUtils.trackView((SbxApplication) getApplication(),
						"iRoar Dashboard");
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Undoes onShow for this window: removes the listener, stops the alert sound, requests a sync
	 * when no activity is visible, closes the analytics screen, and resets the panels so the next
	 * show starts from an empty main panel.
	 */
	@Override
	public boolean onClose(final int id, final StandOutWindowHolder window) {
		if (id == this.windowId) {
			SbxLog.logInfo(LOG_TAG, "[onClose]");

			DeviceControl.popupShown = false;

			if (dataSourceListener != null) {
				DeviceControl.removeListener(dataSourceListener);
				dataSourceListener = null;
			}

			try {
				if (alertRingtone != null) {
					alertRingtone.stop();
					alertRingtone = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (!DeviceControl.activityVisible) {
					((SbxApplication) getApplication()).notifySync(true);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				AnalyticsUtils.stopScreen((SbxApplication) getApplication());
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				AnalyticsUtils.sendSessionStart((SbxApplication) getApplication());
			} catch (Throwable t) {
				t.printStackTrace();
			}

			this.resetPanels();
		}

		return false;
	}

	/**
	 * Requests a tab switch, only while no selection panel is open. With a pager it jumps to the
	 * page without smooth scrolling; without one it posts message 2, 3 or 4 for tabs 0, 1 or 2
	 * after removing all three, so only the latest request stays queued. A request for the
	 * already-built tab is ignored, and any other index does nothing.
	 */
	public void selectTab(int index) {
		SbxLog.logDebug(LOG_TAG, "[onTabSelected]");

		if (this.panelState <= 0) {
			try {
				if (index == 0) {
					if (currentTab != 0 || !tabChangePending) {
						if (viewPager != null) {
							this.viewPager.setCurrentItem(0, false);
						} else {
							if (this.uiHandler != null) {
								this.uiHandler.removeMessages(2);
								this.uiHandler.removeMessages(3);
								this.uiHandler.removeMessages(4);
								this.uiHandler.sendEmptyMessage(2);
							}
						}
					}
				} else if (index == 1) {
					if (currentTab != 1 || !tabChangePending) {
						if (this.viewPager != null) {
							this.viewPager.setCurrentItem(1, false);
						} else {
							if (this.uiHandler != null) {
								this.uiHandler.removeMessages(2);
								this.uiHandler.removeMessages(3);
								this.uiHandler.removeMessages(4);
								this.uiHandler.sendEmptyMessage(3);
							}
						}
					}
				} else if (index == 2) {
					if (currentTab != 2 || !tabChangePending) {
						if (this.viewPager != null) {
							this.viewPager.setCurrentItem(2, false);
						} else {
							if (this.uiHandler != null) {
								this.uiHandler.removeMessages(2);
								this.uiHandler.removeMessages(3);
								this.uiHandler.removeMessages(4);
								this.uiHandler.sendEmptyMessage(4);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Repeats selectTab's already-built test before calling it; for an index outside 0..2 the test
	 * passes and selectTab then does nothing.
	 */
	public void selectTabIfChanged(int index) {
		final boolean changed;
		if (index == 0) {
			changed = currentTab != 0 || !tabChangePending;
		} else if (index == 1) {
			changed = currentTab != 1 || !tabChangePending;
		} else {
			changed = index != 2 || currentTab != 2 || !tabChangePending;
		}

		if (changed) {
			try {
				selectTab(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With a panel open the subtitle goes in the main line and the app title below it; otherwise
	 * the app title stands alone, with an offline marker in the second line while offline mode is
	 * on. The main line is then shrunk to fit its width, and any failure is printed.
	 */
	public void updateAppTitle() {
		try {
			if (this.rootLayout != null) {
				final View titleView = this.rootLayout
						.findViewById(R.id.popup_title);
				final TextView titleMain = (TextView) this.rootLayout
						.findViewById(R.id.apptitle1);
				final TextView titleSub = (TextView) this.rootLayout
						.findViewById(R.id.apptitle2);

				if (panelState > 0) {
					if (titleMain != null) {
						titleMain.setText(subTitle);
						titleMain.setVisibility(View.VISIBLE);
						titleMain.setSelected(true);
					}

					if (titleSub != null) {
						titleSub.setText(appTitle);
						titleSub.setVisibility(View.VISIBLE);
					}
				} else {

					if (titleMain != null) {
						titleMain.setText(appTitle);
						titleMain.setVisibility(View.VISIBLE);
						titleMain.setSelected(true);
					}

					if (titleSub != null) {
						titleSub.setVisibility(View.GONE);
					}

					if (DeviceControl.offlineMode && titleSub != null) {
						titleSub.setText("Offline (EXPERIMENTAL)");
						titleSub.setVisibility(View.VISIBLE);
					}

				}

				if (titleMain != null) {

					if (Utils.displayMetrics == null) {
						Utils.displayMetrics = this
								.getResources().getDisplayMetrics();
					}
					// The fit width is the view width less 5 dp; before layout the width is 0, so
					// the text size is left as it was.
					final int maxWidth = (titleMain.getWidth() - (int) Utils
							.dpToPx(5.0F));

					if (maxWidth > 0) {
						// Example: a title that still exceeds the width at 13 sp ends at 12 sp
						// even if it does not fit there; one that fits at 18 sp keeps 18.
						int textSize = 18;

						final String text = (String) titleMain.getText();

						if (text != null) {
							final TextPaint p = new TextPaint();

							p.density = Utils.displayMetrics.density;

							p.setTextSize((int) Utils.spToPx(18));

							// shrink the title until it fits, down to 12sp
							while (Utils.textExceedsWidth(text, maxWidth, p) && textSize > 12) {
								textSize--;
								p.setTextSize((int) Utils.spToPx(textSize));
							}
						}

						titleMain.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
					}
				}

				if (titleMain != null) {
					titleMain.requestLayout();
					titleMain.invalidate();
				}

				if (titleSub != null) {
					titleSub.requestLayout();
					titleSub.invalidate();
				}

				if (titleView != null) {
					titleView.requestLayout();
					titleView.invalidate();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void notifyTabsChanged(int index) {
		if (this.tabStrip != null) {
			this.tabStrip.notifyPageTabsChanged();
		}
	}

	public void refreshTitleAndTabs() {
		this.updateAppTitle();
		notifyTabsChanged(this.currentTab);
	}

	/**
	 * Cancels a pending message 19, initialises the service if it has not started, and returns the
	 * local binder for bind_local; every other bind, with or without bind_sbxconsolelink, gets the
	 * link binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		SbxLog.logDebug(LOG_TAG, "[onBind]");

		if (this.uiHandler != null) {
			this.uiHandler.removeMessages(19);
		}

		if (!this.serviceStarted) {
			this.handleIntent(intent);
		}

		if (intent != null && intent.getBooleanExtra("bind_local", false)) {
			return this.localBinder;
		} else if (intent != null
				&& intent.getBooleanExtra("bind_sbxconsolelink", false)) {
			return this.sbxConsoleLinkBinder;
		} else {
			return this.sbxConsoleLinkBinder;
		}
	}

	/**
	 * Re-fits the window after a screen change: it recomputes the size like getParams, then moves
	 * the window proportionally onto the new screen and clamps it like onMove. A window at its
	 * right-aligned default stays right-aligned on the new width.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		SbxLog.logDebug(LOG_TAG, "[onConfigurationChanged]");

		super.onConfigurationChanged(newConfig);

		final int oldWidth = this.screenWidth;
		int oldHeight = this.screenHeight;

		updateOrientation();

		if (Utils.displayMetrics == null) {
			Utils.displayMetrics = getResources().getDisplayMetrics();
		}

		StandOutWindowHolder window = this.getWindow(this.windowId);

		if (this.dockedMode) {
			this.popupPadding = 0;
		} else {
			this.popupPadding = (int) Utils.dpToPx(10.0F);

			if (window != null) {
				View view = window.findViewById(R.id.popup_frame);
				if (view != null) {
					this.popupPadding = view.getPaddingLeft();
				}
			}
		}

		int screenMin = Math.min(this.screenWidth, this.screenHeight);

		if (screenMin <= 0) {
			screenMin = (int) Utils.dpToPx(220.0F);
		}

		final int bodyWidth = (int) Utils.dpToPx(this.dockedMode ? 426.0F : 360.0F);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			screenMin += (int) Utils.dpToPx(25.0F);
		}

		if (!dockedMode) {
			screenMin -= (int) Utils.dpToPx(112.0F);
			if (screenMin < (int) Utils.dpToPx(538.0F)) {
				screenMin = (int) Utils.dpToPx(538.0F);
			}
		}

		final int shadowL = this.popupPadding;
		final int shadowT = this.popupPadding;

		final int width = bodyWidth + this.popupPadding * 2;
		final int height = screenMin + this.popupPadding * 2;

		final int newWidth = this.screenWidth;
		int newH = this.screenHeight;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Both heights gain 25 dp from API 17 so the proportion below compares them on the
			// same basis.
			oldHeight += (int) Utils.dpToPx(25.0F);
			newH += (int) Utils.dpToPx(25.0F);
		}

		if (window == null) {
			return;
		}

		StandOutLayoutParams params = window.getLayoutParams();
		if (params == null) {
			return;
		}

		int nx = (newWidth - bodyWidth - shadowL);
		int ny;
		int ox = params.x;
		int oy = params.y;

		// keep the window at the same relative position on the new screen size
		if (ox < oldWidth - bodyWidth - shadowL) {
			// Left of the default x the window scales with the width: ox 100 going from width 720
			// to 1280 gives 100 * 1280 / 720 = 177 after integer division; at or beyond -padding
			// it pins to -padding.
			if (ox <= -shadowL) {
				nx = -shadowL;
			} else {
				nx = (ox * newWidth) / oldWidth;
			}
		}

		// The same proportional rule applies to y, with the top pinned at -padding.
		if (oy <= -(shadowT)) {
			ny = -(shadowT);
		} else {
			ny = (oy * newH) / oldHeight;
		}

		int minRange = (int) Utils.dpToPx(220.0F);
		if (nx >= newWidth - minRange) {
			nx = newWidth - minRange;
		} else {
			if (nx <= minRange - width) {
				nx = minRange - width;
			}
		}

		if (ny >= newH - minRange) {
			ny = newH - minRange;
		} else {
			if (ny <= -(shadowT) - (int) Utils.dpToPx(0.0F)) {
				ny = -(shadowT) - (int) Utils.dpToPx(0.0F);
			}
		}

		// Size and position are committed together in one edit.
		window.edit()
				.setSize(width, height).setPosition(nx, ny)
				.commit();
	}

	/**
	 * Resets every flag before super.onCreate, then measures the screen and registers
	 * statusReceiver for connectivity and A2DP connection changes plus the bottom-bar animation
	 * action.
	 */
	@Override
	public void onCreate() {
		SbxLog.logDebug(LOG_TAG, "[onCreate]");

		this.mContext = this;

		this.serviceStarted = false;
		this.exitRequested = false;
		this.dockedMode = false;
		this.tabChangePending = false;
		this.refreshDevice = false;
		this.notificationShown = false;
		this.receiversRegistered = false;
		this.popupVisible = false;
		this.windowSlidRight = false;

		this.panelMode = 0;

		super.onCreate();

		updateOrientation();

		if (!this.receiversRegistered) {
			try {
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
				filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
				// The same receiver is registered with two filters; the single unregisterReceiver
				// call in onDestroy removes both registrations.
				registerReceiver(this.statusReceiver, filter);

				IntentFilter filterB = new IntentFilter();
				filterB.addAction("com.fennolor.apps.sbxconsole.action.ANIMATE_BOTTOMBAR");
				registerReceiver(this.statusReceiver, filterB);

				this.receiversRegistered = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unregisters the receiver, clears the handler queue and, unless an exit was requested,
	 * broadcasts the START_SERVICE action after teardown.
	 */
	@Override
	public void onDestroy() {
		if (this.receiversRegistered) {
			try {
				unregisterReceiver(this.statusReceiver);
				this.receiversRegistered = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Codes 0 to 19 cover every what value this class posts, so none of its queued messages
		// runs after destroy.
		if (this.uiHandler != null) {
			for (int i = 0; i < 20; i++) {
				this.uiHandler.removeMessages(i);
			}
		}

		super.onDestroy();

		this.serviceStarted = false;
		this.mContext = null;
		SbxLog.logDebug(LOG_TAG, "[onDestroy]");

		if (this.exitRequested) {
			SbxLog.logInfo(LOG_TAG, "[onDestroy] SbxConsole exit.");
		} else {

			Intent intent = new Intent();
			intent.setAction("com.fennolor.apps.sbxconsole.action.START_SERVICE");
			sendBroadcast(intent);
		}
	}

	@Override
	public void onRebind(Intent intent) {
		SbxLog.logDebug(LOG_TAG, "[onRebind]");
	}

	/**
	 * Dispatches start intents: exit schedules message 19 and skips the base class; otherwise the
	 * first start runs handleIntent, refresh rebuilds the window, refresh_device reloads services
	 * and fire_notification posts message 17. Then close, scroll_right, scroll_left or the POPUP
	 * and DOCK actions change the window. START_STICKY lets the system restart the service with a
	 * null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SbxLog.logDebug(LOG_TAG, "[onStartCommand]");

		if (this.uiHandler != null) {
			this.uiHandler.removeMessages(19);
		}

		// An exit request marks exitRequested so onDestroy skips the restart broadcast.
		if (intent != null && intent.getBooleanExtra("exit", false)) {
			this.exitRequested = true;

			if (this.uiHandler != null) {
				this.uiHandler.removeMessages(19);
				this.uiHandler.sendEmptyMessageDelayed(19, 200L);
			}
		} else {
			if (intent != null
					&& intent.getBooleanExtra("refresh_device", false)) {
				// Set before handleIntent so initServices defers its refresh to message 6, and
				// cleared again once the intent has been handled.
				this.refreshDevice = true;
			}

			if (!this.serviceStarted) {
				handleIntent(intent);
			} else if (intent != null
					&& intent.getBooleanExtra("refresh", false)) {
				// refresh removes every window and reruns handleIntent; a window that was visible
				// is shown again and, if it had been slid right, slid right again.
				removeAllWindows(false);
				this.serviceStarted = false;
				handleIntent(intent);

				if (this.popupVisible) {
					show(0);
					if (this.windowSlidRight) {
						slideWindowRight();
					}
				}
			} else if (intent != null
					&& intent.getBooleanExtra("refresh_device", false)) {

				initServices();
			} else if (intent != null
					&& intent.getBooleanExtra("fire_notification", false)
					&& this.uiHandler != null) {

				this.uiHandler.removeMessages(17);
				this.uiHandler.sendEmptyMessage(17);
			}

			this.refreshDevice = false;

			if (intent != null && intent.getBooleanExtra("close", false)) {

				closeAll();

				this.popupVisible = false;
				this.windowSlidRight = false;
			} else {
				// Scrolling applies only to a visible docked window and only toward the side it is
				// not already on.
				if (this.dockedMode && this.popupVisible &&
						!this.windowSlidRight && intent != null &&
						intent.getBooleanExtra("scroll_right", false)) {

					slideWindowRight();
				} else if (this.dockedMode && this.popupVisible &&
						this.windowSlidRight && intent != null &&
						intent.getBooleanExtra("scroll_left", false)) {

					slideWindowLeft();
				} else if (intent != null && intent.getAction() != null) {

					String action = intent.getAction();
					if (action
							.equalsIgnoreCase("com.fennolor.apps.sbxconsole.action.POPUP")) {
						// POPUP toggles the popup: an open one is closed, a closed one is shown
						// and a CLOSE_APP broadcast restricted to this package is sent.
						this.dockedMode = false;

						if (this.popupVisible) {

							closeAll();

							this.popupVisible = false;
							this.windowSlidRight = false;
						} else {

							this.popupVisible = true;
							this.windowSlidRight = false;

							show(0);

							final Intent exitIntent = new Intent();
							exitIntent.setPackage(this.getPackageName());
							exitIntent
									.setAction("com.fennolor.apps.sbxconsole.action.CLOSE_APP");
							sendBroadcast(exitIntent);
						}
					} else if (action
							.equalsIgnoreCase("com.fennolor.apps.sbxconsole.action.DOCK")) {

						// DOCK always rebuilds: existing windows are removed and the window is
						// shown again in docked mode, so getParams, getFlags and
						// createAndAttachView take their docked branches.
						this.dockedMode = true;

						removeAllWindows(false);

						this.popupVisible = true;
						this.windowSlidRight = false;

						show(0);

						final Intent exitIntent = new Intent();
						exitIntent.setPackage(this.getPackageName());
						exitIntent
								.setAction("com.fennolor.apps.sbxconsole.action.CLOSE_APP");
						sendBroadcast(exitIntent);
					}
				}
			}

			super.onStartCommand(intent, flags, startId);
		}

		return START_STICKY;
	}

	/**
	 * Returning false asks the system not to call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		SbxLog.logDebug(LOG_TAG, "[onUnbind]");
		return false;
	}

}
