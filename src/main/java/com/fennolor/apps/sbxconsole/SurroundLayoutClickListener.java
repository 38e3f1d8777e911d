/*
 * Handles a tap on the surround infographic by calling the fragment's selectItem with arguments 0,
 * 1, 0, then setting PresetCatalog.customFlagOne.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class SurroundLayoutClickListener implements View.OnClickListener {

    final CardListAdapter adapter;

    SurroundLayoutClickListener(CardListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.fragment.selectItem(adapter.fragment.listView, v, 0, 1, 0);
        PresetCatalog.customFlagOne = true;
    }
}
