/*
 * Click handler for an active card's button area that forwards the click to the fragment's
 * onItemClick, passing the stored position as both position and id.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class CardItemClickListener implements View.OnClickListener {
	final CrystalVoiceCardAdapter adapter;
	final int position;

	CardItemClickListener(CrystalVoiceCardAdapter mainListItemAdapter, int pos) {
		this.adapter = mainListItemAdapter;
		this.position = pos;
	}

	@Override
	public void onClick(View view) {
		this.adapter.fragment.onItemClick(this.adapter.fragment.listView, view, this.position, this.position);
	}
}
