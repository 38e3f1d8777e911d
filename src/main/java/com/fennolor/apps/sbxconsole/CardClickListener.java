/*
 * Sends a card-button click to the owning fragment's onItemClick. The position captured at
 * construction is passed as both the position and the row id.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class CardClickListener implements View.OnClickListener {

	final int position;

	final MegaphoneListAdapter adapter;

	CardClickListener(MegaphoneListAdapter paramMegaphoneListAdapter, int pos) {

		adapter = paramMegaphoneListAdapter;
		position = pos;
	}

	@Override
	public void onClick(View view) {

		adapter.owner.onItemClick(adapter.owner.listView, view, position, position);
	}
}
