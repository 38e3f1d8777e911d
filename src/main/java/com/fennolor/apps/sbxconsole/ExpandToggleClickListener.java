/*
 * Toggles the cached card between expanded and collapsed, using SpeakerCards.enabled as the
 * current state and switching the button icon to match.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class ExpandToggleClickListener implements View.OnClickListener {

    final CardListAdapter adapter;

    ExpandToggleClickListener(CardListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // Nothing happens until getView has cached a mid layout; the tapped view itself is
        // ignored.
        if (adapter.expandedMidLayout != null) {
            if (SpeakerCards.enabled) {
                adapter.collapse(adapter.expandedMidLayout, adapter.expandedScrollView);
                if (adapter.expandButton != null) {
                    adapter.expandButton.setImageResource(R.drawable.btn_expand);
                }

            } else {
                adapter.expand(adapter.expandedMidLayout, adapter.expandedScrollView);
                if (adapter.expandButton != null) {
                    adapter.expandButton.setImageResource(R.drawable.btn_collapse);
                }

            }
        }
    }
}
