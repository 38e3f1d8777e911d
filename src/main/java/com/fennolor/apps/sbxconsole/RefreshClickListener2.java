/*
 * A second click handler with the same single effect: any click on its view calls cancelOperations
 * on the stored AddOnsDetailsActivity.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class RefreshClickListener2 implements View.OnClickListener
{
    final AddOnsDetailsActivity activity;
    RefreshClickListener2(AddOnsDetailsActivity addonsdetailsactivity)
    {
        super();
        activity = addonsdetailsactivity;
    }

    public void onClick(View view)
    {
        activity.cancelOperations();
    }

}
