/*
 * Handles taps on the selected grid cell's info button by asking the hosting ConsoleActivity to
 * refresh its main card, but only when the adapter's fragment runs with useActivity set. In popup
 * mode, with a null activity, or with another host, nothing happens.
 */
package com.fennolor.apps.sbxconsole;

import android.app.Activity;
import android.view.View;

// Click handler for the Item Info button
class InfoButtonClickListener implements View.OnClickListener {
    final SoundModeGridAdapter mAdapter;

    InfoButtonClickListener(SoundModeGridAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void onClick(View v) {
        try {
            if (mAdapter.fragment.useActivity) {
                Activity activity = mAdapter.fragment.getActivity();
                if (activity != null) {
                    if (activity instanceof ConsoleActivity)
                        ((ConsoleActivity)activity).refreshMainCard();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
