/*
 * Action-mode callback for ProStudioSpeakerSoundModeFragment: it inflates the prostudio_actionmode
 * menu, titles the bar with the personal_sound string, shows the revert item and routes a revert
 * tap to fragment.revertPreset(). When the mode is torn down it clears the fragment's actionMode
 * and tells the fragment's listener it is done.
 */
package com.fennolor.apps.sbxconsole;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class ProStudioActionCallback implements ActionMode.Callback {
	ProStudioSpeakerSoundModeFragment fragment;
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean retval = false;
		SbxLog.logVerbose("SbxConsole.ProStudioSpeakerSoundModeFragment", "[onActionItemClicked]");
		
		if(item != null) {
			switch(item.getItemId()) {
			case R.id.prostudio_revert:
				fragment.revertPreset();
				retval = true;
				
				break;
			}
		}
		
		// Unhandled items return false so other handlers can act on them.
		return retval;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		fragment.getActivity().getMenuInflater().inflate(R.menu.prostudio_actionmode, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// The null check means onDone fires only the first time the mode is destroyed, while the
		// fragment still holds it.
		if(fragment.actionMode != null) {
			fragment.actionMode = null;
			
			if(fragment.listener != null)
				fragment.listener.onDone();
		}
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		if(mode != null && menu != null) {
			mode.setTitle(fragment.getHostContext().getResources().getString(R.string.personal_sound));

			MenuItem item = menu.findItem(R.id.prostudio_revert);
			
			if(item != null)
				item.setVisible(true);
		}
		
		return true;
	}
}
