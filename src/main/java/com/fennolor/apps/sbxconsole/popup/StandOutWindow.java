/*
 * Service base class that shows floating windows over other apps. Each window is a
 * StandOutWindowHolder kept in a SparseArray by id. A show intent from getShowIntent reaches
 * onStartCommand, and show() then builds the holder, lets the subclass attach its view and give
 * its params, asks onShow whether to cancel, and adds the window through the WindowManager. The
 * first window added puts the service in the foreground with a notification. removeAllWindows
 * closes windows one by one, each unless onClose cancels, and leaves the foreground once none is
 * left.
 */
package com.fennolor.apps.sbxconsole.popup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fennolor.apps.sbxconsole.R;
import com.fennolor.apps.sbxconsole.SbxLog;
import com.fennolor.apps.sbxconsole.popup.ui.StandOutWindowHolder;

/**
 * A service that shows floating windows over other apps through the WindowManager. While any
 * window is shown the service runs in the foreground with a persistent notification. The subclass
 * builds each window's view and geometry and is told of its show, close, move and key events.
 */
public abstract class StandOutWindow extends Service {

    private static final String LOG_TAG = "SbxConsole.StandOutWindow";

    private static final String ACTION_SHOW = "com.fennolor.apps.sbxconsole.popup.action.SHOW";
    private static final String EXTRA_ID = "id";

    private static final String CHANNEL_ID = "popup";
    /**
     * Fixed id of the foreground notification; every startForeground call uses it, so there is at
     * most one such notification.
     */
    private static final int PERSISTENT_NOTIFICATION_ID = 836868860;

    /**
     * Holds only windows that were actually added to the WindowManager, because show() puts an
     * entry only after addView succeeds.
     */
    private final SparseArray<StandOutWindowHolder> windows = new SparseArray<StandOutWindowHolder>();

    private WindowManager windowManager;

