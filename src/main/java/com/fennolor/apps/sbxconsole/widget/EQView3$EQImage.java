package com.fennolor.apps.sbxconsole.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.fennolor.apps.sbxconsole.SplineInterpolator;
import com.fennolor.apps.sbxconsole.Utils;

/**
 * Draws a small preview: a circle outline with the gain curve inside it.
 */
public class EQView3$EQImage
{
	/**
	 * These static sizes are shared by every call. getBitmap overwrites sWidth and sHeight, while
	 * the padding stays fixed.
	 */
	private static float sPaddingLeft = Utils.dpToPx(10);
	private static float sPaddingRight = Utils.dpToPx(10);
	private static float sPaddingTop = Utils.dpToPx(15);
	private static float sPaddingBottom = Utils.dpToPx(15);
	private static float sStrokeWidth = Utils.dpToPx(2);
	
	private static int sWidth = (int) Utils.dpToPx(48);
	private static int sHeight = (int) Utils.dpToPx(48);
	
	private static float convertBandToGraphX(float x) {
		return (sWidth - sPaddingLeft - sPaddingRight) * x / 9 + sPaddingLeft;
	}
	
	private static float convertGainToGraphY(float y) {
		return (sHeight - sPaddingBottom - sPaddingTop) / 2 + sPaddingTop - ((sHeight - sPaddingBottom - sPaddingTop) / 2) * y / 9;
	}
	
	public static Bitmap getBitmap(int width, int height, float[] eq_bands, float[] eq_gains)
	{
		Bitmap image = null;
		
		// Null arrays give null. An exception inside, such as from a zero size or too few gains,
		// is caught, and the result is null or a partly drawn image.
		if (eq_bands == null || eq_gains == null)
			return null;
		
		sWidth = width;
		sHeight = height;
		
		try {
			image = Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(image);
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setColor(0x808E9FBD);
			paint.setStyle(Style.STROKE);
			paint.setStrokeJoin(Join.ROUND);
			paint.setStrokeCap(Cap.ROUND);
			paint.setStrokeWidth(sStrokeWidth);
			
			float halfStrokeWidth = sStrokeWidth / 2;
			// Inset by half the stroke so the ring stays within the bitmap.
			RectF rect = new RectF(halfStrokeWidth, halfStrokeWidth, sWidth - halfStrokeWidth, sHeight - halfStrokeWidth);
			canvas.drawArc(rect, 90, 360, false, paint);
			
			Path path2 = null;

			// One knot per band with no extra end knots, so the curve stops at the first and last
			// band.
			PointF[] mKnots = new PointF[eq_bands.length];
			PointF[] mControlPoints1 = new PointF[eq_bands.length];
			PointF[] mControlPoints2 = new PointF[eq_bands.length];

			for (int i=0; i<mKnots.length; i++) {
				mKnots[i] = new PointF(0, 0);
				mControlPoints1[i] = new PointF(0, 0);
				mControlPoints2[i] = new PointF(0, 0);
			}
			
			path2 = new Path();
			path2.reset();
			
			for (int i=0; i<mKnots.length; i++) {
				mKnots[i].x = eq_bands[i];
				mKnots[i].y = eq_gains[i];
			}
			
			SplineInterpolator.computeControlPoints(mKnots, mControlPoints1, mControlPoints2);
			path2.moveTo(convertBandToGraphX(mKnots[0].x), convertGainToGraphY(mKnots[0].y));
			
			for (int i=1; i<mKnots.length; i++) {
				path2.cubicTo(
					convertBandToGraphX(mControlPoints1[i - 1].x), 
						convertGainToGraphY(mControlPoints1[i - 1].y), 
					convertBandToGraphX(mControlPoints2[i - 1].x), 
						convertGainToGraphY(mControlPoints2[i - 1].y), 
					convertBandToGraphX(mKnots[i].x), 
						convertGainToGraphY(mKnots[i].y));
			}
			
			// Drawing the separate path line.
			paint.setAntiAlias(true);
			paint.setColor(0xBBFFFFFF);
			paint.setStyle(Style.STROKE);
			paint.setStrokeJoin(Join.ROUND);
			paint.setStrokeCap(Cap.ROUND);
			paint.setStrokeWidth(sStrokeWidth);
			canvas.drawPath(path2, paint);
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return image;
	}
}
