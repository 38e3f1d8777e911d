/*
 * Runs the repeating refresh for the Smart Volume fragment on the thread whose Looper it was
 * created on. Each MSG_REFRESH calls back into the fragment's restoreSelection and then
 * reschedules through the fragment's own handler field. Clearing refreshPending stops the loop
 * after the next tick.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;

/**
 * MSG_REFRESH resyncs the selection and, while refreshPending is true, schedules itself again every 1600 ms.
 * Pending copies are removed first so only one stays queued.
 */
class SelectionCrystalVoiceSmartVolumeRefreshHandler extends Handler {
	final SelectionCrystalVoiceSmartVolumeFragment fragment;

	SelectionCrystalVoiceSmartVolumeRefreshHandler(SelectionCrystalVoiceSmartVolumeFragment selectionFragment2) {
		fragment = selectionFragment2;
	}

	@Override
    public void handleMessage( Message msg )
    {
        switch( msg.what )
        {
        case SelectionCrystalVoiceSmartVolumeFragment.MSG_REFRESH:
			SbxLog.logDebug( SelectionCrystalVoiceSmartVolumeFragment.TAG, "[MSG_REFRESH]" );
        	// restoreSelection runs before the reschedule check. One refresh therefore still
        	// happens even after refreshPending has been cleared.
        	fragment.restoreSelection();
            if( fragment.handler != null )
            {
	            fragment.handler.removeMessages( SelectionCrystalVoiceSmartVolumeFragment.MSG_REFRESH );
	            if ( fragment.refreshPending )
	            {
		            fragment.handler.sendEmptyMessageDelayed( SelectionCrystalVoiceSmartVolumeFragment.MSG_REFRESH, 1600 );
	            }
            }
            break;
        default:
            break;
        }
    }
}
