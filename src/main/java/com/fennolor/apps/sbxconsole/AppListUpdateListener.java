/*
 * AddOnsListener that turns progress reports from the add-ons worker into messages on the owner's
 * UI handler; the finish and HTML callbacks are ignored.
 */
package com.fennolor.apps.sbxconsole;

class AppListUpdateListener implements AddOnsListener {
        final MainFragment owner;

        AppListUpdateListener(MainFragment owner) {
            this.owner = owner;
        }

        public void onQueryProgress(AddOnsThread device) {
            // Nothing is sent when the host context or handler is gone.
            if (owner.getHostContext() != null && owner.uiHandler != null) {
                // Each message is removed before it is resent, so a burst of progress reports
                // leaves at most one pending message of each kind; message 4, the app-list update,
                // goes out on every report.
                owner.uiHandler.removeMessages(4);
                owner.uiHandler.sendEmptyMessage(4);
                // The file list is queried (5) until it is ready, then only updated (6), and that
                // update is skipped while AddOnsManager.busy.
                if (!owner.fileListReady) {
                    if (owner.uiHandler != null) {
                        owner.uiHandler.removeMessages(5);
                        owner.uiHandler.sendEmptyMessage(5);
                    }
                } else {
                    if (!AddOnsManager.busy && owner.uiHandler != null) {
                        owner.uiHandler.removeMessages(6);
                        owner.uiHandler.sendEmptyMessage(6);
                    }
                }
            }
        }

        public void onFinished(AddOnsThread device, boolean wasCancelled, boolean hasError) {
        }

        public void onHtmlReady(AddOnsThread device, String url, String html) {
        }
    }
