/*
 * Both stamps start at -1, and positions are never negative, so a new holder never passes the
 * reuse check before it is bound.
 */
package com.fennolor.apps.sbxconsole;

import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a selection list row's views. A recycled row is reused only when its position and its
 * version (the host fragment's layout stamp when the row was built) still match.
 */
class ListViewHolder {
    /**
     * The adapter that built the row, kept with its views.
     */
    final BaseAdapter adapter;
    int position;
    int version;
    TextView title;
    TextView description;
    TextView text;
    TextView imageText1;
    TextView imageText2;
    ImageView icon;

    ListViewHolder(BaseAdapter listAdapter) {
        adapter = listAdapter;
        position = -1;
        version = -1;
    }
}
