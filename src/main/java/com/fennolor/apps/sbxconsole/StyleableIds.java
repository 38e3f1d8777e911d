/*
 * Gathers the generated R.styleable attribute arrays for the custom widgets under one class. Each
 * widget passes one of these fields to obtainStyledAttributes and reads the entries by the indices
 * documented on the field. Each field is assigned by reference, so the widgets share the generated
 * arrays themselves rather than copies.
 */
package com.fennolor.apps.sbxconsole;

/**
 * Attribute id arrays that the custom widgets pass to obtainStyledAttributes: the styleables of
 * res/values/attrs.xml. The widgets read their entries by index.
 */
public final class StyleableIds {

    /** PhotoGalleryView: 0 gravity, 1 animationDuration, 2 spacing, 3 unselectedAlpha. */
    public static final int[] Gallery = R.styleable.Gallery;

    /** DialSeekBarView: 0 stroke width. */
    public static final int[] DialSeekBarView = R.styleable.DialSeekBarView;

    /** SlideSeekBarView: 0 bar thickness. */
    public static final int[] SlideSeekBarView = R.styleable.SlideSeekBarView;

    /** EQView2: 0 graph text size. */
    public static final int[] EQView2 = R.styleable.EQView2;

    /** EQView3: 0 graph text size. */
    public static final int[] EQView3 = R.styleable.EQView3;

    /**
     * The private constructor keeps code outside this class from creating instances. The class
     * only carries constants.
     */
    private StyleableIds() {
    }
}
