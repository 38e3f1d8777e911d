/*
 * For message code 1, rebinds the owner fragment's card list if both its list view and adapter
 * exist; other codes are ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler {
	final MainCrystalVoiceFragment owner;
	RefreshHandler(MainCrystalVoiceFragment owner) {
		super();
		this.owner = owner;
	}
	public void handleMessage(Message msg) {
		switch (msg.what) {
		  case 1:
			  if (owner.listView != null && owner.adapter != null) {
				  owner.adapter.notifyDataSetChanged();
			  }
			  break;
		}
	}
}
