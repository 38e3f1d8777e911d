/*
 * A FrameLayout that can be moved, pivoted and sized in device-independent pixels, percentages of
 * its own size, or percentages of the screen size. The screen size is cached in
 * mScreenWidth/mScreenHeight by updateOrientation(). That method runs from the constructor and
 * again on every configuration change, before any resize, so the screen-percentage getters and
 * setters read current values. When the dynamic-background flag is set, onConfigurationChanged,
 * onLayout and onSizeChanged each run the same resize. It makes the view 1.3 times its parent's
 * width and as tall as its parent, pinned to the top-left corner.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.fennolor.apps.sbxconsole.SbxLog;

public class BackgroundLayout extends FrameLayout {
    private static final String TAG = "SbxConsole.BackgroundLayout";

    /**
     * Off by default and changed only through setDynamicBackground(). While it is off, the three
     * layout callbacks below only call their super methods.
     */
    private boolean mIsDynamicBackground = false;
    /**
     * Stays -1 until the constructor's updateOrientation() call. After that it holds this class's
     * ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, not the Configuration constants.
     */
    protected int mOrientation = -1; 
    protected static final int ORIENTATION_PORTRAIT = 1;
    protected static final int ORIENTATION_LANDSCAPE = 2;    		        
    /**
     * Pixels, taken from DisplayMetrics and then replaced by the configuration's dp size converted
     * to pixels when that is available. A value of 0 or less makes the screen-percentage methods
     * compute the size live instead.
     */
    public int mScreenWidth;	// set by updateOrientation()
    public int mScreenHeight;	// set by updateOrientation()
    
    public BackgroundLayout(Context context) {
        this(context, null);
    }

    public BackgroundLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BackgroundLayout(Context context, AttributeSet attrs,
            int defStyle) {    	
        super(context, attrs, defStyle);
        updateOrientation();
    }
        
    /**
     * Converts the pixel translation to dip by dividing by density. For example, translationX 30
     * px at density 1.5 gives 20.
     */
    public float getDipX() {
    	return getTranslationX() / getResources().getDisplayMetrics().density;
    }
    
    public float getDipY() {
    	return getTranslationY() / getResources().getDisplayMetrics().density;    	    	
    }

    /**
     * Translation as a percent of the view's own width. For example, 200 px on an 800 px view
     * gives 25. Before layout the width is 0, so 1280 is used instead, which also keeps the
     * division away from zero.
     */
    public float getPercentageX() {
    	int width = getWidth();
    	if (width <= 0) {
    		width = 1280;
    	}    	    	    
    	return getTranslationX() / width * 100.0f;    	    	
    }
    
    public float getPercentageY() {
    	int height = getHeight();
    	if (height <= 0) {
    		height = 720;
    	}
    	return getTranslationY() / height * 100.0f;    	    	
    }

    /**
     * Same scheme as getPercentageX, applied to the pivot point instead of the translation.
     */
    public float getPivotPercentageX() {
    	int width = getWidth();
    	if (width <= 0) {
    		width = 1280;
    	}    	    	    
    	return getPivotX() / width * 100.0f;    	    	
    }
    
    public float getPivotPercentageY() {
    	int height = getHeight();
    	if (height <= 0) {
    		height = 720;
    	}    	    	    
    	return getPivotY() / height * 100.0f;    	    	
    }
            
    /**
     * Starts from DisplayMetrics.heightPixels. On API 13 and later, when the configuration reports
     * both dp sizes, it returns screenHeightDp converted to pixels and rounded by adding 0.5
     * before truncating. For example, 640 dp at density 1.5 gives 960.
     */
    @SuppressLint("NewApi")
	public int getScreenHeight() {
		int screenHeight = 0;
		
        Configuration configuration = getResources().getConfiguration();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenHeight = displayMetrics.heightPixels;		
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (configuration.screenWidthDp > 0 && configuration.screenHeightDp > 0) {
				int screenWidthPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenWidthDp,
                        displayMetrics) + 0.5f);
				screenHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenHeightDp,
						displayMetrics) + 0.5f);		
			}
		}
		
		return screenHeight;
    }
    
    /**
     * Uses the cached mScreenWidth and falls back to computing getScreenWidth() only while the
     * cache is not positive.
     */
    public float getScreenPercentageX() {
    	int screenWidth = mScreenWidth;
    	if (screenWidth <= 0) {
    		screenWidth = getScreenWidth();
    	}
    	return getTranslationX() / screenWidth * 100.0f;    	    	
    }

    public float getScreenPercentageY() {
    	int screenHeight = mScreenHeight;
    	if (screenHeight <= 0) {
    		screenHeight = getScreenHeight();
    	}
    	return getTranslationY() / screenHeight * 100.0f;    	    	
    }

    /**
     * Mirror of getScreenHeight for the width: widthPixels, replaced by screenWidthDp in pixels
     * when the configuration reports both dp sizes.
     */
    @SuppressLint("NewApi")
	public int getScreenWidth() {
    	int screenWidth = 0;
		
        Configuration configuration = getResources().getConfiguration();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;		
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (configuration.screenWidthDp > 0 && configuration.screenHeightDp > 0) {
				screenWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenWidthDp,
                        displayMetrics) + 0.5f);
				int screenHeightPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenHeightDp,
						displayMetrics) + 0.5f);		
			}
		}
		
		return screenWidth;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {    		
    	SbxLog.logVerbose(TAG, "[onConfigurationChanged]");
    	super.onConfigurationChanged(newConfig);
    	// Runs before the resize so the cached screen size matches the new configuration.
    	updateOrientation();
    	
    	if (mIsDynamicBackground) {    			
    		try {
	    		// getParent() returns a ViewParent. If that parent is not a View, the cast throws
	    		// ClassCastException, which the catch below swallows.
	    		View parent = (View) getParent();
	    		
	    		if (parent != null && parent instanceof View) {
	    			if (parent.getWidth() > 0) {
	    				int parentWidth = parent.getWidth();      
	    				int parentHeight = parent.getHeight();
	    				SbxLog.logDebug(TAG, "[onConfigurationChanged] parentWidth " + parentWidth);
	    				// For example, a 1000 px wide parent gives a width of 1300. The int cast
	    				// truncates any fraction.
	    				int newWidth = (int) (parentWidth * 1.3f);		                   
	    				// setLayoutParams requests a new layout, so new params are applied only
	    				// when the size actually differs. Without this check, the onLayout copy of
	    				// this block would request layout on every pass.
	    				if (getWidth() != newWidth || getHeight() != parentHeight) {
	    					LayoutParams params = new LayoutParams(newWidth, parentHeight);                                                                   
	    					if (params != null) {
	    						params.gravity = Gravity.TOP | Gravity.LEFT;
	                            setLayoutParams(params);
	                            SbxLog.logDebug(TAG, "[onConfigurationChanged] newWidth " + newWidth);
	    					}                            
	    				}	    				
	    			}	    			
	    		}	    		
	    		
    		} catch (Exception e) {    
    			e.printStackTrace();
    		}
        }	            
    }

	/**
	 * Same resize as onConfigurationChanged. It runs after the children are laid out, once the
	 * parent's size is known.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if (mIsDynamicBackground) {    			
    		try {
	    		View parent = (View) getParent();
	    		
	    		if (parent != null && parent instanceof View) {
	    			if (parent.getWidth() > 0) {
	    				int parentWidth = parent.getWidth();      
	    				int parentHeight = parent.getHeight();
	    				SbxLog.logDebug(TAG, "[onLayout] parentWidth " + parentWidth);
	    				int newWidth = (int) (parentWidth * 1.3f);		                   
	    				if (getWidth() != newWidth || getHeight() != parentHeight) {
	    					LayoutParams params = new LayoutParams(newWidth, parentHeight);                                                                   
	    					if (params != null) {
	    						params.gravity = Gravity.TOP | Gravity.LEFT;
	                            setLayoutParams(params);
	                            SbxLog.logDebug(TAG, "[onLayout] newWidth " + newWidth);
	    					}                            
	    				}	    				
	    			}	    			
	    		}	    		
	    		
    		} catch (Exception e) {    
    			e.printStackTrace();
    		}
        }	            
	}

	/**
	 * Only delegates. The measured size comes from the layout params set by the dynamic resize.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
	}
	
	/**
	 * Same resize again. It catches size changes that happen without a configuration change.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (mIsDynamicBackground) {    			
    		try {
	    		View parent = (View) getParent();
	    		
	    		if (parent != null && parent instanceof View) {
	    			if (parent.getWidth() > 0) {
	    				int parentWidth = parent.getWidth();      
	    				int parentHeight = parent.getHeight();
	    				SbxLog.logDebug(TAG, "[onSizeChanged] parentWidth " + parentWidth);
	    				int newWidth = (int) (parentWidth * 1.3f);		                   
	    				if (getWidth() != newWidth || getHeight() != parentHeight) {
	    					LayoutParams params = new LayoutParams(newWidth, parentHeight);                                                                   
	    					if (params != null) {
	    						params.gravity = Gravity.TOP | Gravity.LEFT;
	                            setLayoutParams(params);
	                            SbxLog.logDebug(TAG, "[onSizeChanged] newWidth " + newWidth);
	    					}                            
	    				}	    				
	    			}	    			
	    		}	    		
	    		
    		} catch (Exception e) {    
    			e.printStackTrace();
    		}
        }	
	}
    
	/**
	 * Inverse of getDipX. For example, 20 dip at density 1.5 sets a translation of 30 px.
	 */
	public void setDipX(float dipX) {
		setTranslationX(getResources().getDisplayMetrics().density * dipX);
	}
	
	public void setDipY(float dipY) {
		setTranslationY(getResources().getDisplayMetrics().density * dipY);		
	}
	
	public void setDynamicBackground(boolean isDynamic) {
		mIsDynamicBackground = isDynamic;
	}
	
	/**
	 * Inverse of getPercentageX. If called before layout, the percentage is applied to 1280 rather
	 * than the real width, so 50 sets 640 px.
	 */
	public void setPercentageX(float percentageX) {
		int width = getWidth();
    	if (width <= 0) {
    		width = 1280;
    	}
    	setTranslationX(width * percentageX / 100.0f);
	}
	
	public void setPercentageY(float percentageY) {
		int height = getHeight();
    	if (height <= 0) {
    		height = 720;
    	}
    	setTranslationY(height * percentageY / 100.0f);
	}		
	
	public void setPivotPercentageX(float percentage) {
		int width = getWidth();
    	if (width <= 0) {
    		width = 1280;
    	}
    	setPivotX(width * percentage / 100.0f);
	}
	
	public void setPivotPercentageY(float percentage) {
		int height = getHeight();
    	if (height <= 0) {
    		height = 720;
    	}
    	setPivotY(height * percentage / 100.0f);
	}
	
	/**
	 * Inverse of getScreenPercentageX. For example, 10 percent of a 1080 px cached width sets a
	 * translation of 108 px.
	 */
	public void setScreenPercentageX(float screnPercentageX) {
		int screenWidth = mScreenWidth;
		if (screenWidth <= 0) {
			screenWidth = getScreenWidth();
		}		
		setTranslationX(screenWidth * screnPercentageX / 100.0f);
	}
	
	public void setScreenPercentageY(float screnPercentageY) {
		int screenHeight = mScreenHeight;
		if (screenHeight <= 0) {
			screenHeight = getScreenHeight();
		}		
		setTranslationY(screenHeight * screnPercentageY / 100.0f);
	}
	
    /**
     * Called from the constructor and from onConfigurationChanged. It records the orientation and
     * always rewrites both cached screen sizes, even when the orientation is unchanged.
     */
    protected void updateOrientation() {    	    	
    	Configuration configuration = getResources().getConfiguration();
    	if (mOrientation == configuration.orientation) {
    		SbxLog.logDebug(TAG, "[updateOrientation] unchanged.");
    	}
    	
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidthPixels = displayMetrics.widthPixels;
        int screenHeightPixels = displayMetrics.heightPixels;
        
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {    	        	
            SbxLog.logVerbose(TAG, "[updateOrientation] LANDSCAPE.");
            mOrientation = ORIENTATION_LANDSCAPE;
            mScreenWidth = screenWidthPixels;
            mScreenHeight = screenHeightPixels;
        } else {
        	SbxLog.logVerbose(TAG, "[updateOrientation] PORTRAIT.");
        	mOrientation = ORIENTATION_PORTRAIT;
        	mScreenWidth = screenWidthPixels;
            mScreenHeight = screenHeightPixels;
        }

        // On API 13 and later, the configuration's dp sizes converted to pixels replace the
        // DisplayMetrics values. This matches what getScreenWidth/getScreenHeight return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	if (configuration.screenWidthDp > 0 && configuration.screenHeightDp > 0) {
		        screenWidthPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenWidthDp,
		                displayMetrics) + 0.5f);
		        screenHeightPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenHeightDp,
		                displayMetrics) + 0.5f);	
		        SbxLog.logDebug(TAG, "[updateOrientation] sw" + configuration.smallestScreenWidthDp + " " + configuration.screenWidthDp + "x" + configuration.screenHeightDp);
		        mScreenWidth = screenWidthPixels;
	            mScreenHeight = screenHeightPixels;
        	} 
        }
	}
}
