/*
 * A Scroller with a LinearInterpolator, so the position covers the same distance each millisecond
 * between start and end.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

/**
 * Scroller that moves at an even speed from start to end; PhotoGalleryView uses it for the hover,
 * drag and bounce-back scrolls.
 */
public class SmoothOutLinearScroller extends Scroller {

    public SmoothOutLinearScroller(Context context) {
        super(context, new LinearInterpolator());
    }
}
