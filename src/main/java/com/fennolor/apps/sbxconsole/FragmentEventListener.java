package com.fennolor.apps.sbxconsole;

class FragmentEventListener implements DeviceListener {
    final MainAddOnsFragment fragment;

    FragmentEventListener(MainAddOnsFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onHtmlReady(SbxDevice device, String html, String presetHtml) {
        // Marks a file list as pending for onQueryProgress().
        fragment.fileListPending = true;
    }

    @Override
    public void onQueryProgress(SbxDevice device) {
        if (fragment.getHostContext() != null) {
            if (fragment.uiHandler != null) {
                fragment.uiHandler.removeMessages(6);
                // Removing before sending keeps at most one message 6 queued.
                fragment.uiHandler.sendEmptyMessage(6);
            }
            if (fragment.fileListPending && FileNaming.currentFile != null) {
                if (fragment.uiHandler != null) {
                    fragment.uiHandler.removeMessages(7);
                    // Re-armed on every progress event, so message 7 fires only 800 ms after the
                    // last one.
                    fragment.uiHandler.sendEmptyMessageDelayed(7, 800);
                }
            }
        }
    }

    @Override
    public void onFinished(SbxDevice device, boolean cancelled, boolean malformed) {
    }
}
