/*
 * Wraps a RelativeLayout with helpers that get and set the view's translation and pivot in dp, as
 * a percentage of its own size, or as a percentage of the screen size, and with switches that
 * suppress touch handling. updateOrientation keeps the screen size in mScreenWidth and
 * mScreenHeight. It runs once in the constructor and again on each onConfigurationChanged, so
 * screen-based percentages use the latest configuration. Percentages of the view's own size read
 * getWidth and getHeight per call and use fixed fallback sizes while the view is not yet laid out.
 * Each setter converts its argument to pixels for the platform setter, and the paired getter
 * reverses that conversion.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.fennolor.apps.sbxconsole.SbxLog;

public class FragmentRelativeLayout extends RelativeLayout {
    private static final String TAG = "SbxConsole.FragmentRelativeLayout";

    /**
     * Screen size in pixels, stored by updateOrientation. A value of 0 or below sends the
     * screen-percentage methods to getScreenWidth or getScreenHeight.
     */
    public int mScreenWidth;
    public int mScreenHeight;

    protected static final int ORIENTATION_PORTRAIT = 1;
    protected static final int ORIENTATION_LANDSCAPE = 2;
    /**
     * Holds ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE once updateOrientation has run.
     */
    protected int mOrientation;

    /**
     * When false, touch events are withheld from the children and consumed by this layout; see
     * onInterceptTouchEvent and onTouchEvent.
     */
    protected boolean mIsTouchEnabled;
    /**
     * When false, each intercept pass asks the ancestors not to intercept the ongoing gesture.
     */
    protected boolean mIsParentInterceptTouchEnabled;

    /* Get actual dimension value. */
    public float getDipX() {
        // Translation is kept in pixels, so dividing by density converts to dp; for example,
        // translationX 300 at density 2.0 returns 150.
        float dipCurrent = getTranslationX() / getResources().getDisplayMetrics().density;
        return dipCurrent;
    }
    public float getDipY() {
        float dipCurrent = getTranslationY() / getResources().getDisplayMetrics().density;
        return dipCurrent;
    }

    public float getPercentageX() {
        int width = getWidth();
        if (width <= 0) {
            width = 1280; // Fallback before layout.
        }
        // For example, a 400-pixel width with translationX 100 gives 25.0, while before layout the
        // same translation gives 100 / 1280 * 100 = 7.8125.
        float percentageCurrent = getTranslationX() / width * 100.0f;
        return percentageCurrent;
    }

    public float getPercentageY() {
        int height = getHeight();
        if (height <= 0) {
            height = 720; // Fallback before layout.
        }
        float percentageCurrent = getTranslationY() / height * 100.0f;
        return percentageCurrent;
    }

    public float getPivotPercentageX() {
        int width = getWidth();
        if (width <= 0) {
            width = 1280; // Fallback before layout.
        }
        float percentageCurrent = getPivotX() / width * 100.0f;
        return percentageCurrent;
    }

    public float getPivotPercentageY() {
        int height = getHeight();
        if (height <= 0) {
            height = 720; // Fallback before layout.
        }
        float percentageCurrent = getPivotY() / height * 100.0f;
        return percentageCurrent;
    }

    public float getScreenPercentageX() {
        int screenWidth = mScreenWidth;
        if (screenWidth <= 0) {
            // Asks the screen directly while the cache is still 0 or below.
            screenWidth = getScreenWidth();
        }

        float percentageCurrent = getTranslationX() / screenWidth * 100.0f;
        return percentageCurrent;
    }

    public float getScreenPercentageY() {
        int screenHeight = mScreenHeight;
        if (screenHeight <= 0) {
            screenHeight = getScreenHeight();
        }

        float percentageCurrent = getTranslationY() / screenHeight * 100.0f;
        return percentageCurrent;
    }

    public int getScreenHeight() {
        Configuration configuration = this.getResources().getConfiguration();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int screenHeight = metrics.heightPixels;
        // The configuration's dp size wins only when the platform provides those fields and both
        // are positive; otherwise the display metrics are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
            && configuration.screenWidthDp > 0
            && configuration.screenHeightDp > 0) {
            // Prefer the configuration's dp size converted to pixels.
            screenHeight = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, configuration.screenHeightDp, metrics) + 0.5f);
        }

        // Adding 0.5 and casting rounds to the nearest pixel; for example, 640 dp at density 2.625
        // gives 1680.5, which becomes 1680.
        return screenHeight;
    }

    public int getScreenWidth() {
        Configuration configuration = this.getResources().getConfiguration();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int screenWidth = metrics.widthPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
            && configuration.screenWidthDp > 0
            && configuration.screenHeightDp > 0) {
            // Prefer the configuration's dp size converted to pixels.
            screenWidth = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, configuration.screenWidthDp, metrics) + 0.5f);
        }

        return screenWidth;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SbxLog.logVerbose(TAG, "[onConfigurationChanged]");
        super.onConfigurationChanged(newConfig);

        // Updates the cached screen size after the superclass has handled the new configuration,
        // so later screen-percentage calls see the new dimensions.
        updateOrientation();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Disable parent's touching events.
        if (!mIsParentInterceptTouchEnabled) {
            // This request is issued on each intercept pass because a ViewGroup clears it when a
            // new gesture starts.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        if (mIsTouchEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // Returning true claims the gesture from the children and hands it to onTouchEvent,
            // which consumes it.
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIsTouchEnabled) {
            return super.onTouchEvent(ev);
        } else {
            // Consuming the event prevents it from being handled by the parent while touch is
            // disabled.
            return true;
        }
    }

    /* Set actual dimension value. */
    public void setDipX(float value) {
        // This reverses getDipX; for example, 150 dp at density 2.0 sets translationX to 300.
        value *= getResources().getDisplayMetrics().density;
        setTranslationX(value);
    }

    public void setDipY(float value) {
        value *= getResources().getDisplayMetrics().density;
        setTranslationY(value);
    }

    public void setParentInterceptTouchEnabled(boolean enabled) {
        mIsParentInterceptTouchEnabled = enabled;
    }

    public void setPercentageX(float percentage) {
        int width = getWidth();
        if (width <= 0) {
            width = 1280; // Fallback before layout.
        }
        // For example, 50 percent of a 400-pixel width moves the view by 200 pixels. Before layout
        // the 1280 fallback gives 640, and that offset is left in place after the real width is
        // known.
        setTranslationX((width * percentage) / 100.0f);
    }

    public void setPercentageY(float percentage) {
        int height = getHeight();
        if (height <= 0) {
            height = 720; // Fallback before layout.
        }
        setTranslationY((height * percentage) / 100.0f);
    }

    public void setPivotPercentageX(float percentage) {
        int width = getWidth();
        if (width <= 0) {
            width = 1280; // Fallback before layout.
        }
        // The pivot is in pixels relative to this view, so 50 percent of a 400-pixel width places
        // it at 200.
        setPivotX((width * percentage) / 100.0f);
    }

    public void setPivotPercentageY(float percentage) {
        int height = getHeight();
        if (height <= 0) {
            height = 720; // Fallback before layout.
        }
        setPivotY((height * percentage) / 100.0f);
    }

    public void setScreenPercentageX(float percentage) {
        int screenWidth = mScreenWidth;
        if (screenWidth <= 0) {
            screenWidth = getScreenWidth();
        }

        // Uses the cached screen width; for example, 10 percent of 1080 shifts the view 108
        // pixels.
        setTranslationX((screenWidth * percentage) / 100.0f);
    }

    public void setScreenPercentageY(float percentage) {
        int screenHeight = mScreenHeight;
        if (screenHeight <= 0) {
            screenHeight = getScreenHeight();
        }

        setTranslationY((screenHeight * percentage) / 100.0f);
    }

    public void setTouchEnabled(boolean enabled) {
        mIsTouchEnabled = enabled;
    }

    protected void updateOrientation() {
        Configuration configuration = getResources().getConfiguration();
        // This only logs; the recomputation below happens regardless.
        if (mOrientation == configuration.orientation) {
            SbxLog.logDebug(TAG, "[updateOrientation] unchanged.");
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Get display size with different orientations.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SbxLog.logVerbose(TAG, "[updateOrientation] LANDSCAPE.");
            mOrientation = ORIENTATION_LANDSCAPE;

            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
        } else {
            SbxLog.logVerbose(TAG, "[updateOrientation] PORTRAIT.");
            mOrientation = ORIENTATION_PORTRAIT;

            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
            && configuration.screenWidthDp > 0
            && configuration.screenHeightDp > 0) {
            // Replaces the metrics with the configuration's dp size in pixels, rounded as in
            // getScreenWidth and getScreenHeight, so the cache agrees with direct queries.
            mScreenWidth = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, configuration.screenWidthDp, dm) + 0.5f);
            mScreenHeight = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, configuration.screenHeightDp, dm) + 0.5f);

            SbxLog.logDebug(TAG, "[updateOrientation]"
                + " sw" + configuration.smallestScreenWidthDp
                + " " + configuration.screenWidthDp
                + "x" + configuration.screenHeightDp);
        }
    }

    public FragmentRelativeLayout(Context context) {
        this(context, null);
    }

    public FragmentRelativeLayout(Context context,
            AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FragmentRelativeLayout(Context context,
            AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        mScreenWidth = 0;
        mScreenHeight = 0;
        // -1 is no configuration orientation value, so the first updateOrientation call never logs
        // "unchanged".
        mOrientation = -1;
        mIsTouchEnabled = true;
        mIsParentInterceptTouchEnabled = true;

        // Primes the screen-size cache at construction, so the screen-percentage methods have a
        // size before the first configuration change.
        updateOrientation();
    }
}
