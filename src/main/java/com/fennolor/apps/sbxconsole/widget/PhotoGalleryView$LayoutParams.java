package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Plain ViewGroup.LayoutParams with no extra fields, offering size, XML and copy constructors.
 */
public class PhotoGalleryView$LayoutParams extends ViewGroup.LayoutParams {

    /**
     * Constructor, sets width and height values.
     *
     * @param w the width property of this LayoutParams
     * @param h the height property of this LayoutParams
     */
    public PhotoGalleryView$LayoutParams(int w, int h) {
        super(w, h);
    }
    
    /**
     * Reads layout_width and layout_height from the XML attributes.
     */
    public PhotoGalleryView$LayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);
    }
    
    public PhotoGalleryView$LayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }
}
