/*
 * A ViewPager whose touch handling can be switched off. While disabled, it intercepts and consumes
 * every touch event without passing it to ViewPager, so neither paging nor its child views
 * respond. Touch is enabled by default.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerTouch extends ViewPager {

    private boolean mIsTouchEnabled = true;

    public ViewPagerTouch(Context context) {
        super(context);
    }

    public ViewPagerTouch(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return (mIsTouchEnabled) ? super.onInterceptTouchEvent(event) : true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (mIsTouchEnabled) ? super.onTouchEvent(event) : true;
    }

    public void setTouchEnabled(boolean enabled) {
        mIsTouchEnabled = enabled;
    }
}
