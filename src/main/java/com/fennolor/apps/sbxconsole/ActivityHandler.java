/*
 * Turns integer message codes into calls on AddOnsDetailsActivity, so callback and listener
 * classes queue UI work instead of touching the activity directly. Codes 1 to 9 each log their
 * name and run one activity method, 10 and 11 show or hide the toolbar progress bar, and any other
 * code is ignored. The senders shown remove pending copies of a code before sending it, so a burst
 * of events leads to one run.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

class ActivityHandler extends Handler
{
    final AddOnsDetailsActivity activity;

    /**
     * Calls the no-argument Handler constructor, so messages are handled on the Looper of the
     * thread that creates this handler.
     */
    ActivityHandler(AddOnsDetailsActivity addonsdetailsactivity)
    {
        super();
        activity = addonsdetailsactivity;
    }

    public void handleMessage(Message message)
    {
        switch(message.what)
        {

        default:
            return;

        case 1: // '\001'
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[MSG_QUERY_APPLIST]");
            activity.queryAppList();
            break;

        case 2: // '\002'
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[MSG_QUERY_FILELIST]");
            activity.queryFileList();
            break;

        case 3: // '\003'
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[MSG_QUERY_HTMLPAGE]");
            activity.queryHtmlPage();
            break;

        case 4: // '\004'
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[MSG_SHOW_HTML]");
            activity.showBarForMode();
            break;

        case 5: // '\005'
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[MSG_UPDATE_PROGRESS]");
            activity.updateProgressView();
            break;

        case 6: // '\006'
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[MSG_REFRESH]");
            // Redraws the bar that matches barMode: 2 picks the high bar, 1 the middle bar, and
            // any other value, including 0, the low bar with false.
            if (activity.barMode == 2) {
                activity.showHighBar();
            } else if (activity.barMode == 1) {
                activity.showMidBar();
            } else {
                activity.showLowBar(false);
            }
            break;

        case 7: // '\007'
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[MSG_REFRESH_DEVICE]");
            activity.refreshDeviceState(false);
            break;

        case 8: // '\b'
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[MSG_UPDATE_INDICATOR]");
            activity.sendRefreshBroadcast();
            break;

        case 9: // '\t'
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[MSG_SYNC_BUTTON_PROFILE]");
            // Unlike code 8, this first syncs button profiles using activeContext and then sends
            // the same refresh broadcast.
            DeviceManager.syncButtonProfiles(activity.activeContext);
            activity.sendRefreshBroadcast();
            break;

        case 10:
            // findViewById returns null when the current layout has no toolbar_progressbar, so
            // codes 10 and 11 both check before changing visibility; GONE in code 11 also frees
            // the bar's layout space.
            ProgressBar progressBar = (ProgressBar)activity.findViewById(R.id.toolbar_progressbar);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            break;

        case 11:
            ProgressBar hiddenProgressBar = (ProgressBar)activity.findViewById(R.id.toolbar_progressbar);
            if (hiddenProgressBar != null) {
                hiddenProgressBar.setVisibility(View.GONE);
            }
            break;

        }

    }

}
