/*
 * Captures one card position at construction and, on tap, calls the adapter's fragment onItemClick
 * with the fragment's listView and the tapped view.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

/**
 * Forwards a card tap to the fragment's item click, passing the bound position as both position
 * and id.
 */
class SpeakerCardButtonClickListener implements View.OnClickListener {

    final CardListAdapter adapter;

    final int position;

    SpeakerCardButtonClickListener(CardListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.fragment.onItemClick(adapter.fragment.listView, v, position, position);
    }
}
