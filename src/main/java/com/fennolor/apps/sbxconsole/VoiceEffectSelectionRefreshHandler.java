/*
 * Handles the fragment's MSG_REFRESH messages: each one makes the fragment reapply its selection,
 * then clears any other queued refresh and, while the fragment's isPolling flag is set, queues the
 * next one, so a single message keeps a slow poll going until the flag is cleared.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;

    /**
     * Bound to the looper of the thread that constructs the fragment. Each MSG_REFRESH syncs the
     * selection with the device's current effect.
     */
    class VoiceEffectSelectionRefreshHandler extends Handler {
        static final int MSG_REFRESH = 1;
        private static final long POLLING_DURATION2 = 1600L;

        private final VoiceEffectSelectionFragment fragment;

        VoiceEffectSelectionRefreshHandler(final VoiceEffectSelectionFragment f) {
            super();

            fragment = f;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case MSG_REFRESH:
                SbxLog.logDebug(VoiceEffectSelectionFragment.TAG, "[MSG_REFRESH]");

                // This runs before the re-arm check, so a message that arrives after polling
                // stopped still syncs the selection once.
                fragment.reapplySelection();

                // slow poll
                if (fragment.refreshHandler != null) {
                    // Drops pending duplicates so at most one refresh is queued. It re-arms every
                    // 1600ms only while isPolling is true.
                    fragment.refreshHandler.removeMessages(MSG_REFRESH);
                    if (fragment.isPolling) {
                        fragment.refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLLING_DURATION2);
                    }
                }

                // Messages with any other code are ignored.
                break;
            }
        }
    };