    /**
     * The intent that shows window id of the given service.
     */
    public static Intent getShowIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        // The id travels as an int extra; onStartCommand reads it with default 0 when it is
        // missing.
        return new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id);
    }

    /** App name: the persistent notification's title. */
    public abstract String getAppName();

    /** App icon: the persistent notification's small icon. */
    public abstract int getAppIcon();

    /** Theme the windows' views are inflated with; 0 for none. */
    public abstract int getThemeStyle();

    /** Called before every window is closed by closeAll(); true cancels. */
    public abstract boolean onCloseAll();

    /** WindowFlags bits of window id. */
    public int getFlags(int id) {
        // By default no bits are set, so a window has no FLAG_POPUP and the holder does not drag
        // it.
        return 0;
    }

    /** Text of the persistent notification. */
    public abstract String getPersistentNotificationMessage(int id);

    /** Intent the persistent notification starts; null for none. */
    public abstract Intent getPersistentNotificationIntent(int id);

    /** Creates window id's view inside the given frame. */
    public abstract void createAndAttachView(int id, FrameLayout frame);

    /** Position and size of window id. */
    public abstract StandOutLayoutParams getParams(int id, StandOutWindowHolder window);

    /**
     * Called while window id is dragged, after its layout params took the new position and before
     * they are committed; the subclass may change them.
     */
    public abstract void onMove(int id, StandOutWindowHolder window, View view, MotionEvent event);

    /** A key event for window id; true consumes it. */
    public abstract boolean onKeyEvent(int id, StandOutWindowHolder window, KeyEvent event);

    /** Called before window id is added to the screen; true cancels. */
    public abstract boolean onShow(int id, StandOutWindowHolder window);

    /** Called before window id is removed from the screen; true cancels. */
    public abstract boolean onClose(int id, StandOutWindowHolder window);

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any window exists, because show() and removeAllWindows use it.
        this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The holders are created with this service as their context, so a theme set here applies
        // to the views inflated into them.
        if (getThemeStyle() != 0) {
            setTheme(getThemeStyle());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents that are null or carry any other action start nothing but still return normally.
        if (intent != null && ACTION_SHOW.equals(intent.getAction())) {
            show(intent.getIntExtra(EXTRA_ID, 0));
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service on
        // its own with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing false avoids calling stopSelf from a service that is already being destroyed.
        removeAllWindows(false);
        super.onDestroy();
    }

    /**
     * Shows window id, unless it is shown already. The first window shown puts the service in
     * the foreground.
     */
    public final void show(int id) {
        // A second show for an id already on the screen does nothing: it builds no new view and
        // asks the subclass nothing.
        if (this.windows.get(id) != null) {
            return;
        }

        final StandOutWindowHolder window = new StandOutWindowHolder(this, id);
        createAndAttachView(id, window);
        window.setLayoutParams(getParams(id, window));

        // onShow sees the finished holder with its view and params, and returning true drops it
        // before it ever reaches the screen.
        if (onShow(id, window)) {
            return;
        }

        try {
            this.windowManager.addView(window, window.getLayoutParams());
        } catch (RuntimeException e) {
            // e.g. the user has not allowed this app to draw over other apps
            SbxLog.logError(LOG_TAG, "[show] window " + id + " not added", e);
            // The id is not stored, so a later show for the same id tries again from scratch.
            return;
        }

        this.windows.put(id, window);
        // A size of 1 right after the put means this is the first window, so the notification text
        // comes from this window's id.
        if (this.windows.size() == 1) {
            startForeground(PERSISTENT_NOTIFICATION_ID, buildNotification(id));
        }
    }

    /**
     * The shown window id, or null.
     */
    public final StandOutWindowHolder getWindow(int id) {
        return this.windows.get(id);
    }

    /**
     * Closes every window unless onCloseAll() cancels, then stops the service.
     */
    public final void closeAll() {
        // onCloseAll is asked once, and its answer decides for all windows at once.
        if (!onCloseAll()) {
            removeAllWindows(true);
        }
    }

    /**
     * Closes every window. When none is left the service leaves the foreground and, if stop is
     * true, stops itself.
     */
    public final void removeAllWindows(boolean stop) {
        // The loop walks the array from the end because remove() shifts the later entries; going
        // downwards keeps the indexes still to visit valid. For example, with ids {3, 7}, 7 at
        // index 1 goes first and then 3 at index 0.
        for (int i = this.windows.size() - 1; i >= 0; i--) {
            final int id = this.windows.keyAt(i);
            final StandOutWindowHolder window = this.windows.valueAt(i);

            if (onClose(id, window)) {
                // A window the subclass refuses to close stays both on the screen and in the
                // array.
                continue;
            }
            this.windows.remove(id);
            this.windowManager.removeView(window);
        }

        // If any window remains, the service keeps its foreground state and does not stop.
        if (this.windows.size() == 0) {
            stopForeground(true);
            if (stop) {
                stopSelf();
            }
        }
    }

    private Notification buildNotification(int id) {
        final Notification.Builder builder;
        // From Android O on, a notification needs a channel; creating a channel that already
        // exists with this id is allowed and leaves it in place. IMPORTANCE_LOW shows the
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                            getString(R.string.popup_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setSmallIcon(getAppIcon()).setContentTitle(getAppName()).setContentText(getPersistentNotificationMessage(id)).setOngoing(true);

        final Intent intent = getPersistentNotificationIntent(id);
        if (intent != null) {
            // The window id serves as the request code, so each window's PendingIntent is
            // separate. FLAG_UPDATE_CURRENT replaces the extras of an existing one, and
            // FLAG_IMMUTABLE is set because newer Android versions require a mutability flag. The
            // intent is delivered to a service, not to an activity.
            builder.setContentIntent(PendingIntent.getService(this, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /**
     * A window's place on the screen: an overlay window, top-left based, that takes key focus
     * only once touched and may lie partly off the screen.
     */
    public static class StandOutLayoutParams extends WindowManager.LayoutParams {

        /**
         * Lower bounds that Editor.setSize applies; the constructor's w and h are not clamped to
         * them.
         */
        public final int minWidth;
        public final int minHeight;

        public StandOutLayoutParams(int id, int w, int h, int x, int y, int minWidth, int minHeight) {
            // From O on, only TYPE_APPLICATION_OVERLAY may draw over other apps. NOT_FOCUSABLE
            // leaves key input with the app below until the holder flips it; NOT_TOUCH_MODAL lets
            // touches outside the window pass through; WATCH_OUTSIDE_TOUCH sends them to the
            // holder as ACTION_OUTSIDE; LAYOUT_NO_LIMITS lets the window extend past the screen
            // edges.
            super(w, h,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            // With TOP|LEFT gravity, x and y are pixel offsets from the screen's top-left corner,
            // and the holder's drag code changes them directly.
            this.gravity = Gravity.TOP | Gravity.LEFT;
            this.x = x;
            this.y = y;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            // The title only labels the window for the system, for example in window dumps.
            setTitle("StandOutWindow " + id);
        }
    }
}
