/*
 * Passes add-on thread progress on to MainFragment: onHtmlReady sets fileListPending, and each
 * later onQueryProgress reposts code 6 and, once that flag is set and AddOnsManager.pendingPath is
 * non-null, code 7 with a delay; onFinished does nothing.
 */
package com.fennolor.apps.sbxconsole;

class FragmentEventListener implements AddOnsListener {
    final MainFragment fragment;

    FragmentEventListener(MainFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onHtmlReady(AddOnsThread device, String html, String presetHtml) {
        fragment.fileListPending = true;
    }

    @Override
    public void onQueryProgress(AddOnsThread device) {
        if (fragment.getHostContext() != null) {
            if (fragment.uiHandler != null) {
                fragment.uiHandler.removeMessages(6);
                fragment.uiHandler.sendEmptyMessage(6);
            }
            if (fragment.fileListPending && AddOnsManager.pendingPath != null) {
                if (fragment.uiHandler != null) {
                    fragment.uiHandler.removeMessages(7);
                    // Removing code 7 first means each progress event restarts the 800 ms wait, so
                    // code 7 runs only after 800 ms with no further progress.
                    fragment.uiHandler.sendEmptyMessageDelayed(7, 800);
                }
            }
        }
    }

    @Override
    public void onFinished(AddOnsThread device, boolean cancelled, boolean malformed) {
    }
}
