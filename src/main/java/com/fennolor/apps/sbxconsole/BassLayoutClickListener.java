/*
 * Handles a tap on the bass infographic by calling the fragment's selectItem on its list view with
 * arguments 0, 0, 0, then setting PresetCatalog.customFlagOne.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class BassLayoutClickListener implements View.OnClickListener {

    final CardListAdapter adapter;

    BassLayoutClickListener(CardListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.fragment.selectItem(adapter.fragment.listView, v, 0, 0, 0);
        PresetCatalog.customFlagOne = true;
    }
}
