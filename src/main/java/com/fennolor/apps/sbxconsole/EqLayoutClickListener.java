/*
 * Handles a tap on the EQ infographic by calling the fragment's selectItem with arguments 0, 0, 0,
 * then setting PresetCatalog.customFlagOne.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class EqLayoutClickListener implements View.OnClickListener {

    final CardListAdapter adapter;

    EqLayoutClickListener(CardListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.fragment.selectItem(adapter.fragment.listView, v, 0, 0, 0);
        PresetCatalog.customFlagOne = true;
    }
}
