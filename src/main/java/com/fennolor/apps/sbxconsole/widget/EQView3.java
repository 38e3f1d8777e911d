/*
 * Draws a ten-band equalizer curve as a smooth spline over a grid, and lets the user drag the band
 * gains, which range from -9 to +9, with a finger. Drawing goes to an offscreen bitmap: plotGraph
 * repaints it whenever gains or touch state change, and onDraw copies it to the screen and lays
 * the fading axis labels over it. Touch handling goes from a press through a slop-checked move and
 * the drag to release, via onTouchEvent, trackTouchEvent and the tracking hooks, and reports to a
 * ValueChangedListener. A vertical drag on the bass or treble point snaps to that band and
 * reshapes the whole curve from a snapshot taken when the drag starts. SavedState carries the
 * arrays across recreation, and EQImage renders a small static thumbnail of a curve.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.fennolor.apps.sbxconsole.EqualizerCurve;
import com.fennolor.apps.sbxconsole.R;
import com.fennolor.apps.sbxconsole.SbxLog;
import com.fennolor.apps.sbxconsole.SplineInterpolator;
import com.fennolor.apps.sbxconsole.StyleableIds;
import com.fennolor.apps.sbxconsole.Utils;

public class EQView3 extends View
{
	private static final String TAG = "SbxConsole.EQView3";
	
	/**
	 * Shared by every instance; when true, gains are read back from the rendered pixels during a
	 * drag and copied into the bands when the drag ends.
	 */
	public static boolean READBACK_QUAD_GRAPH = false;
	/**
	 * Shared by every instance; when true, the snap text box shows the clamped bass or treble sync
	 * gain instead of the current band's own gain.
	 */
	public static boolean SYMMETRICAL_BASSTREBLE_SYNC = true;
	
	/**
	 * Delay before a press inside a scrolling container counts as a touch-down, giving the
	 * container time to claim a scroll first.
	 */
	private static int TAP_TIMEOUT = 60; // ms
	/**
	 * Axis labels, one per band in mEQ_X order; drawOverlay indexes both arrays in step.
	 */
	private static String[] TEXT_X = {"31", "62", "125", "250", "500", "1k", "2k", "4k", "8k", "16k"};
	/**
	 * Gain labels for -9 to +9 in steps of 3; drawOverlay places label i at gain i*3-9.
	 */
	private static String[] TEXT_Y = {"-9", "-6", "-3", "0", "3", "6", "9"};
	/**
	 * Bands that carry the bass and treble handles, the 62 Hz and 8000 Hz entries of mEQ_Freq.
	 */
	private static int BASS_INDEX = 1;
	private static int TREBLE_INDEX = 8;

	/**
	 * Finger position when an accepted press landed on the curve; reset to -1 when that press
	 * ends.
	 */
	protected float mTouchDownX = -1;
	protected float mTouchDownY = -1;
	/**
	 * Set by mTouchDownRunnable once the press is accepted; a drag can only start while it is
	 * true.
	 */
	protected boolean mIsTouchDown = false;
	protected boolean mIsDragging = false; 
	/**
	 * Set at drag start when the finger moved vertically over a handle; while set, every move
	 * edits the bass (or treble) band, whatever x the finger is at.
	 */
	protected boolean mIsSnapBass = false; 
	protected boolean mIsSnapTreble = false; 
	protected boolean mIsShadowEnabled = true;
	protected boolean mIsBassSyncEnabled = false; 
	protected boolean mIsTrebleSyncEnabled = false; 
	protected float mBassSyncGain = 0; 
	protected float mTrebleSyncGain = 0; 
	/**
	 * View size in pixels, taken from the view in onDraw when the bitmap is created; all four
	 * converters use these values.
	 */
	private int mWidth = 320;
	private int mHeight = 320;
	/**
	 * Insets around the plot area, given here in dp and converted to pixels in the constructor.
	 */
	private float mPaddingLeft = 24;
	private float mPaddingRight = 24;
	private float mPaddingTop = 10;
	private float mPaddingBottom = 20;
	/**
	 * Vertical hit tolerance for the curve in pixels; the handle tests use half of it.
	 */
	private float mTouchThreshold = 50;
	
	/**
	 * Band positions on the x axis, 0 to 9; the converters divide by 9, so these span the full
	 * plot width.
	 */
	private float[] mEQ_X = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}; //10 band equalizer
	/**
	 * Current gain of each band; touch edits clamp these to -9..+9.
	 */
	private float[] mEQ_Y = {2, 1, 2, 2, 1, 0, 0, 1, 3, 5}; //10 band equalizer gains
	/**
	 * Gains read back from the rendered bitmap while READBACK_QUAD_GRAPH is on.
	 */
	private float[] mEQ_QuadY = {2, 1, 2, 2, 1, 0, 0, 1, 3, 5};
	/**
	 * Bass and treble as percentages (gain/9*100), captured by setBassTrebleRef at drag start; the
	 * curve mix is computed relative to these.
	 */
	private float mBassRef = 0;
	private float mTrebleRef = 0;
	/**
	 * Copy of all gains taken at drag start; generateGainBassTrebleGraph mixes the bass/treble
	 * shape into this base.
	 */
	private float[] mGainRef = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Current bass and treble as percentages of full scale: a gain of 4.5 gives 50, and a gain of
	 * -9 gives -100.
	 */
	private float mBassValue = 0;
	private float mTrebleValue = 0;
	private float[] mEQ_Freq = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000}; //10 band frequencies
	/**
	 * Per-band bass/treble shaping written by EqualizerCurve.computeBands.
	 */
	private float[] mEQ_BassTreble = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Band whose text box is shown; set by trackTouchEvent or the sync setters, and -1 for none.
	 */
	private int mCurrentIndex = -1;
	/**
	 * Opacity of the fading labels, 0 to 1, applied in drawOverlay on every frame.
	 */
	private float mOverlayAlpha = 0.0f;
	
	/**
	 * Spline knots and the two Bezier control points per segment. The constructor preallocates
	 * them with two more slots than there are bands, to hold the extra end knots.
	 */
	private PointF[] mKnots = null;
	private PointF[] mControlPoints1 = null;
	private PointF[] mControlPoints2 = null;
	/**
	 * Offscreen bitmap and canvas that plotGraph draws into; both stay null until the first onDraw
	 * with a non-zero size.
	 */
	private Bitmap mBitmap = null;
	private Canvas mCanvas = null; 
	private Paint mBitmapPaint = null;
	private Paint mPaint = null; 
	private TextPaint mTextPaint = null;
	/**
	 * mPath2 is the curve itself; mPath1 is the same curve closed down to the bottom edge for the
	 * gradient fill.
	 */
	private Path mPath1 = null;
	private Path mPath2 = null;
	/**
	 * Background image for the value box; null when decoding fails, and then plotGraph draws no
	 * box.
	 */
	private Bitmap mTextBox = null;
	private float mStrokeWidth = 5;
	private float mGraphTextSize = 10;
	private float mPointWidth = 5;
	
	ValueChangedListener mValueChangedListener = null;
	
	/**
	 * Convert from equalizer bands to graph x.
	 */
	protected float convertBandToGraphX(float x) {
		// Linear map of band 0..9 onto the plot width. With width 320 and 24 px side insets, the
		// plot is 272 px wide, so band 0 lands at 24, band 9 at 296 and band 4.5 at 160.
		return (mWidth - mPaddingLeft - mPaddingRight) * x / 9 + mPaddingLeft;
	}
		
	/**
	 * Convert from equalizer gains to graph y.
	 */
	protected float convertGainToGraphY(float y) {
		// Gain +9 maps to the top inset, 0 to the middle and -9 to the bottom inset. With height
		// 320, top 10 and bottom 20, the half-height is 145, so +9 gives 10, 0 gives 155 and -9
		// gives 300; y grows downward, so positive gains sit higher.
		return (mHeight - mPaddingBottom - mPaddingTop) / 2 + mPaddingTop - ((mHeight - mPaddingBottom - mPaddingTop) / 2) * y / 9;
	}

	/**
	 * Convert from graph x to equalizer bands.
	 */
	protected float convertGraphXToBand(float x) {
		// Inverse of convertBandToGraphX; x inside the insets yields values outside 0..9.
		return (((x - mPaddingLeft) * 9) / (mWidth - mPaddingLeft - mPaddingRight));
	}
	
	/**
	 * Convert from graph y to equalizer gains.
	 */
	protected float convertGraphYToGain(float y) {
		// Inverse of convertGainToGraphY, with no clamping. With the numbers above, y = 82.5 gives
		// +4.5 and y = 0 gives about +9.6, so callers clamp to ±9 themselves.
		return (((mHeight - mPaddingBottom - mPaddingTop) / 2 + mPaddingTop - y) * 9) / ((mHeight - mPaddingBottom - mPaddingTop) / 2);
	}

	/**
	 * System touch slop in pixels; a move must exceed it on either axis before a drag starts.
	 */
	protected int mScaledTouchSlop;

	public EQView3(Context context) {
		this(context, null);
	}

	public EQView3(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Converts the default sizes to pixels, sets up the paints and preallocates the spline
	 * buffers; the two shorter constructors delegate here.
	 */
	public EQView3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// init display metrics.
		if (Utils.displayMetrics == null) {
			Utils.displayMetrics = getResources().getDisplayMetrics();
		}
		
		mPaddingLeft = Utils.dpToPx(mPaddingLeft);
		mPaddingRight = Utils.dpToPx(mPaddingRight);
		mPaddingTop = Utils.dpToPx(mPaddingTop);
		mPaddingBottom = Utils.dpToPx(mPaddingBottom);
		mTouchThreshold = Utils.dpToPx(mTouchThreshold);
		mStrokeWidth = Utils.dpToPx(mStrokeWidth);
		mGraphTextSize = Utils.spToPx(mGraphTextSize);
		mPointWidth = Utils.dpToPx(mPointWidth); 
		
		TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.EQView3);
		// Attribute index 0 of the styleable, when present, overrides the text size in pixels;
		// otherwise the converted default is kept.
		mGraphTextSize = array.getDimensionPixelSize(0, (int) mGraphTextSize);
		array.recycle();
		
		mPath1 = new Path();
		mPath2 = new Path();
		
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(0xFF00FF00);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(mStrokeWidth);

		mTextPaint = new TextPaint();
		mTextPaint.density = Utils.displayMetrics.density;
		mTextPaint.setTextSize(mGraphTextSize);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		mTextPaint.setShadowLayer(2, 0, 2, 0x80000000);
		mTextPaint.setAntiAlias(true);
		
		mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		
		// Two more knots than bands: plotGraph adds one before the first band and one after the
		// last, so the curve runs past both edges. These arrays are sized here from the initial
		// band count and reused on every plot.
		mKnots = new PointF[mEQ_X.length + 2];
		mControlPoints1 = new PointF[mEQ_X.length + 2];
		mControlPoints2 = new PointF[mEQ_X.length + 2];
		for (int i=0; i<mKnots.length; i++) {
			mKnots[i] = new PointF(0, 0);
			mControlPoints1[i] = new PointF(0, 0);
			mControlPoints2[i] = new PointF(0, 0);
		}
		
		// Decodes the box image in full 32-bit color; a failure is logged and leaves mTextBox null
		// instead of failing construction.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = false; 
		try {
			mTextBox = BitmapFactory.decodeResource(getResources(), R.drawable.zii_sbxc_eq_text_box, options);
		}
		catch (OutOfMemoryError oom) {
			SbxLog.logWarning(TAG, "[decodeResource] OutOfMemoryError.");
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	final void attemptClaimDrag() {
		
		ViewParent parent = getParent();
		if (parent != null) {
			// Stops a scrolling parent from taking over the gesture once this view owns it.
			parent.requestDisallowInterceptTouchEvent(true);
		}
		
	}
	
	public void clearScreen() {
		if (mCanvas != null) {
			// Erases the offscreen bitmap only; the screen changes on the next draw.
			mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		}
	}
	
	protected void drawOverlay(Canvas canvas) {
		if (canvas == null)
			return; 
		
		float graphWidth = mWidth - mPaddingLeft - mPaddingRight; 
		float graphHeight = mHeight - mPaddingBottom - mPaddingTop; 
		
		// Alpha 0..255 for the fading labels; for example, mOverlayAlpha 0.5 gives 127.
		int alpha = (int)(255 * mOverlayAlpha);
		
		// plotGraph also changes mTextPaint, so size, color and alignment are set again on each
		// call.
		mTextPaint.setTextSize(mGraphTextSize);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Align.CENTER);
		
		for (int i=0; i<TEXT_X.length; i++) {
			float x = convertBandToGraphX(mEQ_X[i]);
			
			// Even-index labels (31, 125, 500, 2k, 8k) fade with the overlay; odd-index ones (62,
			// 250, 1k, 4k, 16k) are always drawn fully opaque. All sit 3 dp above the bottom edge.
			if (i % 2 == 0) {
				mTextPaint.setAlpha(alpha);
				if (alpha > 0)
					canvas.drawText(TEXT_X[i], x, mHeight - Utils.dpToPx(3), mTextPaint);
			}
			else {
				mTextPaint.setAlpha(255);
				canvas.drawText(TEXT_X[i], x, mHeight - Utils.dpToPx(3), mTextPaint);
			}
		}
		
		mTextPaint.setTextSize(mGraphTextSize);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Align.RIGHT);
		
		for (int i=0; i<TEXT_Y.length; i++) {
			// i*3-9 runs -9, -6, ..., 9, matching TEXT_Y. Labels are right-aligned 5 dp left of
			// the plot and moved 3 dp down so they centre on their grid level.
			float y = convertGainToGraphY(i * 3 - 9);
			mTextPaint.setAlpha(alpha);
			if (alpha > 0)
				canvas.drawText(TEXT_Y[i], mPaddingLeft - Utils.dpToPx(5), y + Utils.dpToPx(3), mTextPaint);
		}
	}

	/**
	 * Ensures bass values constraint.
	 * @param gain The bass value
	 */
	protected void ensureBassValueInGraph(float gain) {
		// Clamps to -9..9 before storing into the bass band; for example, 12 becomes 9.
		float newGain = gain;
		newGain = (newGain > 9) ? 9 : newGain;
		newGain = (newGain < -9) ? -9 : newGain;
		
		mEQ_Y[BASS_INDEX] = newGain;
	}
	
	/**
	 * Ensures treble values constraint.
	 * @param gain The treble value
	 */
	protected void ensureTrebleValueInGraph(float gain) {
		float newGain = gain;
		newGain = (newGain > 9) ? 9 : newGain;
		newGain = (newGain < -9) ? -9 : newGain;
		
		mEQ_Y[TREBLE_INDEX] = newGain;
	}
	
	/**
	 * Generates the bass treble graph.
	 */
	protected void generateBassTrebleGraph() {
		// Reallocates only if the band count changed, so computeBands always gets one slot per
		// gain.
		if (mEQ_BassTreble.length != mEQ_Y.length)
			mEQ_BassTreble = new float[mEQ_Y.length];
		// Percentages are truncated to int, so 49.9 passes as 49. The first pair are the
		// drag-start references and the second pair the current values.
		EqualizerCurve.computeBands((int)mBassRef, (int)mTrebleRef, (int)mBassValue, (int)mTrebleValue, mEQ_BassTreble);
	}
	
	/**
	 * Generates the gain bass treble graph.
	 */
	protected void generateGainBassTrebleGraph() {
		// Combines the drag-start gains with the bass/treble shaping; the current gain array is
		// passed as the third argument.
		EqualizerCurve.mixGains(mGainRef, mEQ_BassTreble, mEQ_Y);
	}
	
	/**
	 * Gets bass synchronization gain value.
	 * @return The gain of a bass value
	 */
	public float getBassSyncGain() {
		// Refreshes both sync gains from the current bass and treble bands before returning the
		// bass one.
		mBassSyncGain = mEQ_Y[BASS_INDEX];
		mTrebleSyncGain = mEQ_Y[TREBLE_INDEX];
		
		return mBassSyncGain;
	}
	
	/**
	 * Gets bass percentage value.
	 * @return The bass percentage value
	 */
	public float getBassValue() {
		// Recomputed from the bass band on each call; for example, gain 3 returns about 33.3.
		setBassTrebleValues();
		
		return mBassValue;
	}
	
	/**
	 * Gets the eq bands.
	 * @return float[] The array of bands
	 */
	public float[] getEQBands() {
		// Returns the internal array itself, so writes to it change the view's bands without a
		// redraw.
		return mEQ_X;
	}
	
	/**
	 * Gets the eq gains.
	 * @return float[] The array of gains
	 */
	public float[] getEQGains() {
		return mEQ_Y;
	}
	
	/**
	 * Gets the index of the band nearest to the graph position posX,
	 * or -1 when posX lies outside all bands.
	 */
	protected int getNearestEQ_X(float posX) {
		// Each band owns the half-open span from the midpoint with its left neighbour to the
		// midpoint with its right neighbour. The end bands have no outer neighbour, so the index
		// is clamped and the first and last spans are widened by twice the inset. In the 320 px
		// example, band 0 covers [0, 39.1) and band 9 ends at 320, so an x outside the view
		// returns -1.
		for (int i=0; i<mEQ_X.length; i++) {
			int j = Math.max(i - 1, 0);
			int k = Math.min(i + 1, mEQ_X.length - 1);
			float prevX = convertBandToGraphX(mEQ_X[j]);
			float currX = convertBandToGraphX(mEQ_X[i]);
			float nextX = convertBandToGraphX(mEQ_X[k]);
			
			if (i == 0) prevX -= (mPaddingLeft * 2);
			if (i == mEQ_X.length - 1) nextX += (mPaddingRight * 2);
			
			float rangeX = posX;
			
			if ((rangeX >= (prevX + currX) / 2) && (rangeX < (currX + nextX) / 2)) {
				return i;
			}
		}
		
		return -1; 
	}
	
	/**
	 * Gets the treble synchronization gain value.
	 * 
	 * @return The gain of the treble value
	 */
	public float getTrebleSyncGain() {
		mBassSyncGain = mEQ_Y[BASS_INDEX];
		mTrebleSyncGain = mEQ_Y[TREBLE_INDEX];
		
		return mTrebleSyncGain;
	}
	
	/**
	 * Gets the treble percentage value.
	 * 
	 * @return The treble percentage value
	 */
	public float getTrebleValue() {
		setBassTrebleValues();
		
		return mTrebleValue;
	}
	
	/**
	 * Formats integer to a signed number.
	 * @param number The integer value
	 * @return String The signed number
	 */
	public String intToSigned(int number) {
		// Zero and negatives need no prefix: 3 gives "+3", 0 gives "0" and -3 gives "-3".
		if (number > 0)
			return "+" + String.valueOf(number);
		else {
			return String.valueOf(number);
		}
	}
	
	/*
	 * Checks if view is inside a scrollable container.
	 * @return boolean true if inside a scrollable container, otherwise false
	 */
	public boolean isInScrollingContainer() {
		ViewParent parent = getParent();

		// Walks up through the ancestor ViewGroups; the loop ends at the first parent that is not
		// a ViewGroup, such as the view root.
		while (parent != null && parent instanceof ViewGroup) {
			// Scrolling containers return true here, asking their children to delay the pressed
			// state.
			if (((ViewGroup) parent).shouldDelayChildPressedState()) {
				return true;
			}

			parent = parent.getParent();
		}

		return false;
	}
	
	protected boolean isTouchingBass(float posX, float posY) {
		// Same test as isTouchingEQ, limited to the bass band and with half the vertical
		// tolerance, so the handle is harder to grab than the curve. Band 1 always has both
		// neighbours, so the end adjustments below do not apply.
		int i = BASS_INDEX;
		float threshold = mTouchThreshold / 2;
		int j = Math.max(i - 1, 0);
		int k = Math.min(i + 1, mEQ_X.length - 1);
		float prevX = convertBandToGraphX(mEQ_X[j]);
		float prevY = convertGainToGraphY(mEQ_Y[j]);
		float currX = convertBandToGraphX(mEQ_X[i]);
		float currY = convertGainToGraphY(mEQ_Y[i]);
		float nextX = convertBandToGraphX(mEQ_X[k]);
		float nextY = convertGainToGraphY(mEQ_Y[k]);
		
		if (i == 0) prevX -= (mPaddingLeft * 2);
		if (i == mEQ_X.length - 1) nextX += (mPaddingRight * 2);
		
		float rangeX = posX;
		
		// A hit needs x in the band's column, and y either within the tolerance of the point or
		// between the point and the midpoint toward the neighbour on x's side.
		if ((rangeX >= ((currX + prevX) / 2)) && (rangeX < ((currX + nextX) / 2))) {
			// Bottom to peak curve.
			if ((posY >= currY - threshold) && (posY < currY + threshold)) {
				return true;
			}
			// Right half of the column: accepts y anywhere between the point and halfway to the
			// next point, whichever of the two is higher on screen.
			if ((rangeX >= currX) && (rangeX <= ((nextX + currX) / 2))) {
				if ((posY >= currY) && (posY <= ((currY + nextY) / 2))) {
					return true;
				}
				else if ((posY >= ((currY + nextY) / 2)) && (posY <= currY)) {
					return true;
				}
			}
			// Left half of the column: the same test against the previous point.
			if ((rangeX >= ((prevX + currX) / 2)) && (rangeX <= currX)) {
				if ((posY >= ((currY + prevY) / 2)) && (posY <= currY)) {
					return true;
				}
				else if ((posY >= currY) && (posY <= ((currY + prevY) / 2))) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	protected boolean isTouchingEQ(float posX, float posY) {
		// Tries each band's column in turn; these are the same spans that getNearestEQ_X uses.
		for (int i=0; i<mEQ_X.length; i++) {
			int j = Math.max(i - 1, 0);
			int k = Math.min(i + 1, mEQ_X.length - 1);
			float prevX = convertBandToGraphX(mEQ_X[j]);
			float prevY = convertGainToGraphY(mEQ_Y[j]);
			float currX = convertBandToGraphX(mEQ_X[i]);
			float currY = convertGainToGraphY(mEQ_Y[i]);
			float nextX = convertBandToGraphX(mEQ_X[k]);
			float nextY = convertGainToGraphY(mEQ_Y[k]);
			
			// The end bands have no outer neighbour, since j or k was clamped to the band itself,
			// so their column is widened by twice the inset.
			if (i == 0) prevX -= (mPaddingLeft * 2);
			if (i == mEQ_X.length - 1) nextX += (mPaddingRight * 2);
			
			float rangeX = posX;
			
			if ((rangeX >= ((currX + prevX) / 2)) && (rangeX < ((currX + nextX) / 2))) {
				// Bottom to peak curve.
				if ((posY >= currY - mTouchThreshold) && (posY < mTouchThreshold + currY)) {
					return true;
				}
				if ((rangeX >= currX) && (rangeX <= ((currX + nextX) / 2))) {
					if ((posY >= currY) && (posY <= (currY + nextY) / 2)) {
						return true;
					}
					else if ((posY >= ((currY + nextY) / 2)) && (posY <= currY)) {
						return true;
					}
				}
				if ((rangeX >= (prevX + currX) / 2) && (rangeX <= currX)) {
					if ((posY >= ((prevY + currY) / 2)) && (posY <= currY)) {
						return true;
					}
					else if ((posY >= currY) && (posY <= ((prevY + currY) / 2))) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	protected boolean isTouchingTreble(float posX, float posY) {
		// Treble counterpart of isTouchingBass, also with half tolerance; band 8 always has both
		// neighbours.
		int i = TREBLE_INDEX;
		float threshold = mTouchThreshold / 2;
		int j = Math.max(i - 1, 0);
		int k = Math.min(i + 1, mEQ_X.length - 1);
		float prevX = convertBandToGraphX(mEQ_X[j]);
		float prevY = convertGainToGraphY(mEQ_Y[j]);
		float currX = convertBandToGraphX(mEQ_X[i]);
		float currY = convertGainToGraphY(mEQ_Y[i]);
		float nextX = convertBandToGraphX(mEQ_X[k]);
		float nextY = convertGainToGraphY(mEQ_Y[k]);
		
		if (i == 0) prevX -= (mPaddingLeft * 2);
		if (i == mEQ_X.length - 1) nextX += (mPaddingRight * 2);
		
		float rangeX = posX;
		
		if ((rangeX >= ((currX + prevX) / 2)) && (rangeX < ((currX + nextX) / 2))) {
			// Bottom to peak curve.
			if ((posY >= currY - threshold) && (posY < currY + threshold)) {
				return true;
			}
			if ((rangeX >= currX) && (rangeX <= ((nextX + currX) / 2))) {
				if ((posY >= currY) && (posY <= ((currY + nextY) / 2))) {
					return true;
				}
				else if ((posY >= ((currY + nextY) / 2)) && (posY <= currY)) {
					return true;
				}
			}
			if ((rangeX >= ((prevX + currX) / 2)) && (rangeX <= currX)) {
				if ((posY >= ((currY + prevY) / 2)) && (posY <= currY)) {
					return true;
				}
				else if ((posY >= currY) && (posY <= ((currY + prevY) / 2))) {
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// The bitmap is created lazily here, once the view has a real size; onSizeChanged drops it
		// so that the next draw rebuilds it at the new size.
		if (mBitmap == null) {
			mWidth = getWidth();
			mHeight = getHeight();			
			
			// Before layout the size can be zero, which Bitmap.createBitmap rejects, so nothing is
			// drawn yet.
			if (mWidth <= 0 || mHeight <= 0)
				return;
			
			mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			if (mBitmap != null) {
				mCanvas = new Canvas(mBitmap);
			}
			
			// Fills the fresh bitmap; later changes repaint it through plotGraph.
			plotGraph();
		}
		
		if (mBitmap != null) {
			canvas.save();
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			// The labels are drawn straight onto the view's canvas on each frame, so
			// setOverlayAlpha needs only invalidate, not a replot.
			drawOverlay(canvas);
			canvas.restore();
		}
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Expects the state produced by onSaveInstanceState below; the arrays are taken over as
		// they are.
		SavedState ss = (SavedState)state;
		
		super.onRestoreInstanceState(ss.getSuperState());
		
		mEQ_X = ss.eq_x;
		mEQ_Y = ss.eq_y;
		mEQ_QuadY = ss.eq_quady;
		mBassValue = ss.bass;
		mTrebleValue = ss.treble;
		mEQ_Freq = ss.eq_freq;
		mEQ_BassTreble = ss.eq_basstreble;
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		
		ss.eq_x = mEQ_X;
		ss.eq_y = mEQ_Y;
		ss.eq_quady = mEQ_QuadY;
		ss.bass = mBassValue;
		ss.treble = mTrebleValue;
		ss.eq_freq = mEQ_Freq;
		ss.eq_basstreble = mEQ_BassTreble;
		
		return ss;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		SbxLog.logVerbose(TAG, "[onSizeChanged] w = " + w + ", h = " + h);
		
		// Makes onDraw recreate the bitmap and refresh the size that the converters use.
		mBitmap = null;
		
		invalidate();
	}
	
	void onStartTrackingTouch() {
		mIsDragging = true;
		mCurrentIndex = -1;
		// Snapshots the bass, treble and all gains, so that the snap mix during this drag is
		// relative to the start.
		setBassTrebleRef();
		
		if (READBACK_QUAD_GRAPH) {
			// Seeds the readback array, so bands not found in the bitmap keep their current gains.
			for (int i=0; i<mEQ_Y.length; i++) {
				mEQ_QuadY[i] = mEQ_Y[i];
			}
		}
		
		if (mValueChangedListener != null) {
			mValueChangedListener.onStartTrackingTouch(this);
		}
	}

	void onStopTrackingTouch() {
		mIsDragging = false;
		mCurrentIndex = -1;
		
		if (READBACK_QUAD_GRAPH) {
			// Commits the pixel readback as the final gains before they are reported.
			for (int i=0; i<mEQ_Y.length; i++) {
				mEQ_Y[i] = mEQ_QuadY[i];
			}
		}
		
		if (mValueChangedListener != null) {
			// The final gains are reported at the end of every drag, snapped or not; during the
			// drag, trackTouchEvent reports only snapped moves.
			mValueChangedListener.onEQValueChanged(this, mEQ_X, mEQ_Y, mIsSnapBass, mIsSnapTreble);
			mValueChangedListener.onStopTrackingTouch(this);
		}
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(); 
		float y = event.getY(); 
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN : 
			// A new press cancels any delayed touch-down left from an earlier press and clears
			// that press's highlight before testing this one.
			removeCallbacks(mTouchDownRunnable);

			if (mIsTouchDown) {
				mTouchDownX = -1;
				mTouchDownY = -1;
				mIsTouchDown = false;
				plotGraph();
				invalidate();
				
				if (mValueChangedListener != null) {
					mValueChangedListener.onTouchUp(this);
				}
			}
			
			// Only presses on or near the curve are taken up; other presses never set
			// mIsTouchDown, so no drag can start from them.
			if (isTouchingEQ(x, y)) {
				// In a scrolling container the touch-down waits TAP_TIMEOUT ms, so a quick scroll
				// can be intercepted before the view highlights; elsewhere it applies at once.
				if (isInScrollingContainer()) {
					mTouchDownX = event.getX();
					mTouchDownY = event.getY();
					postDelayed(mTouchDownRunnable, TAP_TIMEOUT);
				}
				else {
					mTouchDownX = event.getX();
					mTouchDownY = event.getY();
					mTouchDownRunnable.run();
				}
			}
			
			break; 
		case MotionEvent.ACTION_MOVE : 
			if (mIsDragging) {
				trackTouchEvent(event);
			}
			else {
				// Starts a drag only after the touch-down was accepted and the finger has moved
				// beyond the slop on either axis while still over the curve.
				if (mIsTouchDown && (Math.abs(x - mTouchDownX) > mScaledTouchSlop || Math.abs(y - mTouchDownY) > mScaledTouchSlop)) {
					if (isTouchingEQ(x, y)) {
						setPressed(true);
						onStartTrackingTouch();
						
						// Snap to Bass or Treble only on vertical movement.
						if (Math.abs(y - mTouchDownY) > mScaledTouchSlop) {
							mIsSnapBass = isTouchingBass(x, y);
							mIsSnapTreble = isTouchingTreble(x, y);
						}
						
						// Applies this first move at once, then keeps the parent from intercepting
						// the rest of the gesture.
						trackTouchEvent(event);
						attemptClaimDrag();
					}
				}
			}
			break;
		
		case MotionEvent.ACTION_UP : 
			if (mIsDragging) {
				// Applies the final position before the drag is committed; ACTION_CANCEL below
				// skips this step.
				trackTouchEvent(event);
				onStopTrackingTouch();
				mIsSnapBass = false;
				mIsSnapTreble = false;
				setPressed(false);
			}

			// Also cancels a touch-down still waiting, so a short tap leaves no highlight behind.
			removeCallbacks(mTouchDownRunnable);
			if (mIsTouchDown) {
				mTouchDownX = -1;
				mTouchDownY = -1;
				mIsTouchDown = false;
				plotGraph();
				invalidate();
				
				if (mValueChangedListener != null) {
					mValueChangedListener.onTouchUp(this);
				}
			}
			break;
		
		case MotionEvent.ACTION_CANCEL :
			if (mIsDragging) {
				onStopTrackingTouch();
				mIsSnapBass = false;
				mIsSnapTreble = false;
				setPressed(false);
			}

			removeCallbacks(mTouchDownRunnable);
			if (mIsTouchDown) {
				mTouchDownX = -1;
				mTouchDownY = -1;
				mIsTouchDown = false;
				plotGraph();
				invalidate();
				
				if (mValueChangedListener != null) {
					mValueChangedListener.onTouchUp(this);
				}
			}
			break; 
		}
		
		// Every event is consumed, so this view keeps receiving the later events of the gesture.
		return true; 
	}
	
	/**
	 * Accepts the press: marks it, keeps the parent from intercepting, redraws with the highlight
	 * tint and notifies the listener. ACTION_DOWN runs it at once or posts it after TAP_TIMEOUT.
	 */
	protected Runnable mTouchDownRunnable = new Runnable() 
	{
		public void run() 
		{
			mIsTouchDown = true;
			attemptClaimDrag();
			plotGraph();
			invalidate();
			
			if (mValueChangedListener != null)
				mValueChangedListener.onTouchDown(EQView3.this);
		}
	};
	
	/**
	 * Draws the Equalizer graph.
	 */
	protected void plotGraph() {
		// Refreshes the bass/treble percentages from the bands first, even when there is no bitmap
		// yet.
		setBassTrebleValues();
		
		if (mCanvas != null && mBitmap != null) {
			// Clears the screen.
			mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			// A pressed curve gets a faint tinted background.
			if (mIsTouchDown)
				mCanvas.drawColor(0x11C0E9F8);
			
			float graphWidth = mWidth - mPaddingLeft - mPaddingRight;
			float graphHeight = mHeight - mPaddingBottom - mPaddingTop;
			
			// Every drawing step below shares mPaint, so each step sets all the properties it
			// depends on.
			mPaint.setAntiAlias(false);
			mPaint.setColor(0x19FFFFFF);
			mPaint.setStyle(Style.STROKE);
			mPaint.setStrokeJoin(Join.ROUND);
			mPaint.setStrokeCap(Cap.BUTT);
			// Stroke width 0 draws hairlines, one pixel wide at any scale.
			mPaint.setStrokeWidth(0);
			
			// Draw the horizontal grid guides.
			mCanvas.drawLine(0, graphHeight / 2 + mPaddingTop, mWidth, graphHeight / 2 + mPaddingTop, mPaint);
			
			// Grid vertical shades. 
			for (int i=0; i<mEQ_X.length; i++) {
				float currX = convertBandToGraphX(mEQ_X[i]);
				mCanvas.drawLine(currX, mHeight - mPaddingBottom, currX, mPaddingTop, mPaint);
			}
			
			mPath2.reset();
			
			// The extra end knots at x = -1 and x = 10 repeat the first and last gains, so the
			// curve reaches the view edges instead of stopping at the outer bands. In the 320 px
			// example, x = -1 maps to about -6 and x = 10 to about 326.
			mKnots[0].x = -1;
			mKnots[0].y = mEQ_Y[0]; // Extra knot before the first band.
			for (int i=1; i<mKnots.length - 1; i++) {
				mKnots[i].x = mEQ_X[i - 1];
				mKnots[i].y = mEQ_Y[i - 1];
			}
			mKnots[mKnots.length - 1].x = mEQ_X.length;
			mKnots[mKnots.length - 1].y = mEQ_Y[mEQ_Y.length - 1]; // Extra knot after the last band.
			
			// Fills the two control-point arrays from the knots; segment i-1 runs from knot i-1 to
			// knot i.
			SplineInterpolator.computeControlPoints(mKnots, mControlPoints1, mControlPoints2);
			
			mPath2.moveTo(convertBandToGraphX(mKnots[0].x), convertGainToGraphY(mKnots[0].y));
			
			for (int i=1; i<mKnots.length; i++) {
				mPath2.cubicTo(
					convertBandToGraphX(mControlPoints1[i - 1].x), 
						convertGainToGraphY(mControlPoints1[i - 1].y), 
					convertBandToGraphX(mControlPoints2[i - 1].x), 
						convertGainToGraphY(mControlPoints2[i - 1].y), 
					convertBandToGraphX(mKnots[i].x), 
						convertGainToGraphY(mKnots[i].y));
			}
			
			mPath1.reset();
			// Copies the curve and closes it along the bottom edge back to the first knot, giving
			// the area under the curve.
			mPath1.addPath(mPath2);
			
			mPath1.lineTo(convertBandToGraphX(mKnots[mKnots.length - 1].x), mHeight); // Close the fill area down to the bottom.
			mPath1.lineTo(convertBandToGraphX(mKnots[0].x), mHeight);
			mPath1.lineTo(convertBandToGraphX(mKnots[0].x), convertGainToGraphY(mKnots[0].y));
			
			// Vertical gradient from mid-height down to the bottom, darker at the top, used for
			// the fill only.
			LinearGradient shader = new LinearGradient(0, mHeight / 2, 0, mHeight, 0xBB000000, 0x33000000, TileMode.CLAMP);
						
			// Fill the inner path.
			mPaint.setAntiAlias(true);
			mPaint.setColor(0xFFFFFFFF);
			mPaint.setStyle(Style.FILL);
			mPaint.setStrokeJoin(Join.ROUND);
			mPaint.setStrokeCap(Cap.ROUND);
			mPaint.setStrokeWidth(mStrokeWidth);
			mPaint.setShader(shader);
			mCanvas.drawPath(mPath1, mPaint);
			// Removes the shader so that the stroke and dots below are drawn in plain color.
			mPaint.setShader(null);
			
			// Drawing the separate path line.
			mPaint.setAntiAlias(true);
			mPaint.setColor(0xBBFFFFFF);
			mPaint.setStyle(Style.STROKE);
			mPaint.setStrokeJoin(Join.ROUND);
			mPaint.setStrokeCap(Cap.ROUND);
			mPaint.setStrokeWidth(mStrokeWidth);
			mCanvas.drawPath(mPath2, mPaint);
			
			// Reading from a quadrant coordinate system instead.
			
			if (EQView3.READBACK_QUAD_GRAPH && mIsDragging) {
				// For each band column, scans down from the top for the first pixel that is
				// exactly opaque white and reads its gain back, shifted half a stroke down to the
				// line's centre. A reading within 0.1 of the stored gain keeps the stored value,
				// and all readings are clamped to ±9. This runs before the handles are drawn, so
				// their dots do not take part in the scan.
				for (int b=0; b<mEQ_X.length; b++) {
					int x = (int) convertBandToGraphX(mEQ_X[b]);
					for (int y=0; y<mHeight; y++) {
						int pixel = mBitmap.getPixel(x, y);
						if (pixel != Color.WHITE) {
							continue;
						}
						else {
							float readjustY = convertGraphYToGain(y + mStrokeWidth / 2);
							if (Math.abs(readjustY - mEQ_Y[b]) > 0.1f) {
								mEQ_QuadY[b] = readjustY;
							}
							else {
								mEQ_QuadY[b] = mEQ_Y[b];
							}
							if (mEQ_QuadY[b] > 9)
								mEQ_QuadY[b] = 9;
							if (mEQ_QuadY[b] < -9)
								mEQ_QuadY[b] = -9;
							break;
						}
					}
				}
			}

			int stp = (int)Utils.dpToPx(1);
			
			mPaint.setAntiAlias(true);
			mPaint.setStyle(Style.FILL);
			
			// Bass: 
			{
				// Each handle is a 7 dp coloured disc with a 4 dp white centre, plus a 50 dp
				// translucent halo while that handle is snapped.
				float xbass = convertBandToGraphX(mEQ_X[BASS_INDEX]);
				float ybass = convertGainToGraphY(mEQ_Y[BASS_INDEX]);
				
				mPaint.setColor(0xFFFF0D74);
				mCanvas.drawCircle(xbass, ybass, Utils.dpToPx(7), mPaint);
				
				mPaint.setColor(0xFFFFFFFF);
				mCanvas.drawCircle(xbass, ybass, Utils.dpToPx(4), mPaint);
				
				if (mIsSnapBass) {
					mPaint.setColor(0x33FF0D74);
					mCanvas.drawCircle(xbass, ybass, Utils.dpToPx(50), mPaint);
				}
			}
			
			// Treble: 
			{
				float xtreble = convertBandToGraphX(mEQ_X[TREBLE_INDEX]);
				float ytreble = convertGainToGraphY(mEQ_Y[TREBLE_INDEX]);
				
				mPaint.setColor(0xFF00FFFF);
				mCanvas.drawCircle(xtreble, ytreble, Utils.dpToPx(7), mPaint);
				
				mPaint.setColor(0xFFFFFFFF);
				mCanvas.drawCircle(xtreble, ytreble, Utils.dpToPx(4), mPaint);
				
				if (mIsSnapTreble) {
					mPaint.setColor(0x3300FFFF);
					mCanvas.drawCircle(xtreble, ytreble, Utils.dpToPx(50), mPaint);
				}
			}
			
			mPaint.setAntiAlias(true);
			mPaint.setColor(0xFFFF0D74);
			mPaint.setStyle(Style.STROKE);
			mPaint.setStrokeJoin(Join.ROUND);
			mPaint.setStrokeCap(Cap.BUTT);
			mPaint.setStrokeWidth(mPointWidth);
			
			if (mIsTouchDown) {
				
				try {
					// Draw dynamic frequency and gain values.
					boolean isTextboxLeft = mCurrentIndex >= mEQ_X.length / 2; 
					// With no box image or no current band (before the first move), the box is
					// skipped; the return leaves plotGraph, which has nothing left to draw.
					if (mTextBox == null || mCurrentIndex < 0) 
						return;

					int freqX = (int)convertBandToGraphX(mEQ_X[mCurrentIndex]);
					int freqY = (int)convertGainToGraphY(mEQ_Y[mCurrentIndex]);
					int textBoxWidth = mTextBox.getWidth();
					int textBoxHeight = mTextBox.getHeight();
					// Diagonal distance from the point: the larger of a twelfth of the width and
					// 10 dp, plus the box height. With width 320, a 40 px box and 10 dp under 26
					// px, the offset is 26 + 40 = 66, so a point at (160, 155) puts the box's
					// top-left corner at (226, 89).
					int offset = Math.max(getWidth() / 12, (int) Utils.dpToPx(10)) + textBoxHeight; 
					
					int leftX = freqX + offset;
					int topY = freqY - offset;
					// Keeps the box from leaving the top edge.
					if (topY < 0)
						topY = 0;
					int rightX = leftX + textBoxWidth; 
					int bottomY = topY + textBoxHeight;
					
					if (isTextboxLeft) {
						rightX = freqX - offset;
						bottomY = freqY - offset + textBoxHeight;
						// Left placement clamps the bottom instead, to at least the box height, so
						// topY never goes negative.
						if (bottomY < textBoxHeight)
							bottomY = textBoxHeight;
						leftX = rightX - textBoxWidth;
						topY = bottomY - textBoxHeight;
					}
					
					Rect textBoxRect = new Rect(leftX, topY, rightX, bottomY);
					
					mCanvas.drawBitmap(mTextBox, null, textBoxRect, null);
					
					if (mIsSnapBass || mIsSnapTreble) {
						// Snap view:
						mTextPaint.setTextAlign(Align.CENTER);
						mTextPaint.setColor(0xFF999999);
						mTextPaint.setTextSize((int)Utils.spToPx(10));

						// Treble wins when both snap flags are set; the label sits 9 dp below the
						// box.
						String typeText = mIsSnapTreble ? getResources().getString(R.string.treble) : getResources().getString(R.string.bass);
						mCanvas.drawText(typeText, leftX + textBoxWidth / 2, bottomY + Utils.dpToPx(9), mTextPaint);
						
						mTextPaint.setColor(Color.WHITE);
						mTextPaint.setTextSize((int) Utils.spToPx(16));
						
						float snapGain;
						// The sync gain is clamped to ±9 and shown as a signed whole number; for
						// example, 4.7 shows as "+4 dB".
						if (EQView3.SYMMETRICAL_BASSTREBLE_SYNC) {
							snapGain = mIsSnapTreble ? mTrebleSyncGain : mBassSyncGain;
							snapGain = snapGain > 9 ? 9 : snapGain;
							snapGain = snapGain < -9 ? -9 : snapGain;
						}
						else {
							snapGain = mEQ_Y[mCurrentIndex];
						}
						
						String value = String.format("%s dB", roundDownIntSigned(snapGain));
						mCanvas.drawText(value, leftX + textBoxWidth / 2, topY + textBoxHeight / 2 + Utils.dpToPx(6), mTextPaint);
					}
					else {
						mTextPaint.setTextAlign(Align.CENTER);
						mTextPaint.setColor(Color.WHITE);
						mTextPaint.setTextSize((int) Utils.spToPx(14));
						
						// Unsnapped view: the band frequency in whole Hz near the bottom and the
						// gain to one decimal above it, such as "1000 Hz" and "2.5 dB".
						String value = String.format("%d Hz", (int) mEQ_Freq[mCurrentIndex]);
						mCanvas.drawText(value, leftX + textBoxWidth / 2, bottomY - Utils.dpToPx(10), mTextPaint);
						
						value = String.format("%.1f dB", mEQ_Y[mCurrentIndex]);
						mCanvas.drawText(value, leftX + textBoxWidth / 2, topY + textBoxHeight / 2 - Utils.dpToPx(4), mTextPaint);
					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (mIsBassSyncEnabled || mIsTrebleSyncEnabled) {
				// Sync display while no finger is down: the band comes from setBassSync or
				// setTrebleSync, and the box sits half as far to the side as in the pressed case.
				int tx = mCurrentIndex;
				boolean isTextboxLeft = tx >= mEQ_X.length / 2; 

				if (mTextBox == null || mCurrentIndex < 0) 
					return;
				try {
					// Draw dynamic frequency and gain values.
					int freqX = (int)convertBandToGraphX(mEQ_X[mCurrentIndex]);
					int freqY = (int)convertGainToGraphY(mEQ_Y[mCurrentIndex]);
					int textBoxWidth = mTextBox.getWidth();
					int textBoxHeight = mTextBox.getHeight();
					int offset = Math.max(getWidth() / 12, (int) Utils.dpToPx(10)) + textBoxHeight; 
					
					int leftX = freqX + offset / 2;
					int topY = freqY - offset;
					if (topY < 0)
						topY = 0;
					int rightX = leftX + textBoxWidth; 
					int bottomY = topY + textBoxHeight;
					
					if (isTextboxLeft) {
						rightX = freqX - offset / 2;
						bottomY = freqY - offset + textBoxHeight;
						if (bottomY < textBoxHeight)
							bottomY = textBoxHeight;
						leftX = rightX - textBoxWidth;
						topY = bottomY - textBoxHeight;
					}
					
					Rect textBoxRect = new Rect(leftX, topY, rightX, bottomY);
					
					mCanvas.drawBitmap(mTextBox, null, textBoxRect, null);
						
					mTextPaint.setTextAlign(Align.CENTER);
					mTextPaint.setColor(0xFF999999);
					mTextPaint.setTextSize((int) Utils.spToPx(10));

					String typeText = mIsTrebleSyncEnabled ? getResources().getString(R.string.treble) : getResources().getString(R.string.bass);
					mCanvas.drawText(typeText, leftX + textBoxWidth / 2, bottomY + Utils.dpToPx(9), mTextPaint);
					
					mTextPaint.setColor(Color.WHITE);
					mTextPaint.setTextSize((int) Utils.spToPx(16));
					
					// Treble takes precedence over bass when both syncs are enabled.
					float snapGain = mIsTrebleSyncEnabled ? mTrebleSyncGain : mBassSyncGain;
					snapGain = snapGain > 9 ? 9 : snapGain;
					snapGain = snapGain < -9 ? -9 : snapGain;
							
					String value = String.format("%s dB", roundDownIntSigned(snapGain));
					mCanvas.drawText(value, leftX + textBoxWidth / 2, topY + textBoxHeight / 2 + Utils.dpToPx(6), mTextPaint);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
        
	}
	
	/**
	 * Rounds down to integer value.
	 */
	public int roundDownInt(float number) {
		// Truncates toward zero after a nudge of 0.005 away from zero, so values just below a
		// whole number reach it: 2.996 gives 3, 2.7 gives 2 and -2.7 gives -2.
		if (number < 0)
			return (int) (number - 0.005f);
		else {
			return (int) (number + 0.005f);
		}
	}
	
	/**
	 * Rounds down to integer and add sign string.
	 */
	public String roundDownIntSigned(float number) {
		return intToSigned(roundDownInt(number));
	}
	
	/**
	 * Rounds up to integer value.
	 */
	public int roundUpInt(float number) {
		// Rounds halves away from zero: 2.5 gives 3, 2.4 gives 2 and -2.5 gives -3.
		if (number < 0)
			return (int) (number - 0.5f);
		else {
			return (int) (number + 0.5f);
		}
	}
	
	/**
	 * Rounds up to integer and add sign string.
	 */
	public String roundUpIntSigned(float number) {
		return intToSigned(roundUpInt(number));
	}
	
	/**
	 * Configures the bass synchronized properties.
	 * @param enable		is enabled
	 * @param invalidate	the view
	 */
	public void setBassSync(boolean enable, boolean invalidate) {
		// Enabling selects the bass band for the sync text box; disabling clears the selection,
		// whichever band held it.
		mCurrentIndex = enable ? BASS_INDEX : -1;
		mIsBassSyncEnabled = enable;
		
		if (invalidate) {
			plotGraph();
			invalidate();
		}
	}
	
	/**
	 * Sets the bass sync equalizer gain.
	 * @param gain			gain value
	 * @param invalidate	the view
	 */
	public void setBassSyncGain(float gain, boolean invalidate) {
		mBassSyncGain = gain;
		// Converts the gain to a percentage (4.5 gives 50), then mixes the curve again from the
		// last reference snapshot and pins the bass band to the clamped gain.
		mBassValue = mBassSyncGain * 100 / 9;
		generateBassTrebleGraph();
		generateGainBassTrebleGraph();
		ensureBassValueInGraph(mBassSyncGain);
		
		if (invalidate) {
			plotGraph();
			invalidate();
		}
	}
	
	/**
	 * Sets the equalizer bass, treble and reference gains.
	 */
	public void setBassTrebleRef() {
		// Percent of full scale from the current bands (gain -3 gives about -33.3), taken together
		// with a copy of all gains as the drag-start reference.
		mBassRef = mEQ_Y[BASS_INDEX] / 9 * 100;
		mTrebleRef = mEQ_Y[TREBLE_INDEX] / 9 * 100;
		// A copy, so later edits to mEQ_Y leave the reference untouched.
		mGainRef = mEQ_Y.clone();
	}
	
	/**
	 * Sets the bass and treble values
	 */
	public void setBassTrebleValues() {
		mBassValue = mEQ_Y[BASS_INDEX] / 9 * 100;
		mTrebleValue = mEQ_Y[TREBLE_INDEX] / 9 * 100;
	}
		
	/**
	 * Sets the equalizer bands.
	 * @param bands			array of bands
	 * @param invalidate	the view
	 */
	public void setEQBands(float[] bands, boolean invalidate) {
		// Copies the caller's array; plotGraph's knot arrays are sized for the initial band count.
		mEQ_X = bands.clone();
		
		if (invalidate) {
			plotGraph();
			invalidate();
		}
	}
	
	/**
	 * Sets the equalizer gains.
	 * @param gains			array of gains
	 * @param invalidate	the view
	 */
	public void setEQGains(float[] gains, boolean invalidate) {
		// Copies the caller's array, so later changes to it do not reach the view.
		mEQ_Y = gains.clone();
		
		if (invalidate) {
			plotGraph();
			invalidate();
		}
	}
	
	/**
	 * Sets the overlay alpha.
	 * @param overlayAlpha The alpha value 0.0f to 1.0f.
	 */
	public void setOverlayAlpha(float overlayAlpha) {
		// Only the label overlay depends on this, and onDraw draws it, so invalidate is enough.
		mOverlayAlpha = overlayAlpha;
		
		invalidate();
	}
	
	/**
	 * Enables or disables the shadow.
	 * @param enable		is enabled
	 * @param invalidate	the view
	 */
	public void setShadow(boolean enable, boolean invalidate) {
		mIsShadowEnabled = enable;
		
		if (invalidate) {
			plotGraph();
			invalidate();
		}
	}

	/* Sets the textbox background resource.
	 * @param resId The drawable resource id
	 */
	public void setTextboxResource(int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = false; 
		try {
			// If decoding throws, the previous box image is kept; the graph is redrawn either way.
			mTextBox = BitmapFactory.decodeResource(getResources(), resId, options);
		}
		catch (OutOfMemoryError oom) {
			SbxLog.logWarning(TAG, "[decodeResource] OutOfMemoryError.");
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
		
		plotGraph();
		invalidate();
	}
	
	/**
	 * Configures the treble synchronized properties.
	 * @param enable		is enabled
	 * @param invalidate	the view
	 */
	public void setTrebleSync(boolean enable, boolean invalidate) {
		// Same as setBassSync, for the treble band.
		mCurrentIndex = enable ? TREBLE_INDEX : -1;
		mIsTrebleSyncEnabled = enable;
		
		if (invalidate) {
			plotGraph();
			invalidate();
		}
	}
	
	/**
	 * Sets the treble sync equalizer gain.
	 * @param gain			gain value
	 * @param invalidate	the view
	 */
	public void setTrebleSyncGain(float gain, boolean invalidate) {
		mTrebleSyncGain = gain;
		// Treble counterpart of setBassSyncGain: gain 9 gives 100 percent, and the treble band is
		// pinned after the mix.
		mTrebleValue = mTrebleSyncGain * 100 / 9;
		generateBassTrebleGraph();
		generateGainBassTrebleGraph();
		ensureTrebleValueInGraph(mTrebleSyncGain);
		
		if (invalidate) {
			plotGraph();
			invalidate();
		}
	}
	
	/**
	 * Sets on value change listener
	 * @param valueChangedListener listener
	 */
	public void setValueChangedListener(ValueChangedListener valueChangedListener) {
		mValueChangedListener = valueChangedListener;
	}
	
	/**
	 * Called to handle touch screen motion event.
	 * @param event
	 */
	protected void trackTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		// The band under the finger, unless a snap is active, in which case the handle's band is
		// edited wherever the finger goes.
		int index = getNearestEQ_X(x);
		index = (mIsSnapBass) ? BASS_INDEX : ((mIsSnapTreble) ? TREBLE_INDEX : index);
		
		// An x beyond the outer spans gives -1, and then nothing changes.
		if (index < 0 || index >= mEQ_X.length)
			return;
		
		// Absolute position: the band takes the gain at the finger's y, clamped to ±9.
		mEQ_Y[index] = convertGraphYToGain(y);
		mEQ_Y[index] = (mEQ_Y[index] > 9) ? 9 : mEQ_Y[index];
		mEQ_Y[index] = (mEQ_Y[index] < -9) ? -9 : mEQ_Y[index];
		
		// Snapped drags reshape the whole curve. This refreshes the percentages and sync gains,
		// mixes again from the drag-start snapshot, and then pins the bass and treble bands back
		// to their own clamped values after the mix.
		if (mIsSnapBass || mIsSnapTreble) {
			setBassTrebleValues();
			mBassSyncGain = mEQ_Y[BASS_INDEX];
			mTrebleSyncGain = mEQ_Y[TREBLE_INDEX];
			generateBassTrebleGraph();
			generateGainBassTrebleGraph();
			ensureBassValueInGraph(mBassSyncGain);
			ensureTrebleValueInGraph(mTrebleSyncGain);
		}
		
		// Records the band for the text box before plotGraph draws it.
		mCurrentIndex = index;
		
		plotGraph();
		invalidate();
		
		// Snapped moves are reported live; plain band edits are reported only when the drag stops.
		if (mIsSnapBass || mIsSnapTreble) {
			if (mValueChangedListener != null)
				mValueChangedListener.onEQValueChanged(this, mEQ_X, mEQ_Y, mIsSnapBass, mIsSnapTreble);
		}
	}

	// Interface callback:
	public interface ValueChangedListener {
		/**
		 * Receives the view's own gain arrays; isBass and isTreble tell which handle was snapped.
		 */
		public abstract void onEQValueChanged(View view, float[] eq_x, float[] eq_y, boolean isBass, boolean isTreble);
		public abstract void onStartTrackingTouch(View view);
		public abstract void onStopTrackingTouch(View view);
		/**
		 * onTouchDown fires when a press on the curve is accepted, and onTouchUp when that press
		 * ends or a new press replaces it.
		 */
		public abstract void onTouchDown(View view);
		public abstract void onTouchUp(View view);
	}

	// Whenever the screen rotates, the EQView widget is redrawn.
	// This SavedState class helps to save the current values.
	static class SavedState extends View.BaseSavedState {
		/**
		 * Rebuilds the saved state from a parcel when the system restores the view.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in); }
			public SavedState[] newArray(int size) {
				return new SavedState[size]; }
		};

		float[] eq_x, eq_y, eq_quady, eq_freq, eq_basstreble;
		float bass, treble;

		/**
		* Called by Creator to create saved state instances from a Parcel.
		*/
		private SavedState(Parcel in) {
			super(in);

			// The read order must match writeToParcel exactly: three arrays, the two floats, then
			// the last two arrays.
			eq_x = in.createFloatArray();
			eq_y = in.createFloatArray();
			eq_quady = in.createFloatArray();
			bass = in.readFloat();
			treble = in.readFloat();
			eq_freq = in.createFloatArray();
			eq_basstreble = in.createFloatArray();
		}

		/**
		* Creates a saved state wrapping the view's super state.
		* @param superState The saved state instance to be restored later.
		*/
		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		* Called to write SavedState to a Parcel.
		* @param out The save state Parcel.
		*/
		public void writeToParcel(Parcel out, int flags) {
			// Writes the view's base state first, then the fields in the order the parcel
			// constructor reads them.
			super.writeToParcel(out, flags);

			out.writeFloatArray(eq_x);
			out.writeFloatArray(eq_y);
			out.writeFloatArray(eq_quady);
			out.writeFloat(bass);
			out.writeFloat(treble);
			out.writeFloatArray(eq_freq);
			out.writeFloatArray(eq_basstreble);
		}
	}

	public static class EQImage
	{
		/**
		 * Thumbnail layout in pixels. The paddings and stroke are converted with Utils' metrics
		 * when the class is first used, while getBitmap overwrites the size with its arguments.
		 */
		private static float sPaddingLeft = Utils.dpToPx(10);
		private static float sPaddingRight = Utils.dpToPx(10);
		private static float sPaddingTop = Utils.dpToPx(15);
		private static float sPaddingBottom = Utils.dpToPx(15);
		private static float sStrokeWidth = Utils.dpToPx(2);

		private static int sWidth = (int) Utils.dpToPx(48);
		private static int sHeight = (int) Utils.dpToPx(48);

		private static float convertBandToGraphX(float x) {
			// Same mapping as the view's converter, against the thumbnail's size and insets.
			return (sWidth - sPaddingLeft - sPaddingRight) * x / 9 + sPaddingLeft;
		}

		private static float convertGainToGraphY(float y) {
			return (sHeight - sPaddingBottom - sPaddingTop) / 2 + sPaddingTop - ((sHeight - sPaddingBottom - sPaddingTop) / 2) * y / 9;
		}

		public static Bitmap getBitmap(int width, int height, float[] eq_bands, float[] eq_gains)
		{
			Bitmap image = null;

			// Null input gives no image; the two arrays are read in step, one knot per band.
			if (eq_bands == null || eq_gains == null)
				return null;

			// Shared static size, so the converters use the dimensions from the most recent call.
			sWidth = width;
			sHeight = height;

			try {
				// A failure here, such as a zero size, is caught below and returns null; a later
				// failure returns the partly drawn image.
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
				// The ring is inset by half the stroke so that its full width stays inside the
				// bitmap.
				RectF rect = new RectF(halfStrokeWidth, halfStrokeWidth, sWidth - halfStrokeWidth, sHeight - halfStrokeWidth);
				canvas.drawArc(rect, 90, 360, false, paint);

				Path path2 = null;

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

				// Unlike the view, no extra end knots are added, so the curve starts and stops at
				// the first and last band.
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
}
