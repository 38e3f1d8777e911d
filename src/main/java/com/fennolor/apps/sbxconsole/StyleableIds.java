package com.fennolor.apps.sbxconsole;

/**
 * Attribute id arrays that the custom widgets pass to obtainStyledAttributes (declared in
 * res/values/widget.xml). Each array is sorted by id, as obtainStyledAttributes requires, and the
 * widgets read its entries by index.
 */
public final class StyleableIds {

    /** PhotoGalleryView: 0 gravity, 1 animationDuration, 2 spacing, 3 unselectedAlpha. */
    public static final int[] Gallery = {
            android.R.attr.gravity, android.R.attr.animationDuration,
            android.R.attr.spacing, android.R.attr.unselectedAlpha
    };

    /** DialSeekBarView: 0 stroke width. */
    public static final int[] DialSeekBarView = { R.attr.strokeWidth };

    /** SlideSeekBarView: 0 bar thickness. */
    public static final int[] SlideSeekBarView = { R.attr.strokeWidth };

    /** EQView2: 0 graph text size. */
    public static final int[] EQView2 = { R.attr.graphTextSize };

    /** EQView3: 0 graph text size. */
    public static final int[] EQView3 = { R.attr.graphTextSize };

    private StyleableIds() {
    }
}
