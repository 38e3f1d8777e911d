/*
 * Switches the details screen to page mode 1 only when connectionState is 2, isConnectedToSbx
 * holds and the device name passes isSbxName. It then queues a single code 4 message, which runs
 * showBarForMode; otherwise the click does nothing.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class ShowHtmlClickListener implements View.OnClickListener
{
    final AddOnsDetailsActivity activity;

    ShowHtmlClickListener(AddOnsDetailsActivity addonsdetailsactivity)
    {
        activity = addonsdetailsactivity;
    }

    public void onClick(View view)
    {
        if(ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx() && SbxBluetoothManager.isSbxName(ConsoleState.deviceName))
        {
            activity.pageMode = 1;
            if(activity.uiHandler != null)
            {
                activity.uiHandler.removeMessages(4);
                activity.uiHandler.sendEmptyMessage(4);
            }
        }
    }

}
