/*
 * Click handler that schedules message 6 on the activity's UI handler, 50 ms after the latest
 * click.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class ScheduleRefreshClickListener implements View.OnClickListener {
    final ConsoleActivity activity;

    ScheduleRefreshClickListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        // With no handler yet, the click is ignored.
        if (activity.uiHandler != null) {
            // Removing pending copies first merges rapid clicks into a single message sent 50 ms
            // after the last one.
            activity.uiHandler.removeMessages(6);
            activity.uiHandler.sendEmptyMessageDelayed(6, 50);
        }
    }
}
