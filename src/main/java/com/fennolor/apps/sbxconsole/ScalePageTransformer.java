/*
 * Shrinks and fades each pager page as it moves away from the centre, and tints the pager's
 * background with a dark top-to-bottom gradient whose strength follows the scroll.
 */
package com.fennolor.apps.sbxconsole;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ScalePageTransformer implements ViewPager.PageTransformer
{
	final ConsoleActivity activity;		
	
	public ScalePageTransformer(ConsoleActivity activity) 
	{
		this.activity = activity;
	}

	@Override
	public void transformPage(View page, float position) 
	{
		int pageWidth = page.getWidth();
		int pageHeight = page.getHeight();		
					
		// Pages at least one full width to the left, or to the right in the final branch, get all
		// their transforms reset.
		if (position <= -1.0F) 
		{
	    	page.setTranslationX(0.0f);		
	    	page.setScaleX(1.0f);
	    	page.setScaleY(1.0f);
	        page.setAlpha(1.0f);
	    } 
		else if (position < 1.0F) 
	    {
	    	// The scale is 1 minus the distance from centre, floored at 0.85. Position 0.1 gives
	    	// 0.9, and 0.5 gives 0.85.
	    	float scaleFactor = Math.max(0.85F, 1.0F - Math.abs(position));    	
	    	float vertMargin = pageHeight * (1.0F - scaleFactor) / 2.0F;
	    	float horzMargin = pageWidth * (1.0F - scaleFactor) / 2.0F;
	    	
	    	// The page is shifted back toward the centre to offset the gap left by scaling.
	    	if (position < 0.0F) 
	    		page.setTranslationX(horzMargin - vertMargin / 2.0F);
	    	else 
	    		page.setTranslationX(-horzMargin + vertMargin / 2.0F);        
	    
	    	page.setScaleX(scaleFactor);
	    	page.setScaleY(scaleFactor);
	    	// Maps scale 0.85 to 1 onto alpha 0.5 to 1. A scale of 0.9 gives 0.5 + 0.05/0.15 × 0.5
	    	// ≈ 0.667.
	    	page.setAlpha(0.5F + (scaleFactor - 0.85F) / (1.0F - 0.85F) * (1.0F - 0.5F));
	       
	    	if(activity.viewPager != null) {
	    		int gradAlpha = 0x88;
	        	int gradColor = 0xFF000000;  	
	        	// The distance is folded around 0.5, so 0.7 becomes 0.3 and the shadow peaks
	        	// halfway through a swipe.
	        	float gradPoint = Math.min(1.0f, Math.abs(position));    	
	        	
	        	if(gradPoint > 0.5f)
	        		gradPoint = 1.0f - gradPoint;
	        	
	        	GradientDrawable bg = null;
	        	
	        	// Every call replaces the pager's one background, so what remains comes from the
	        	// last page transformed.
	        	if(position == 0)
	        	{        		
	        		activity.viewPager.setBackgroundDrawable(null);
	        	}
	        	else if(gradPoint > 0.4f) {
	        		bg = new GradientDrawable(
	            			Orientation.TOP_BOTTOM,
	            			new int[]{0x00000000, ((gradAlpha<<24) & gradColor), ((gradAlpha<<24) & gradColor)});
	            
	        		bg.setGradientCenter(0.5f, 0.2f);
	        		activity.viewPager.setBackgroundDrawable(bg);        		
	        	} else {
	        		// shadow alpha grows linearly up to 0x88 as the page nears the threshold
	        		int newAlpha = (int) (gradPoint * 136.0F / 0.4F);
	        		         			        		
	            	bg = new GradientDrawable(
	            			Orientation.TOP_BOTTOM,
	            			new int[]{0x00000000, Color.argb(newAlpha, 0x00, 0x00, 0x00), Color.argb(newAlpha, 0x00, 0x00, 0x00)});			            			            	

	            	bg.setGradientCenter(0.5f, 0.2f);
	            	activity.viewPager.setBackgroundDrawable(bg);
	        	}
	    	}	    	
	    } 
	    else 
	    {
	    	page.setTranslationX(0.0f);
	    	page.setScaleX(1.0f);
	    	page.setScaleY(1.0f);
	        page.setAlpha(1.0f);        
	    }
	}
}
