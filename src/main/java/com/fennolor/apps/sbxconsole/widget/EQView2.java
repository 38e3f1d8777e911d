/*
 * Draws a ten-band equalizer curve into an off-screen bitmap and lets the user drag band gains by
 * touch. Gains in mEQ_Y run on a ±9 dB graph scale, and band positions in mEQ_X run 0–9; the
 * convert methods map both to pixels using the shared size and padding. onDraw creates the bitmap
 * once the view has a size, plotGraph repaints it, and onDraw copies it to the screen with axis
 * labels on top. Touch events flow from onTouchEvent through the press runnable and tracking
 * methods into trackTouchEvent, which edits one gain and notifies the listener; bass/treble sync
 * values reshape all gains through EqualizerCurve.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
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
import com.fennolor.apps.sbxconsole.StyleableIds;
import com.fennolor.apps.sbxconsole.Utils;

public class EQView2 extends View {

	private final static String TAG = "SbxConsole.EQView2";

	/**
	 * When true, plotGraph samples the drawn curve at each band column into mEQ_QuadY while
	 * dragging, and onStopTrackingTouch copies those samples into mEQ_Y, so the reported gains
	 * follow the smoothed line rather than the control points. Being static, it applies to every
	 * instance.
	 */
	public static boolean READBACK_QUAD_GRAPH = false;

	/**
	 * When true, the value box shown during a bass/treble snap drag displays the sync value scaled
	 * to dB instead of the band's raw gain.
	 */
	public static boolean SYMMETRICAL_BASSTREBLE_SYNC = true;

	/**
	 * Delay in ms before a press inside a scrolling container counts, so the container can take
	 * the gesture first as a scroll.
	 */
	private static int TAP_TIMEOUT = 60; // ms

	/**
	 * Entry i labels band i in drawOverlay. Even entries fade with mOverlayAlpha, and odd entries
	 * are always drawn opaque.
	 */
	private static String[] TEXT_X = { "31", "62", "125", "250", "500", "1k", "2k", "4k", "8k", "16k" };

	/**
	 * drawOverlay pairs entry i with gain -9 + 3*i, so these must stay in step with that formula.
	 */
	private static String[] TEXT_Y = { "-9", "-6", "-3", "0", "3", "6", "9" };

	/**
	 * Band indices used as the bass and treble handles; in mEQ_Freq they are 62 Hz and 8 kHz.
	 */
	private static int BASS_INDEX = 1;
	private static int TREBLE_INDEX = 8;

	/**
	 * Pixel position where the current press began, or -1 when there is none; on move it is
	 * compared with mScaledTouchSlop to decide when a drag starts.
	 */
	protected float mTouchDownX = -1.0f;
	protected float mTouchDownY = -1.0f;

	/**
	 * Set by mTouchDownRunnable once a press on the curve is accepted. It switches plotGraph to
	 * the pressed look (tint, grey points, value box) and gates the onTouchUp callback.
	 */
	protected boolean mIsTouchDown = false;

	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch. The snap flags lock
	 * trackTouchEvent to the bass or treble band for the whole drag and switch it to sync mode.
	 */
	protected boolean mIsDragging = false;
	protected boolean mIsSnapBass = false;
	protected boolean mIsSnapTreble = false;
	protected boolean mIsShadowEnabled = true;
	/**
	 * Set by setBassSync and setTrebleSync; when no press is active, plotGraph draws a sync value
	 * box at mCurrentIndex.
	 */
	protected boolean mIsBassSyncEnabled = false;
	protected boolean mIsTrebleSyncEnabled = false;

	/**
	 * Sync values on a ±100 scale, where 100 means +9 dB (value / 100 * 9, clamped to ±9).
	 */
	protected float mBassSyncValue = 0.0f;
	protected float mTrebleSyncValue = 0.0f;

	/**
	 * Size in px, refreshed from getWidth and getHeight whenever the bitmap is rebuilt; these
	 * defaults only apply before the first layout.
	 */
	private int mWidth = 320;
	private int mHeight = 320;

	/**
	 * Margins start in dp and are converted to px in the constructor; the graph area is what
	 * remains inside them.
	 */
	private float mPaddingLeft = 24.0f;
	private float mPaddingRight = 24.0f;
	private float mPaddingTop = 10.0f;
	private float mPaddingBottom = 20.0f;

	/**
	 * Vertical hit tolerance in px after conversion, used by isTouchingEQ; the bass and treble
	 * tests use half of it.
	 */
	private float mTouchThreshold = 50.0f;

	/**
	 * Band positions on a 0–9 axis. convertBandToGraphX puts 0 at the left padding and 9 at the
	 * width minus the right padding.
	 */
	private float[] mEQ_X = { 0.0f, 1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f };

	/**
	 * Gains in dB per band, indexed like mEQ_X, so the array needs at least as many entries. The
	 * same array object is handed to the listener and returned by getEQGains. mEQ_QuadY holds
	 * gains read back from the drawn curve.
	 */
	private float[] mEQ_Y = { 2.0f, 1.0f, 2.0f, 2.0f, 1.0f, 0.0f, 0.0f, 1.0f, 3.0f, 5.0f };
	private float[] mEQ_QuadY = { 2.0f, 1.0f, 2.0f, 2.0f, 1.0f, 0.0f, 0.0f, 1.0f, 3.0f, 5.0f };

	/**
	 * References on the ±100 scale, captured by setBassTrebleRef at drag start; EqualizerCurve
	 * shapes the bass/treble change relative to them.
	 */
	private float mBassRef = 0.0f;
	private float mTrebleRef = 0.0f;

	/**
	 * Snapshot of all gains taken with the references; it is the base that mixGains combines with
	 * the bass/treble curve.
	 */
	private float[] mGainRef = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };

	/**
	 * Current bass and treble on the ±100 scale. They are either recomputed from mEQ_Y by
	 * setBassTrebleValues or set directly by the sync setters.
	 */
	private float mBassValue = 0.0f;
	private float mTrebleValue = 0.0f;

	/**
	 * Band frequencies in Hz, shown in the value box during a normal, non-snap drag.
	 */
	private float[] mEQ_Freq = { 31.0f, 62.0f, 125.0f, 250.0f, 500.0f, 1000.0f, 2000.0f, 4000.0f, 8000.0f, 16000.0f };

	/**
	 * Per-band output of EqualizerCurve.computeBands, later mixed with mGainRef into mEQ_Y.
	 */
	private float[] mEQ_BassTreble = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };

	/**
	 * Band whose value box is drawn; -1 hides the box.
	 */
	private int mCurrentIndex = -1;

	/**
	 * Opacity from 0 to 1 for the fading axis labels; at 0 those labels are skipped entirely.
	 */
	private float mOverlayAlpha = 0.0f;

	/**
	 * Off-screen bitmap that plotGraph draws into and onDraw copies out. It stays null until
	 * onDraw runs with a real size, and onSizeChanged sets it back to null to force a rebuild.
	 * mCanvas draws into it.
	 */
	private Bitmap mBitmap = null;

	private Canvas mCanvas = null;

	private Paint mBitmapPaint = null;
	private Paint mPaint = null;
	private TextPaint mTextPaint = null;

	private Path mPath1 = null;
	/**
	 * Curve path, reset and rebuilt on every plotGraph.
	 */
	private Path mPath2 = null;

	/**
	 * Background image for the value box; while it is null, plotGraph draws no box.
	 */
	private Bitmap mTextBox = null;

    /**
     * These start as dp/sp values and are converted to px in the constructor.
     */
    private float mStrokeWidth = 5.0f;
    private float mGraphTextSize = 10.0f;
    private float mPointWidth = 5.0f;

    /**
     * May be null; every callback site checks before calling.
     */
    ValueChangedListener mValueChangedListener = null;

    /**
     * For one gesture the callbacks come in this order: onTouchDown when the press is accepted,
     * onStartTrackingTouch when it becomes a drag, onEQValueChanged on each snap move and once at
     * drag end, onStopTrackingTouch, and finally onTouchUp. The arrays passed are the view's own
     * arrays.
     */
    public interface ValueChangedListener {

        void onTouchDown(View view);

        void onTouchUp(View view);

        void onStartTrackingTouch(View view);

        void onStopTrackingTouch(View view);

        void onEQValueChanged(View view, float[] eq_x, float[] eq_y, boolean isSnapBass, boolean isSnapTreble);
    }

    public EQView2(Context context) {
    	this(context, null);
    }

    public EQView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EQView2(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);

		// The text paint density set below reads these metrics, so they are filled in first if no
		// other code has done so.
		if (Utils.displayMetrics == null) {

			Utils.displayMetrics = getResources().getDisplayMetrics();
		}

    	// The fields hold dp defaults up to this point; each conversion runs once per instance, so
    	// the fields are never scaled twice.
    	mPaddingLeft = Utils.dpToPx(mPaddingLeft);
    	mPaddingRight = Utils.dpToPx(mPaddingRight);
    	mPaddingTop = Utils.dpToPx(mPaddingTop);
    	mPaddingBottom = Utils.dpToPx(mPaddingBottom);

    	mTouchThreshold = Utils.dpToPx(mTouchThreshold);

    	mStrokeWidth = Utils.dpToPx(mStrokeWidth);
    	mGraphTextSize = Utils.spToPx(mGraphTextSize);
    	mPointWidth = Utils.dpToPx(mPointWidth);

    	TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.EQView2);

    	// Attribute index 0 of the EQView2 styleable overrides the graph text size in px; the
    	// converted default applies when the attribute is absent.
    	mGraphTextSize = a.getDimensionPixelSize(0, (int) mGraphTextSize);

    	a.recycle();

    	mPath1 = new Path();
    	mPath2 = new Path();

    	mBitmapPaint = new Paint(Paint.DITHER_FLAG);

    	mPaint = new Paint();
    	mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xff00ff00);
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

        // Movement beyond this many px turns an accepted press into a drag in onTouchEvent.
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	opts.inDither = false;
    	// If decoding throws, mTextBox stays null, and the only effect is that plotGraph draws no
    	// value box.
    	try {

    		mTextBox = BitmapFactory.decodeResource(getResources(), R.drawable.zii_sbxc_eq_text_box, opts);

    	} catch (OutOfMemoryError e) {

    		SbxLog.logWarning(TAG, "[decodeResource] OutOfMemoryError.");

    	} catch (Exception e) {

    		e.printStackTrace();
    	}
    }

    /**
     * Asks every ancestor not to intercept the rest of the gesture, so a scrolling parent cannot
     * take over an active press or drag.
     */
    final void attemptClaimDrag() {

        ViewParent parent = getParent();
        if (parent != null) {

            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Clears the off-screen bitmap to transparent; it does nothing before the bitmap exists, and
     * the screen only changes at the next draw.
     */
    public void clearScreen() {

    	if (mCanvas != null) {

    		mCanvas.drawColor(0x0, PorterDuff.Mode.CLEAR);
    	}
    }

    /**
     * Linear mapping of band 0–9 across the graph width. Example: width 320 with 24 px padding on
     * each side leaves 272 px, so band 4.5 maps to 24 + 272 * 4.5 / 9 = 160.
     */
    protected float convertBandToGraphX(float band) {

    	float bandSize = 9.0f;

    	float graphWidthPx = mWidth - mPaddingLeft - mPaddingRight;

    	float graphX = mPaddingLeft + (graphWidthPx * band / bandSize);

    	return graphX;
    }

    /**
     * Gain 0 sits at the middle of the graph area, and ±9 reaches its top and bottom edges; y
     * grows downward, so positive gain is subtracted. Example: height 320 with padding 10 top and
     * 20 bottom gives 290 px and a zero line at 155, so +9 maps to 10 and -9 maps to 300.
     */
    protected float convertGainToGraphY(float gain) {

    	float gainSize = 9.0f;

    	float graphHeightPx = mHeight - mPaddingBottom - mPaddingTop;

    	float gainZeroLine = mPaddingTop + (graphHeightPx / 2.0f);

    	float graphY = gainZeroLine - ((graphHeightPx / 2.0f) * gain / gainSize);

    	return graphY;
    }

    /**
     * Inverse of convertBandToGraphX. The result is not clamped, so touches in the padding give
     * values below 0 or above 9.
     */
    protected float convertGraphXToBand(float graphX) {

    	float bandSize = 9.0f;

    	float graphWidthPx = mWidth - mPaddingLeft - mPaddingRight;

    	float band = bandSize * (graphX - mPaddingLeft) / graphWidthPx;

    	return band;
    }

    /**
     * Inverse of convertGainToGraphY, also unclamped. In the layout above, y = 82.5 gives 9 * (155
     * - 82.5) / 145 = 4.5, and y = 0 gives about 9.6.
     */
    protected float convertGraphYToGain(float graphY) {

    	float gainSize = 9.0f;

    	float graphHeightPx = mHeight - mPaddingBottom - mPaddingTop;

    	float gainZeroLine = mPaddingTop + (graphHeightPx / 2.0f);

    	float gain = gainSize * (gainZeroLine - graphY) / (graphHeightPx / 2.0f);

    	return gain;
    }

    /**
     * Draws the axis labels on the view's canvas rather than into the bitmap, so alpha changes
     * only need invalidate and no replot. Frequency labels are centred 3 dp above the bottom edge,
     * and gain labels are right-aligned 5 dp left of the graph with a 3 dp downward nudge.
     */
    protected void drawOverlay(Canvas canvas) {

    	if (canvas == null) {

    		return;
    	}

    	float textSize = mGraphTextSize;

    	float gainLimit = 9.0f;

    	float gainIncrement = 3.0f;

		int freqTexts = TEXT_X.length;
		int gainTexts = TEXT_Y.length;

    	float graph_width = mWidth - mPaddingLeft - mPaddingRight;
    	float graph_height = mHeight - mPaddingBottom - mPaddingTop;

    	int textAlpha = (int) (255 * mOverlayAlpha);

		mTextPaint.setTextSize(textSize);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

    	for (int i = 0; i < freqTexts; i++) {

        	float freq = convertBandToGraphX(mEQ_X[i]);
        	// Even-index labels (31, 125, 500, 2k, 8k) fade with the overlay, while odd-index
        	// labels stay fully opaque.
        	if (i % 2 == 0) {

        		mTextPaint.setAlpha(textAlpha);

        		if (textAlpha > 0) {

        			canvas.drawText(TEXT_X[i], freq, mHeight - Utils.dpToPx(3), mTextPaint);
        		}

        	} else {

        		mTextPaint.setAlpha(255);

        		canvas.drawText(TEXT_X[i], freq, mHeight - Utils.dpToPx(3), mTextPaint);
            }
    	}

        mTextPaint.setTextSize(textSize);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.RIGHT);

		for (int i = 0; i < gainTexts; i++) {

        	// i from 0 to 6 gives gains -9, -6, … , 9, matching TEXT_Y.
        	float gain = convertGainToGraphY((-gainLimit) + (gainIncrement * i));

    		mTextPaint.setAlpha(textAlpha);

    		if (textAlpha > 0) {

    			canvas.drawText(TEXT_Y[i], mPaddingLeft - Utils.dpToPx(5), gain + Utils.dpToPx(3), mTextPaint);
    		}
		}
    }

    /**
     * Converts a ±100 bass value to dB (value / 100 * 9), clamps it to ±9 and writes it into the
     * bass band, overwriting whatever mixing produced there. Example: 50 gives 4.5; 150 gives
     * 13.5, which is clamped to 9.
     */
    protected void ensureBassValueInGraph(float bass) {

    	float bassLimit = 100.0f;

    	float maxBassGain = 9.0f;

    	float maxNegGain = 9.0f;
    	float maxPosGain = 9.0f;

    	float bass_gain = bass / bassLimit * maxBassGain;

    	if (bass_gain > maxPosGain) {

    		bass_gain = maxPosGain;
    	}

    	if (bass_gain < -maxNegGain) {

    		bass_gain = -maxNegGain;
    	}

    	mEQ_Y[BASS_INDEX] = bass_gain;
    }

    /**
     * Same conversion for the treble band. Example: -120 gives -10.8, which is clamped to -9.
     */
    protected void ensureTrebleValueInGraph(float treble) {

    	float trebleLimit = 100.0f;

    	float maxTrebleGain = 9.0f;

    	float maxNegGain = 9.0f;
    	float maxPosGain = 9.0f;

    	float treble_gain = treble / trebleLimit * maxTrebleGain;

    	if (treble_gain > maxPosGain) {

    		treble_gain = maxPosGain;
    	}

    	if (treble_gain < -maxNegGain) {

    		treble_gain = -maxNegGain;
    	}

    	mEQ_Y[TREBLE_INDEX] = treble_gain;
    }

    /**
     * Casts the references and current values to int, which truncates toward zero (33.3 becomes
     * 33), and has EqualizerCurve fill mEQ_BassTreble. This must run before
     * generateGainBassTrebleGraph, which reads the result.
     */
    protected void generateBassTrebleGraph() {

    	if (mEQ_BassTreble.length != mEQ_Y.length) {

    		mEQ_BassTreble = new float[mEQ_Y.length];
    	}

    	EqualizerCurve.computeBands((int) mBassRef, (int) mTrebleRef, (int) mBassValue, (int) mTrebleValue, mEQ_BassTreble);
    }

    /**
     * Passes the reference gains, the bass/treble curve and mEQ_Y to EqualizerCurve.mixGains.
     * Callers then pin the bass and/or treble band with the ensure methods.
     */
    protected void generateGainBassTrebleGraph() {

    	EqualizerCurve.mixGains(mGainRef, mEQ_BassTreble, mEQ_Y);
    }

    public float getBassSyncValue() {

    	return mBassSyncValue;
    }

    /**
     * Recomputes the value from the current gains before returning it, so the result is the bass
     * band's gain scaled back (gain / 9 * 100), even after setBassSyncValue.
     */
    public float getBassValue() {

    	setBassTrebleValues();

    	return mBassValue;
    }

    /**
     * Returns the internal array itself; changes a caller makes show up at the next plotGraph.
     */
    public float[] getEQBands() {

    	return mEQ_X;
    }

    public float[] getEQGains() {

    	return mEQ_Y;
    }

    /**
     * Each band owns the span between the midpoints to its neighbours, and the edge bands extend
     * two paddings past their column. With a 272 px graph the columns are about 30.2 px apart, so
     * band 0 covers x from 0 to 39.1 and x = 40 selects band 1. Returns -1 outside every span.
     */
    protected int getNearestEQ_X(float x) {

		for (int i = 0; i < mEQ_X.length; i++) {

			int index_previous = Math.max(i - 1, 0);
			int index_next = Math.min(i + 1, mEQ_X.length - 1);

			float x1 = convertBandToGraphX(mEQ_X[index_previous]);
			float x2 = convertBandToGraphX(mEQ_X[i]);
			float x3 = convertBandToGraphX(mEQ_X[index_next]);

			if (i == 0) {

				x1 = x1 - (mPaddingLeft * 2.0f);
			}

			if (i == mEQ_X.length - 1) {

				x3 = x3 + (mPaddingRight * 2.0f);
			}

			boolean isTouching_x = false;

			if (x >= (x1 + x2) / 2.0f && x < (x2 + x3) / 2.0f) {

				isTouching_x = true;
			}

			if (isTouching_x) {

				return i;
			}
		}

		return -1;
    }

    public float getTrebleSyncValue() {

    	return mTrebleSyncValue;
    }

    public float getTrebleValue() {

    	setBassTrebleValues();

    	return mTrebleValue;
    }

    /**
     * 3 gives "+3", while 0 and negatives print unchanged as "0" and "-2".
     */
    public String intToSigned(int n) {

    	if (n > 0) {

    		return "+" + String.valueOf(n);

    	} else {

    		return String.valueOf(n);
    	}
    }

    /**
     * Walks up the ViewGroup ancestors and returns true if any of them delays its children's
     * pressed state; in that case ACTION_DOWN defers the press by TAP_TIMEOUT.
     */
    @Override
    public boolean isInScrollingContainer() {

        for (ViewParent p = getParent(); p != null && p instanceof ViewGroup; p = p.getParent()) {

            if (((ViewGroup) p).shouldDelayChildPressedState()) {

                return true;
            }
        }

        return false;
    }

    /**
     * Same hit test as isTouchingEQ, limited to the bass band and using half the vertical
     * tolerance. It is checked on the move that starts a drag to decide whether to snap to bass.
     */
    protected boolean isTouchingBass(float x, float y) {

		int i = BASS_INDEX;

		float gap = mTouchThreshold / 2.0f;

		int index_previous = Math.max(i - 1, 0);
		int index_next = Math.min(i + 1, mEQ_X.length - 1);

		float x1 = convertBandToGraphX(mEQ_X[index_previous]);
		float y1 = convertGainToGraphY(mEQ_Y[index_previous]);

		float x2 = convertBandToGraphX(mEQ_X[i]);
		float y2 = convertGainToGraphY(mEQ_Y[i]);

		float x3 = convertBandToGraphX(mEQ_X[index_next]);
		float y3 = convertGainToGraphY(mEQ_Y[index_next]);

		if (i == 0) {

			x1 = x1 - (mPaddingLeft * 2.0f);
		}

		if (i == mEQ_X.length - 1) {

			x3 = x3 + (mPaddingRight * 2.0f);
		}

		boolean isTouching_x = false;
		boolean isTouching_y = false;

		if (x >= (x1 + x2) / 2.0f && x < (x2 + x3) / 2.0f) {

			isTouching_x = true;
		}

		if (isTouching_x) {

			// First test: y lies within ±gap px of the band point.
			if (y >= (y2 - gap) && y < (y2 + gap)) {

				isTouching_y = true;
			}

			// Right half-span: y lies between the point and the midpoint of the segment to the
			// next band. The two branches cover a falling and a rising segment.
			if (x >= x2 && x <= (x3 + x2) / 2.0f) {

				if (y >= y2 && y <= (y2 + y3) / 2.0f) {

					isTouching_y = true;

				} else if (y >= (y2 + y3) / 2.0f && y <= y2) {

					isTouching_y = true;
				}
			}

			// Left half-span: the same test against the previous band.
			if (x >= (x1 + x2) / 2.0f && x <= x2) {

				if (y >= (y2 + y1) / 2.0f && y <= y2) {

					isTouching_y = true;

				} else if (y >= y2 && y <= (y2 + y1) / 2.0f) {

					isTouching_y = true;
				}
			}
		}

		if (isTouching_x && isTouching_y) {

			return true;
		}

		return false;
    }

    /**
     * Returns true at the first band whose horizontal span contains x and whose control point is
     * within mTouchThreshold vertically, or whose segment toward a neighbour's midpoint spans y.
     * It tests the control points, not the smoothed curve. It decides whether ACTION_DOWN and the
     * first drag move respond at all.
     */
    protected boolean isTouchingEQ(float x, float y) {

		for (int i = 0; i < mEQ_X.length; i++) {

			int index_previous = Math.max(i - 1, 0);
			int index_next = Math.min(i + 1, mEQ_X.length - 1);

			float x1 = convertBandToGraphX(mEQ_X[index_previous]);
			float y1 = convertGainToGraphY(mEQ_Y[index_previous]);

			float x2 = convertBandToGraphX(mEQ_X[i]);
			float y2 = convertGainToGraphY(mEQ_Y[i]);

			float x3 = convertBandToGraphX(mEQ_X[index_next]);
			float y3 = convertGainToGraphY(mEQ_Y[index_next]);

			if (i == 0) {

				x1 = x1 - (mPaddingLeft * 2.0f);
			}

			if (i == mEQ_X.length - 1) {

				x3 = x3 + (mPaddingRight * 2.0f);
			}

			boolean isTouching_x = false;
			boolean isTouching_y = false;

			if (x >= (x1 + x2) / 2.0f && x < (x2 + x3) / 2.0f) {

				isTouching_x = true;
			}

			if (isTouching_x) {

				if (y >= (y2 - mTouchThreshold) && y < (y2 + mTouchThreshold)) {

					isTouching_y = true;
				}

				if (x >= x2 && x <= (x3 + x2) / 2.0f) {

					if (y >= y2 && y <= (y2 + y3) / 2.0f) {

						isTouching_y = true;

					} else if (y >= (y2 + y3) / 2.0f && y <= y2) {

						isTouching_y = true;
					}
				}

				if (x >= (x1 + x2) / 2.0f && x <= x2) {

					if (y >= (y2 + y1) / 2.0f && y <= y2) {

						isTouching_y = true;

					} else if (y >= y2 && y <= (y2 + y1) / 2.0f) {

						isTouching_y = true;
					}
				}
			}

			if (isTouching_x && isTouching_y) {

				return true;
			}
		}

		return false;
    }

    /**
     * Mirror of isTouchingBass for the treble band.
     */
    protected boolean isTouchingTreble(float x, float y) {

		int i = TREBLE_INDEX;

		float gap = mTouchThreshold / 2.0f;

		int index_previous = Math.max(i - 1, 0);
		int index_next = Math.min(i + 1, mEQ_X.length - 1);

		float x1 = convertBandToGraphX(mEQ_X[index_previous]);
		float y1 = convertGainToGraphY(mEQ_Y[index_previous]);

		float x2 = convertBandToGraphX(mEQ_X[i]);
		float y2 = convertGainToGraphY(mEQ_Y[i]);

		float x3 = convertBandToGraphX(mEQ_X[index_next]);
		float y3 = convertGainToGraphY(mEQ_Y[index_next]);

		if (i == 0) {

			x1 = x1 - (mPaddingLeft * 2.0f);
		}

		if (i == mEQ_X.length - 1) {

			x3 = x3 + (mPaddingRight * 2.0f);
		}

		boolean isTouching_x = false;
		boolean isTouching_y = false;

		if (x >= (x1 + x2) / 2.0f && x < (x2 + x3) / 2.0f) {

			isTouching_x = true;
		}

		if (isTouching_x) {

			if (y >= (y2 - gap) && y < (y2 + gap)) {

				isTouching_y = true;
			}

			if (x >= x2 && x <= (x3 + x2) / 2.0f) {

				if (y >= y2 && y <= (y2 + y3) / 2.0f) {

					isTouching_y = true;

				} else if (y >= (y2 + y3) / 2.0f && y <= y2) {

					isTouching_y = true;
				}
			}

			if (x >= (x1 + x2) / 2.0f && x <= x2) {

				if (y >= (y2 + y1) / 2.0f && y <= y2) {

					isTouching_y = true;

				} else if (y >= y2 && y <= (y2 + y1) / 2.0f) {

					isTouching_y = true;
				}
			}
		}

		if (isTouching_x && isTouching_y) {

			return true;
		}

		return false;
    }

    /**
     * The bitmap is created here because the size is only known after layout. At zero width or
     * height nothing is drawn. Otherwise the bitmap is copied out and the labels are drawn over
     * it.
     */
    @Override
    protected void onDraw(Canvas canvas) {

    	super.onDraw(canvas);

    	if (mBitmap == null) {

			mWidth = getWidth();
			mHeight = getHeight();

	    	if (mWidth > 0 && mHeight > 0) {

	    		mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

	    		if (mBitmap != null) {

	    			mCanvas = new Canvas(mBitmap);
	    		}

	        	// A freshly created bitmap is blank, and earlier plotGraph calls returned early
	        	// without one, so the graph is drawn now.
	        	plotGraph();

	        	} else {

	        		return;
	        	}
    	}

    	if (mBitmap != null) {

            canvas.save();

            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

            drawOverlay(canvas);

            canvas.restore();
        }
    }

    /**
     * The state is cast without a check, so only objects produced by onSaveInstanceState can be
     * passed in. The restored arrays are used as they are, and the references, sync values and
     * flags are not part of the saved state.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {

        EQView2SavedState ss = (EQView2SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        mEQ_X = ss.eq_x;
        mEQ_Y = ss.eq_y;
        mEQ_QuadY = ss.eq_quady;
        mBassValue = ss.bass;
        mTrebleValue = ss.treble;
        mEQ_Freq = ss.eq_freq;
        mEQ_BassTreble = ss.eq_basstreble;
    }

    /**
     * Stores the view's own arrays in the state object; they are copied only when the state is
     * written to a Parcel.
     */
    @Override
    public Parcelable onSaveInstanceState() {

        Parcelable superState = super.onSaveInstanceState();

        EQView2SavedState ss = new EQView2SavedState(superState);

        ss.eq_x = mEQ_X;
        ss.eq_y = mEQ_Y;
        ss.eq_quady = mEQ_QuadY;
        ss.bass = mBassValue;
        ss.treble = mTrebleValue;
        ss.eq_freq = mEQ_Freq;
        ss.eq_basstreble = mEQ_BassTreble;

        return ss;
    }

    /**
     * Dropping the bitmap makes the next onDraw rebuild it at the new size and replot.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

    	super.onSizeChanged(w, h, oldw, oldh);

    	SbxLog.logVerbose(TAG, "[onSizeChanged] w = " + w + ", h = " + h);

    	mBitmap = null;

    	invalidate();
    }

    /**
     * Set in the constructor from ViewConfiguration.
     */
    protected int mScaledTouchSlop;

    /**
     * Updating the EQ/Bass/Treble UI by direct touch.
     *
     */
    void onStartTrackingTouch() {

        // Clearing mCurrentIndex hides any value box until trackTouchEvent picks a band. The
        // reference snapshot taken here is what later sync changes mix from, so it has to be taken
        // before the first trackTouchEvent.
        mIsDragging = true;

        mCurrentIndex = -1;

    	setBassTrebleRef();

    	if (READBACK_QUAD_GRAPH) {

	    	// Seeds the readback array with the current gains, so bands whose column has no curve
	    	// pixel keep their values.
	    	for (int i = 0; i < mEQ_Y.length; i++) {

	    		mEQ_QuadY[i] = mEQ_Y[i];
	    	}
    	}

        if (mValueChangedListener != null) {

            mValueChangedListener.onStartTrackingTouch(this);
        }
    }

    /**
     * With readback enabled, gains are replaced by the curve samples before they are reported. The
     * final onEQValueChanged is sent at the end of every drag, and for normal drags it is the only
     * one.
     */
    void onStopTrackingTouch() {

    	mIsDragging = false;

    	mCurrentIndex = -1;

    	if (READBACK_QUAD_GRAPH) {

	    	for (int i = 0; i < mEQ_Y.length; i++) {

	    		mEQ_Y[i] = mEQ_QuadY[i];
	    	}
    	}

        if (mValueChangedListener != null) {

            mValueChangedListener.onEQValueChanged(this, mEQ_X, mEQ_Y, mIsSnapBass, mIsSnapTreble);
        }

        if (mValueChangedListener != null) {

            mValueChangedListener.onStopTrackingTouch(this);
        }
    }

    /**
     * Always consumes the event. DOWN ends any stale press and, when it lands on the curve,
     * accepts the press at once or after TAP_TIMEOUT inside scrollers. MOVE starts tracking once
     * the finger passes the slop while still on the curve. UP applies the final position before
     * stopping; CANCEL stops without applying it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

    	float x = event.getX();
    	float y = event.getY();

    	switch (event.getAction()) {

    	case MotionEvent.ACTION_UP:

    		if (mIsDragging) {

    			trackTouchEvent(event);

    			onStopTrackingTouch();

    			mIsSnapBass = false;
    			mIsSnapTreble = false;

            	setPressed(false);
            }

			// Removing the pending runnable keeps a delayed press from firing after a quick tap
			// has already ended.
			removeCallbacks(mTouchDownRunnable);

			if (mIsTouchDown) {

				mTouchDownX = -1.0f;
				mTouchDownY = -1.0f;

				mIsTouchDown = false;

				plotGraph();

				invalidate();

				if (mValueChangedListener != null) {

					mValueChangedListener.onTouchUp(this);
				}
			}

    		break;

    	case MotionEvent.ACTION_DOWN:

			removeCallbacks(mTouchDownRunnable);

			// A press left over from an earlier gesture is ended, including its onTouchUp, before
			// a new one can begin.
			if (mIsTouchDown) {

				mTouchDownX = -1.0f;
				mTouchDownY = -1.0f;

				mIsTouchDown = false;

				plotGraph();

				invalidate();

				if (mValueChangedListener != null) {

					mValueChangedListener.onTouchUp(this);
				}
			}

			if (isTouchingEQ(x, y)) {

				if (isInScrollingContainer()) {

	                // The start position is stored before the press is accepted so that MOVE can
	                // measure the distance from it.
	                mTouchDownX = event.getX();
	                mTouchDownY = event.getY();

	                postDelayed(mTouchDownRunnable, TAP_TIMEOUT);

	                } else {

	                	mTouchDownX = event.getX();
	                	mTouchDownY = event.getY();

	                	mTouchDownRunnable.run();
	                }
			}

    		break;

    	case MotionEvent.ACTION_MOVE:

            if (mIsDragging) {

                trackTouchEvent(event);

            } else {

	            // mIsTouchDown stays false while the delayed runnable is pending, so moves within
	            // TAP_TIMEOUT inside a scroller never start a drag.
	            if (mIsTouchDown && (((Math.abs(x - mTouchDownX)) > mScaledTouchSlop) || ((Math.abs(y - mTouchDownY)) > mScaledTouchSlop))) {

		            if (isTouchingEQ(x, y)) {

		                setPressed(true);

		                onStartTrackingTouch();

			            // Only vertical movement past the slop can snap to bass or treble; a
			            // sideways start edits bands normally.
			            if ((Math.abs(y - mTouchDownY)) > mScaledTouchSlop) {

			            	mIsSnapBass = isTouchingBass(x, y);
			            	mIsSnapTreble = isTouchingTreble(x, y);
			            }

			            trackTouchEvent(event);

		                attemptClaimDrag();
		            }
	            }
            }

            break;

    	case MotionEvent.ACTION_CANCEL:

            if (mIsDragging) {

            	onStopTrackingTouch();

            	mIsSnapBass = false;
            	mIsSnapTreble = false;

            	setPressed(false);
            }

			removeCallbacks(mTouchDownRunnable);

			if (mIsTouchDown) {

				mTouchDownX = -1.0f;
				mTouchDownY = -1.0f;

				mIsTouchDown = false;

				plotGraph();

				invalidate();

				if (mValueChangedListener != null) {

					mValueChangedListener.onTouchUp(this);
				}
			}

            break;
    	}

        return true;
    }

    /**
     * First refreshes mBassValue and mTrebleValue from the gains, even with no bitmap. It then
     * paints in order: clear, pressed tint, grid, curve, optional readback, shadow, handles,
     * points and value box. Readback, shadow and handles locate the curve by scanning for pure
     * white pixels, so the curve must be drawn opaque white before them.
     */
    protected void plotGraph() {

    	setBassTrebleValues();

    	if (mCanvas == null || mBitmap == null) {

    		return;
    	}

    	mCanvas.drawColor(0x0, PorterDuff.Mode.CLEAR);

    	if (mIsTouchDown) {

        	mCanvas.drawColor(0x11c0e9f8); // translucent tint
    	}

    	float graph_width = mWidth - mPaddingLeft - mPaddingRight;
    	float graph_height = mHeight - mPaddingBottom - mPaddingTop;

    	mPaint.setAntiAlias(false);
        mPaint.setColor(0x19ffffff); // translucent white
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        mPaint.setStrokeWidth(0);
        // Zero-gain line across the full width; a stroke width of 0 draws a hairline.
        mCanvas.drawLine(0, (graph_height / 2.0f) + mPaddingTop, mWidth, (graph_height / 2.0f) + mPaddingTop, mPaint);

        // Frequency line
        for (int i = 0; i < mEQ_X.length; i++) {

            float eq_x = convertBandToGraphX(mEQ_X[i]);

            mCanvas.drawLine(eq_x, mHeight - mPaddingBottom, eq_x, mPaddingTop, mPaint);
        }

        // Quad graph
        mPath2.reset();

    	// Starts at x = 0 on band 0's level. Each quadTo uses a band point as the control and the
    	// midpoint to the next band as the end, so the line runs smoothly through the midpoints
    	// rather than the points.
    	mPath2.moveTo(0, convertGainToGraphY(mEQ_Y[0]));

        for (int i = 0; i < mEQ_X.length; i++) {

            int index_next = Math.min(i + 1, mEQ_X.length - 1);

            float eq_x1 = convertBandToGraphX(mEQ_X[i]);
            float eq_y1 = convertGainToGraphY(mEQ_Y[i]);
            float eq_x2 = convertBandToGraphX(mEQ_X[index_next]);
            float eq_y2 = convertGainToGraphY(mEQ_Y[index_next]);

            if ((i + 1) < mEQ_X.length) {

            	mPath2.quadTo(eq_x1, eq_y1, (eq_x2 + eq_x1) / 2.0f, (eq_y2 + eq_y1) / 2.0f);

            } else {

            	// For the last band the end is the midpoint with band 11, which is band 10 at band
            	// 9's height; in the 320 px example that is x of about 326, past the right edge.
            	eq_x2 = convertBandToGraphX(11);

            	mPath2.quadTo(eq_x1, eq_y1, (eq_x2 + eq_x1) / 2.0f, (eq_y2 + eq_y1) / 2.0f);
            }
        }

    	mPaint.setAntiAlias(true);
        mPaint.setColor(0xffffffff); // white
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mStrokeWidth);

        mCanvas.drawPath(mPath2, mPaint);

        // Readback the quad graph
        if (READBACK_QUAD_GRAPH) {

	        if (mIsDragging) {

		        for (int i = 0; i < mEQ_X.length; i++) {

		        	// Scans each band column downward. The first white pixel is the top of the
		        	// stroke, and adding half the stroke width approximates its centre, which is
		        	// then converted to gain. Differences of 0.1 dB or less keep the control
		        	// value, and results are clamped to ±9.
		        	int scan_x = (int) convertBandToGraphX(mEQ_X[i]);

		        	for (int scan_y = 0; scan_y < mHeight; scan_y++) {

		        		int color = mBitmap.getPixel(scan_x, scan_y);

		        		// Antialiased edge pixels are not exactly white, so only the stroke's
		        		// interior matches.
		        		if (color == Color.WHITE) { // quad graph

		        			float gain = convertGraphYToGain(scan_y + (mStrokeWidth / 2.0f));

		        			if (Math.abs(gain - mEQ_Y[i]) > 0.1f) {

		        				mEQ_QuadY[i] = gain;

		        			} else {

		        				mEQ_QuadY[i] = mEQ_Y[i];
		        			}

		                	if (mEQ_QuadY[i] > 9.0f) {

		                		mEQ_QuadY[i] = 9.0f;
		                	}

		                	if (mEQ_QuadY[i] < -9.0f) {

		                		mEQ_QuadY[i] = -9.0f;
		                	}

		            		break;
		            	}
		        	}
		        }
	        }
        }

        // Shadow graph
        if (!mIsTouchDown && mIsShadowEnabled) {

            // Every scanSkip px column is searched for the top of the curve, and a
            // dark-to-transparent strip is filled from the stroke centre down to the bottom. The
            // curve is then redrawn so the shadow does not cover it. This step is skipped while a
            // press is active or the shadow is off.
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xaa000000 , 0x0 });
            drawable.setGradientCenter(0.5f, 0.5f);

    		int scanSkip = (int) Utils.dpToPx(2);

    		for (int i = 0; i < mWidth; i += scanSkip) {

        		for (int j = 0; j < mHeight; j += scanSkip) {

            		int color = mBitmap.getPixel(i, j);

            		if (color == Color.WHITE) { // quad graph

            			drawable.setBounds(i, (int) (j + (mStrokeWidth / 2.0f)), i + scanSkip, mHeight);
            			drawable.draw(mCanvas);

            			break;
            		}
        		}
    		}

    		mCanvas.drawPath(mPath2, mPaint);
        }

        // Handles are placed by scanning the band column in 1 dp steps for the curve's first white
        // pixel, so they sit on the smoothed line rather than at mEQ_Y. The large translucent
        // circle marks an active snap.
        int scanSkip = (int) Utils.dpToPx(1);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        // Bass
        int bass_x = (int) convertBandToGraphX(mEQ_X[BASS_INDEX]);

        for (int i = 0; i < mHeight; i += scanSkip) {

    		int color = mBitmap.getPixel(bass_x, i);

    		if (color == Color.WHITE) { // quad graph

    			float bass_y = i + (mStrokeWidth / 2.0f);

    			mPaint.setColor(0xffff0d74);

    			mCanvas.drawCircle(bass_x, bass_y, Utils.dpToPx(7), mPaint);

            	mPaint.setColor(0xffffffff);
            	mCanvas.drawCircle(bass_x, bass_y, Utils.dpToPx(4), mPaint);

            	if (mIsSnapBass) {

            		mPaint.setColor(0x33ff0d74);
            		mCanvas.drawCircle(bass_x, bass_y, Utils.dpToPx(50), mPaint);
            	}

    			break;
    		}
        }

        // Treble
        int treble_x = (int) convertBandToGraphX(mEQ_X[TREBLE_INDEX]);

        for (int i = 0; i < mHeight; i += scanSkip) {

    		int color = mBitmap.getPixel(treble_x, i);

    		if (color == Color.WHITE) { // quad graph

    			float treble_y = i + (mStrokeWidth / 2.0f);

    			mPaint.setColor(0xff00ffff);

    			mCanvas.drawCircle(treble_x, treble_y, Utils.dpToPx(7), mPaint);

            	mPaint.setColor(0xffffffff);
            	mCanvas.drawCircle(treble_x, treble_y, Utils.dpToPx(4), mPaint);

            	if (mIsSnapTreble) {

            		mPaint.setColor(0x3300ffff);
            		mCanvas.drawCircle(treble_x, treble_y, Utils.dpToPx(50), mPaint);
            	}

    			break;
    		}
        }

        // Normal mode graph
        if (mIsTouchDown || !mIsShadowEnabled) {

        	mPaint.setAntiAlias(false);
            mPaint.setColor(0x99999999); // translucent grey
            mPaint.setStrokeCap(Paint.Cap.SQUARE);
            mPaint.setStrokeWidth(mPointWidth);

            for (int i = 0; i < mEQ_X.length; i++) {

                float eq_x = convertBandToGraphX(mEQ_X[i]);
                float eq_y = convertGainToGraphY(mEQ_Y[i]);

                mCanvas.drawPoint(eq_x, eq_y, mPaint);
            }
        }

        mPaint.setAntiAlias(true);
        mPaint.setColor(0xffff0d74);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        mPaint.setStrokeWidth(mPointWidth);

        // Draw text in textbox
        if (mIsTouchDown) {

        	int index = mCurrentIndex;

            boolean left = false;

        	if (index < (mEQ_X.length / 2)) {

                left = true;
            }

        	try {

        		if (mTextBox == null) {

        			return;
        		}

                if (index < 0) {

                	return;
                }

                int textBoxX = (int) convertBandToGraphX(mEQ_X[index]);
                int textBoxY = (int) convertGainToGraphY(mEQ_Y[index]);

                int mTextBoxWidth = mTextBox.getWidth();
                int mTextBoxHeight = mTextBox.getHeight();

        		int padding = Math.max(getWidth() / 12, (int) Utils.dpToPx(10));
            	padding += mTextBoxHeight;

            	int rectLeft = textBoxX + padding;
                int rectTop = textBoxY - padding;

                if (rectTop < 0) {

                	rectTop = 0;
                }

                int rectRight = rectLeft + mTextBoxWidth;
                int rectBottom = rectTop + mTextBoxHeight;

                if (!left) {

                    rectRight = textBoxX - padding;
                    rectBottom = textBoxY - padding + mTextBoxHeight;

                    if (rectBottom < mTextBoxHeight) {

                    	rectBottom = mTextBoxHeight;
                    }

                    rectLeft = rectRight - mTextBoxWidth;
                    rectTop = rectBottom - mTextBoxHeight;
                }

                Rect rect = new Rect(rectLeft, rectTop, rectRight, rectBottom);

                mCanvas.drawBitmap(mTextBox, null, rect, null);

                // Snap drags label the box Bass or Treble. With symmetrical sync the shown value
                // is the sync value scaled to dB, so 50 shows "+4.5 dB". Normal drags show the
                // frequency and the raw gain, with no plus sign on positive values.
                if (mIsSnapBass || mIsSnapTreble) {

	                mTextPaint.setTextAlign(Paint.Align.CENTER);
	                mTextPaint.setColor(0xff999999);
	                mTextPaint.setTextSize((int) Utils.spToPx(10));

	            	Resources res = getResources();
	            	String content = mIsSnapTreble ? res.getString(R.string.treble) : res.getString(R.string.bass);

	                mCanvas.drawText(content, mTextBoxWidth / 2 + rectLeft, rectBottom + Utils.dpToPx(9), mTextPaint);

	                mTextPaint.setColor(0xffffffff);
	                mTextPaint.setTextSize((int) Utils.spToPx(16));

	                float gain = 0.0f;

	            	if (SYMMETRICAL_BASSTREBLE_SYNC) {

		        		if (mIsSnapTreble) {

		        			gain = (mTrebleSyncValue / 100.0f) * 9.0f;

		        			if (gain > 9.0f) {

		        				gain = 9.0f;
		        			}

		        			if (gain < -9.0f) {

		        				gain = -9.0f;
		        			}

		        		} else {

		        			gain = (mBassSyncValue / 100.0f) * 9.0f;

		        			if (gain > 9.0f) {

		        				gain = 9.0f;
		        			}

		        			if (gain < -9.0f) {

		        				gain = -9.0f;
		        			}
		        		}

	            	} else {

	            		gain = mEQ_Y[index];
	            	}

	                String text = String.format("%.1f dB", gain);

	                if (gain > 0) {

	                    text = String.format("+%.1f dB", gain);
	                }

	                mCanvas.drawText(text, mTextBoxWidth / 2 + rectLeft, (mTextBoxHeight / 2) + rectTop + Utils.dpToPx(6), mTextPaint);

                } else {

	                mTextPaint.setTextAlign(Paint.Align.CENTER);
	                mTextPaint.setColor(0xffffffff);
	                mTextPaint.setTextSize((int) Utils.spToPx(14));
	                // The frequency is cast to int, so fractional Hz would be dropped.
	                String text = String.format("%d Hz", (int) mEQ_Freq[index]);
	                mCanvas.drawText(text, mTextBoxWidth / 2 + rectLeft, rectBottom - Utils.dpToPx(10), mTextPaint);

	                mTextPaint.setColor(0xffffffff);
	                mTextPaint.setTextSize((int) Utils.spToPx(14));
	                text = String.format("%.1f dB", mEQ_Y[index]);
	                mCanvas.drawText(text, mTextBoxWidth / 2 + rectLeft, (mTextBoxHeight / 2) + rectTop - Utils.dpToPx(4), mTextPaint);
                }

        	} catch (Exception e) {

        		e.printStackTrace();
        	}

        } else if (mIsBassSyncEnabled || mIsTrebleSyncEnabled) {

    		// Draw Bass/Treble sync textbox

        	int index = mCurrentIndex;

            // Drawn when no press is active and a sync mode is on. The box edge sits exactly at
            // the band point's x, and mCurrentIndex comes from setBassSync or setTrebleSync; any
            // drag end resets it to -1, which hides this box.
            boolean left = false;

        	if (index < (mEQ_X.length / 2)) {

                left = true;
            }

        	try {

        		if (mTextBox == null) {

        			return;
        		}

                if (index < 0) {

                	return;
                }

        		int textBoxX = (int) convertBandToGraphX(mEQ_X[index]);
                int textBoxY = (int) convertGainToGraphY(mEQ_Y[index]);

                int mTextBoxWidth = mTextBox.getWidth();
                int mTextBoxHeight = mTextBox.getHeight();

        		int padding = Math.max(getWidth() / 12, (int) Utils.dpToPx(10));
            	padding += mTextBoxHeight;

            	int rectLeft = textBoxX;
                int rectTop = textBoxY - padding;

                if (rectTop < 0) {

                	rectTop = 0;
                }

                int rectRight = rectLeft + mTextBoxWidth;
                int rectBottom = rectTop + mTextBoxHeight;

                if (!left) {

                    rectRight = textBoxX;
                    rectBottom = textBoxY - padding + mTextBoxHeight;

                    if (rectBottom < mTextBoxHeight) {

                    	rectBottom = mTextBoxHeight;
                    }

                    rectLeft = rectRight - mTextBoxWidth;
                    rectTop = rectBottom - mTextBoxHeight;

                    rectRight = textBoxX;
                }

                Rect rect = new Rect(rectLeft, rectTop, rectRight, rectBottom);

                mCanvas.drawBitmap(mTextBox, null, rect, null);

                mTextPaint.setTextAlign(Paint.Align.CENTER);
                mTextPaint.setColor(0xff999999);
                mTextPaint.setTextSize((int) Utils.spToPx(10));

            	Resources res = getResources();
            	// When both syncs are enabled, the treble label and value win.
            	String content = mIsTrebleSyncEnabled ? res.getString(R.string.treble) : res.getString(R.string.bass);

                mCanvas.drawText(content, mTextBoxWidth / 2 + rectLeft, rectBottom + Utils.dpToPx(9), mTextPaint);

                mTextPaint.setColor(0xffffffff);
                mTextPaint.setTextSize((int) Utils.spToPx(16));

                float gain = 0.0f;

        		if (mIsTrebleSyncEnabled) {

        			gain = (mTrebleSyncValue / 100.0f) * 9.0f;

        			if (gain > 9.0f) {

        				gain = 9.0f;
        			}

        			if (gain < -9.0f) {

        				gain = -9.0f;
        			}

        		} else {

        			gain = (mBassSyncValue / 100.0f) * 9.0f;

        			if (gain > 9.0f) {

        				gain = 9.0f;
        			}

        			if (gain < -9.0f) {

        				gain = -9.0f;
        			}
        		}

                String text = String.format("%.1f dB", gain);

                if (gain > 0) {

                    text = String.format("+%.1f dB", gain);
                }

                mCanvas.drawText(text, mTextBoxWidth / 2 + rectLeft, (mTextBoxHeight / 2) + rectTop + Utils.dpToPx(6), mTextPaint);

        	} catch (Exception e) {

        		e.printStackTrace();
        	}
        }
    }

    /**
     * Adds 0.005 away from zero and truncates, so values are cut toward zero except just below an
     * integer. Examples: 2.996 gives 3, 2.99 gives 2, -1.999 gives -2.
     */
    public int roundDownInt(float n) {

    	if (n < 0.0f) {

    		return (int) (n - 0.005f);
    	}

    	return (int) (n + 0.005f);
    }

    public String roundDownIntSigned(float n) {

    	return intToSigned(roundDownInt(n));
    }

    /**
     * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, 2.4 gives 2.
     */
    public int roundUpInt(float n) {

    	if (n < 0.0f) {

    		return (int) (n - 0.5f);
    	}

    	return (int) (n + 0.5f);
    }

    public String roundUpIntSigned(float n) {

    	return intToSigned(roundUpInt(n));
    }

    /**
     * Enabling points the sync box at the bass band. Disabling clears mCurrentIndex even if treble
     * sync set it. The orientation flag only decides whether to redraw now.
     */
    public void setBassSync(boolean bass, boolean orientation) {

    	if (bass) {

    		mCurrentIndex = BASS_INDEX;

    	} else {

    		mCurrentIndex = -1;
    	}

    	mIsBassSyncEnabled = bass;

    	if (orientation) {

            plotGraph();

    		invalidate();
    	}
    }

    /**
     * Takes a ±100 value and rebuilds the bass/treble curve from the references last captured by
     * setBassTrebleRef, with the current mTrebleValue, which plotGraph refreshes from the gains.
     * It mixes the result into the gains and pins the bass band exactly, so 100 puts the bass band
     * at 9 dB.
     */
    public void setBassSyncValue(float bass, boolean orientation) {

    	mBassValue = bass;
    	mBassSyncValue = mBassValue;

    	generateBassTrebleGraph();
    	generateGainBassTrebleGraph();

    	ensureBassValueInGraph(mBassSyncValue);

    	if (orientation) {

            plotGraph();

    		invalidate();
    	}
    }

    /**
     * Scales the bass and treble gains to ±100 (4.5 dB gives 50) and snapshots every gain. The
     * clone keeps later edits to mEQ_Y from moving the reference.
     */
    public void setBassTrebleRef() {

    	mBassRef = (mEQ_Y[BASS_INDEX] / 9.0f) * 100.0f;
    	mTrebleRef = (mEQ_Y[TREBLE_INDEX] / 9.0f) * 100.0f;

    	mGainRef = mEQ_Y.clone();
    }

    /**
     * Same scaling for the current values; plotGraph, the getters and snap tracking call it, so
     * these fields usually mirror the gains.
     */
    public void setBassTrebleValues() {

    	mBassValue = (mEQ_Y[BASS_INDEX] / 9.0f) * 100.0f;
    	mTrebleValue = (mEQ_Y[TREBLE_INDEX] / 9.0f) * 100.0f;
    }

    /**
     * Copies the input. drawOverlay reads ten entries and the band loops also index mEQ_Y, so the
     * array needs at least ten entries and no more than mEQ_Y holds.
     */
    public void setEQBands(float[] eq, boolean orientation) {

    	mEQ_X = eq.clone();

    	if (orientation) {

            plotGraph();

    		invalidate();
    	}
    }

    /**
     * Copies the gains without clamping, and leaves the references and sync values untouched.
     */
    public void setEQGains(float[] eq, boolean orientation) {

    	mEQ_Y = eq.clone();

    	if (orientation) {

            plotGraph();

    		invalidate();
    	}
    }

    /**
     * Only invalidates, because the labels are drawn in onDraw rather than into the bitmap.
     */
    public void setOverlayAlpha(float f) {

    	mOverlayAlpha = f;

    	invalidate();
    }

    /**
     * Turning the shadow off also shows the grey control points.
     */
    public void setShadow(boolean shadow, boolean orientation) {

    	mIsShadowEnabled = shadow;

    	if (orientation) {

            plotGraph();

    		invalidate();
    	}
    }

	/**
	 * If decoding throws, the previous box image stays; the graph is replotted in every case.
	 */
	public void setTextboxResource(int resource) {

		BitmapFactory.Options opts = new BitmapFactory.Options();
    	opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	opts.inDither = false;
    	try {

    		mTextBox = BitmapFactory.decodeResource(getResources(), resource, opts);

    	} catch (OutOfMemoryError e) {

    		SbxLog.logWarning(TAG, "[decodeResource] OutOfMemoryError.");

    	} catch (Exception e) {

    		e.printStackTrace();
    	}

        plotGraph();

	    invalidate();
	}

    /**
     * Mirror of setBassSync for the treble band.
     */
    public void setTrebleSync(boolean treble, boolean orientation) {

    	if (treble) {

    		mCurrentIndex = TREBLE_INDEX;

    	} else {

    		mCurrentIndex = -1;
    	}

    	mIsTrebleSyncEnabled = treble;

    	if (orientation) {

            plotGraph();

    		invalidate();
    	}
    }

    /**
     * Mirror of setBassSyncValue, using the current mBassValue and pinning the treble band.
     */
    public void setTrebleSyncValue(float treble, boolean orientation) {

    	mTrebleValue = treble;
    	mTrebleSyncValue = mTrebleValue;

    	generateBassTrebleGraph();
    	generateGainBassTrebleGraph();

    	ensureTrebleValueInGraph(mTrebleSyncValue);

    	if (orientation) {

            plotGraph();

    		invalidate();
    	}
    }

    /**
     * Pass null to stop callbacks.
     */
    public void setValueChangedListener(ValueChangedListener listener) {

        mValueChangedListener = listener;
    }

    /**
     * Accepts a press: claims the gesture from the parents, replots with the pressed look and
     * reports onTouchDown. It runs directly or after TAP_TIMEOUT.
     */
    protected Runnable mTouchDownRunnable = new Runnable() {

        public void run() {

        	mIsTouchDown = true;

            attemptClaimDrag();

            plotGraph();

            invalidate();

            if (mValueChangedListener != null) {

            	mValueChangedListener.onTouchDown(EQView2.this);
            }
        }
    };

    /**
     * Picks the band under x, or the snapped band, and ignores x outside every span. It sets that
     * band's gain from y. Snap mode recomputes the values, rebuilds and mixes the curve relative
     * to the drag-start references, and notifies on every move. Normal mode clamps the band to ±9,
     * so a touch above the top padding gives 9, and notifies only at drag end.
     */
    protected void trackTouchEvent(MotionEvent event) {

        final float x = event.getX();
        final float y = event.getY();

        int eq_x = getNearestEQ_X(x);

        if (mIsSnapBass) {

        	eq_x = BASS_INDEX;

        } else if (mIsSnapTreble) {

        	eq_x = TREBLE_INDEX;
        }

        if (eq_x < 0 || eq_x >= mEQ_X.length) {

        	return;
        }

        mEQ_Y[eq_x] = convertGraphYToGain(y);

        if (mIsSnapBass || mIsSnapTreble) {

        	setBassTrebleValues();

        	mBassSyncValue = mBassValue;
        	mTrebleSyncValue = mTrebleValue;

        	generateBassTrebleGraph();
        	generateGainBassTrebleGraph();

        	// Both bands are pinned, so the handle not being dragged also lands exactly on its own
        	// value.
        	ensureBassValueInGraph(mBassSyncValue);
        	ensureTrebleValueInGraph(mTrebleSyncValue);

        } else {

        	if (mEQ_Y[eq_x] > 9.0f) {

        		mEQ_Y[eq_x] = 9.0f;
        	}

        	if (mEQ_Y[eq_x] < -9.0f) {

        		mEQ_Y[eq_x] = -9.0f;
        	}
        }

    	mCurrentIndex = eq_x;

        plotGraph();

        invalidate();

        if (mIsSnapBass || mIsSnapTreble) {

        	if (mValueChangedListener != null) {

                mValueChangedListener.onEQValueChanged(this, mEQ_X, mEQ_Y, mIsSnapBass, mIsSnapTreble);
        	}
        }
    }
}
