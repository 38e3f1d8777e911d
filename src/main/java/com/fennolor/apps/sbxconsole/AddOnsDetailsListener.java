/*
 * Forwards finished add-on HTML to AddOnsDetailsActivity. Progress and finish callbacks do
 * nothing, while onHtmlReady stores both URLs, resets pageMode to 0 and queues message 4 on the
 * activity's UI handler.
 */
package com.fennolor.apps.sbxconsole;

class AddOnsDetailsListener implements AddOnsListener
{
    final AddOnsDetailsActivity activity;

    AddOnsDetailsListener(AddOnsDetailsActivity a)
    {
        activity = a;

        return;
    }

    @Override
    public void onQueryProgress(AddOnsThread device)
    {
        return;
    }

    @Override
    public void onFinished(AddOnsThread device, boolean hasInfo, boolean hasDetails)
    {
        return;
    }

    @Override
    public void onHtmlReady(AddOnsThread device, String infourl, String detailsurl)
    {
        // Results that arrive after activeContext is cleared are discarded. Any older pending
        // message 4 is removed first, so only one redraw is queued.
        if (activity.activeContext != null) {
            activity.infoUrl = infourl;
            activity.detailsUrl = detailsurl;
            activity.pageMode = 0;

            if (activity.uiHandler != null) {
                activity.uiHandler.removeMessages(4);
                activity.uiHandler.sendEmptyMessage(4);
            }
        }

        return;
    }
}
