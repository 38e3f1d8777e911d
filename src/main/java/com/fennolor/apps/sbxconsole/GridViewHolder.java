/*
 * Both stamps start at -1, and list positions are never negative, so a fresh holder fails the
 * position check until it is bound.
 */
package com.fennolor.apps.sbxconsole;

import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a selection grid cell's views. A recycled cell is reused only when its position and its
 * version (the host fragment's layout stamp when the cell was built) still match.
 */
class GridViewHolder {
    /**
     * The adapter that built the cell; any BaseAdapter can own it.
     */
    final BaseAdapter adapter;
    int position;
    int version;
    int textPaddingRight;
    TextView title;
    TextView description;
    TextView description2;
    TextView text;
    TextView imageText1;
    TextView imageText2;
    ImageView icon;

    GridViewHolder(BaseAdapter gridAdapter) {
        adapter = gridAdapter;
        position = -1;
        version = -1;
    }
}
