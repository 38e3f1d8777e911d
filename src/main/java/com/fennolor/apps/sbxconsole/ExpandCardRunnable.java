/*
 * Expands the cached card automatically while the stored auto-expand flag is unset.
 */
package com.fennolor.apps.sbxconsole;

class ExpandCardRunnable implements Runnable {

    final CardListAdapter adapter;

    ExpandCardRunnable(CardListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        if (!AppPreferences.isAutoExpandDone(adapter.fragment.getHostContext())) {
            // The flag is saved before the expand checks run, so even when no mid layout is cached
            // or the card is already expanded, later runs do nothing.
            AppPreferences.setAutoExpandDone(adapter.fragment.getHostContext(), true);
            if (adapter.expandedMidLayout != null && !SpeakerCards.enabled) {
                adapter.expand(adapter.expandedMidLayout, adapter.expandedScrollView);
                if (adapter.expandButton != null) {
                    adapter.expandButton.setImageResource(R.drawable.btn_collapse);
                }

            }
        }
    }
}
