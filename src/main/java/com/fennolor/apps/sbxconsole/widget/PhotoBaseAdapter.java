/*
 * Adds one query to BaseAdapter: whether the item at a position is checked.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.widget.BaseAdapter;

/**
 * Adapter for PhotoGalleryView; checked items are the ones its delete animation removes.
 */
public abstract class PhotoBaseAdapter extends BaseAdapter {

    public abstract boolean isItemChecked(int position);
}
