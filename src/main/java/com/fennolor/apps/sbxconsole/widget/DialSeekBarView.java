/*
 * Draws a circular dial seek bar into a square offscreen bitmap and maps touches around its centre
 * to a value between a minimum and a maximum. Each setter or touch step updates the fields, calls
 * drawSeekBar to repaint that bitmap and then calls invalidate. onDraw only copies the bitmap to
 * the screen, building it first at the smaller of the view's width and height. A touch counts as a
 * touch down after a short delay inside scrolling parents, or at once elsewhere, and becomes a
 * drag once it moves past the touch slop outside the 60-degree gap at the bottom of the dial.
 * During a drag the drawing follows the finger's value; otherwise it shows the snap value, which
 * animateSnap can move over time through handler-posted frames.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.fennolor.apps.sbxconsole.R;
import com.fennolor.apps.sbxconsole.SbxLog;
import com.fennolor.apps.sbxconsole.StyleableIds;
import com.fennolor.apps.sbxconsole.Utils;

public class DialSeekBarView extends View {
  private static final String TAG = "SbxConsole.DialSeekBarView";
  /**
   * Chooses between the two drawing branches in drawSeekBar: true draws an arc that starts 30
   * degrees clockwise of straight down and stops 30 degrees before reaching it again, false draws
   * from straight down through the full progress angle.
   */
  private static boolean USE_ARC_DIAL = true;
  
  /**
   * With value bounding on, trackTouchEvent pins the angle at 0 or 360 when the finger crosses the
   * bottom of the dial within BOUND_THRESHOLD degrees, instead of letting the value jump from one
   * end of the range to the other.
   */
  private static boolean ENABLE_VALUE_BOUND = true;
  private static int BOUND_THRESHOLD  = 30;
  private static int MIN_ANGLE        = 0;
  private static int MAX_ANGLE        = 360;
  
  private static final float MATH_PI = (float)Math.PI;
  private static final float MATH_HALF_PI = (float)Math.PI/2;
  /**
   * Degrees per radian, 180 divided by pi.
   */
  private static final float RADIAN_TO_DEGREE = 57.295776f;
  
  /**
   * Position of the touch that started the gesture, reset to -1 when the touch ends; moves are
   * measured against it to detect the touch slop.
   */
  protected float mTouchDownX = -1.0f;
  protected float mTouchDownY = -1.0f;
  protected int mScaledTouchSlop;
  protected boolean mIsTouchDown = false;
  protected boolean mIsDragging = false;
  /**
   * Dial angle of the last tracked touch, in degrees clockwise from straight down (0 to 360), or
   * -1 before the first tracked point of a gesture, so that first point is never pinned.
   */
  protected int mTouchAngle = -1;
  /**
   * Cleared once a drag gets pinned at either end of the dial and reset when the touch ends;
   * passed to the listener with each progress change.
   */
  protected boolean mIsFirstRound = true;
  
  /**
   * Dial angles below 30 or above 330 form the start-line gap around straight down, where taps and
   * drag starts are refused.
   */
  private static int MIN_TOUCH_ANGLE = 30;
  private static int MAX_TOUCH_ANGLE = 330;
  /**
   * Milliseconds to wait after a down event inside a scrolling container before treating it as a
   * touch down, so the parent can take the gesture first.
   */
  private static int TAP_TIMEOUT = 60;
  
  /**
   * Replaced in onDraw by the side of the square buffer, which is the smaller of the view's width
   * and height, so the dial centre is half of either.
   */
  private int mWidth = 320;
  private int mHeight = 320;
  
  private float mPadding = 4.0f;
  private float mStrokeWidth = 26.0f;
  private float mLineWidth = 2.0f;
    
  /**
   * Offscreen buffer and its canvas. Both are null until the first onDraw with a positive size and
   * are dropped again by onSizeChanged; drawSeekBar does nothing while they are null.
   */
  private Bitmap mBitmap = null;
  private Canvas mCanvas = null;
  private Paint mBitmapPaint = null;
  private Paint mPaint = null;
  
  private NinePatch mBarBg9 = null;
  private Bitmap mCtrlPoint = null;
  private Bitmap mStartLine = null;
  
  /**
   * Value that follows the finger and is drawn while dragging; mSnapValue is drawn otherwise and
   * is the one animateSnap moves.
   */
  int mValue = 0;
  private int mMinValue = 0;
  private int mMaxValue = 100;
  private int mSnapValue = 0;
  private int mColor = 0xFF00DD00;
  
  /**
   * Created on the thread that builds the view; runs the snap animation frames.
   */
  Handler mHandler = new Handler();
  PhotoOverScroller mScroller = null;
  OnSeekBarChangeListener mOnSeekBarChangeListener = null;
  /**
   * The snap frame currently posted or running, or null when no animation has started or the last
   * one has finished.
   */
  Runnable mSnapAnimRunnable = null;
  
  public DialSeekBarView(Context context) {
    this(context, null);
  }

  public DialSeekBarView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Reads the touch slop, scales the default sizes with Utils.dpToPx, lets the first styled
   * attribute of DialSeekBarView replace the stroke width in pixels, and decodes the control point
   * and start line bitmaps. A decode that throws is logged and leaves its field null, and
   * drawSeekBar skips a null bitmap.
   */
  public DialSeekBarView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    if (Utils.displayMetrics == null)
      Utils.displayMetrics = getResources().getDisplayMetrics();
    
    ViewConfiguration vc = ViewConfiguration.get(context);
    mScaledTouchSlop = vc.getScaledTouchSlop();
    
    mPadding = Utils.dpToPx(mPadding);
    mStrokeWidth = Utils.dpToPx(mStrokeWidth);
    mLineWidth = Utils.dpToPx(mLineWidth);
    
    TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.DialSeekBarView);
    // Attribute index 0 is read in pixels; when it is absent, the scaled default truncated to int
    // is kept.
    mStrokeWidth = a.getDimensionPixelSize(0, (int)mStrokeWidth);
    a.recycle();
    
    mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    
    mPaint = new Paint();
    mPaint.setAntiAlias(true);
    mPaint.setDither(true);
    mPaint.setColor(mColor);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeJoin(Paint.Join.ROUND);
    mPaint.setStrokeCap(Paint.Cap.ROUND);
    mPaint.setStrokeWidth(mStrokeWidth);
    
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    options.inDither = false;
    
    try {
      mCtrlPoint = BitmapFactory.decodeResource(getResources(), R.drawable.zii_sbxc_dial_control_point, options);
    } catch (OutOfMemoryError e) {
      SbxLog.logWarning(TAG, "[decodeResource] OutOfMemoryError.");
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    try {
      mStartLine = BitmapFactory.decodeResource(getResources(), R.drawable.zii_sbxc_dial_a_value_0, options);
    } catch (OutOfMemoryError e) {
      SbxLog.logWarning(TAG, "[decodeResource] OutOfMemoryError.");
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    mScroller = new PhotoOverScroller(context);
  }
  
  /**
   * Animates mSnapValue toward value and leaves mValue as it is. It starts from mValue, or from
   * the value at the last tracked touch angle if there is one. It takes 1000 ms per full range of
   * distance, held between 150 and 500 ms: for a range of 100, moving from 20 to 80 gives 600 ms,
   * cut to 500, and 20 to 25 gives 50 ms, raised to 150.
   */
  private void animateSnap(final float value) {
    float cVal = mValue;
    
    if (mTouchAngle >=0)
      cVal = (float)mTouchAngle/360.0f*(mMaxValue-mMinValue);
    
    float duration = 1000.0f * Math.abs((float)(value-cVal)) / (mMaxValue-mMinValue);
    
    if (duration < 150.0f)
      duration = 150.0f;
    else if (duration > 500.0f)
      duration = 500.0f;
    
    mScroller.startScroll((int)cVal, 0, (int)(value-cVal), 0, (int)duration, 3.0f);
    
    // Removes any queued frame of an earlier snap before its runnable is replaced, so the earlier
    // animation stops posting frames.
    stopSnap();
    
    // Each frame feeds the scroller position into mSnapValue through a non-snapping setProgress,
    // which also clamps it to the range. The frame reposts itself while the scroller runs; the
    // last frame lands exactly on the target and clears the field.
    mSnapAnimRunnable = new Runnable() {

      @Override
      public void run() {
        final PhotoOverScroller scroller = mScroller;
        boolean keepGoing = scroller.computeScrollOffset();
        float snap = scroller.getCurrX();
        
        if (!keepGoing)
          snap = value;
        
        setProgress(mValue, (int)snap, false);
        
        if (keepGoing) {
          stopSnap();
          
          if (mSnapAnimRunnable != null)
            mHandler.post(mSnapAnimRunnable);
        } else {
          mSnapAnimRunnable = null;
        }
      }
      
    };
    
    // The first frame runs at once on the calling thread; later frames go through mHandler.
    if (mSnapAnimRunnable != null)
      mSnapAnimRunnable.run();
  }
  
  /**
   * Stops parent views from intercepting the rest of the gesture, so a scrolling parent does not
   * take over a drag on the dial.
   */
  final void attemptClaimDrag() {
    final ViewParent parent = getParent();
    if (parent != null)
      parent.requestDisallowInterceptTouchEvent(true);
  }
  
  /**
   * Returns the touch angle in radians around the buffer centre, measured counterclockwise from
   * the right, with y flipped so up is positive, in the range -pi to pi. Straight up gives pi/2
   * and straight down gives -pi/2.
   */
  private float calculateAngle(MotionEvent event) {
    final int x = mWidth / 2;
    final int y = mHeight / 2;

    float dx = event.getX() - x;
    float dy = y - event.getY();
    float angle = 0;

    // Math.atan cannot take a zero dx, so the two vertical directions are set directly.
    if (dx == 0)
      if (dy >= 0)
        angle = MATH_HALF_PI;
      else
        angle = -MATH_HALF_PI;
    else
      angle = (float)Math.atan(dy / dx);

    // Math.atan only covers the right half-plane, so points left of centre are shifted by pi into
    // the matching quadrant.
    if (angle >= 0 && dx < 0)
      angle -= MATH_PI;         //3rd quad.
    else if (angle < 0 && dx < 0)
      angle += MATH_PI;         //2nd quad.

    return angle;
  }
  
  /**
   * Wraps any angle in degrees into 0 up to, but not including, 360. For -180, t is -0.5 and
   * (int)(t - 1) truncates to -1, giving 180. For 450, d is 1, giving 90. Results of exactly 360,
   * such as from -360 or 360 itself, become 0.
   */
  public static float normalizePositive(float input) {
    float output = 0.0f;
    
    if (input != 0) {
      float t = (float)input / 360.0f;
      float d = 0;

      if (input < 0)
        d = (int)(t - 1);
      else if (input > 360)
        d = (int)t;

      output = input - d * 360;
      if (output == 360)
        output = 0;
    }
    
    return output;
  }
  
  /**
   * Only removes a queued frame; mSnapAnimRunnable keeps its value.
   */
  final void stopSnap() {
    if (mHandler != null && mSnapAnimRunnable != null)
      mHandler.removeCallbacks(mSnapAnimRunnable);
  }
  
  /**
   * Clears the offscreen buffer without invalidating, so the screen changes only on the next draw.
   */
  public void clearScreen() {
    if (mCanvas != null)
      mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
  }
  
  /**
   * Repaints the whole buffer from the current state: a highlight while touched down, the progress
   * arc, the start line bitmap and the rotated control point. Both bitmaps were scaled to the full
   * buffer in onDraw, so they are drawn at the origin.
   */
  protected void drawSeekBar() {
    if (mCanvas == null || mBitmap == null)
      return;
    
    mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      
    mPaint.setAntiAlias(true);
    mPaint.setDither(true);
    mPaint.setFilterBitmap(true);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeJoin(Paint.Join.ROUND);
    mPaint.setStrokeCap(Paint.Cap.BUTT);
    mPaint.setStrokeWidth(mStrokeWidth);

    final int h = mHeight - getPaddingTop() - getPaddingBottom();
    int right = mWidth - getPaddingRight();
    int bottom = mHeight - getPaddingBottom();
    
    mPaint.setColor(0x55888888);
    mPaint.setStrokeWidth(h);
    
    // The radial gradient over the whole square marks the touch-down state set by
    // mTouchDownRunnable or a tap.
    if (mIsTouchDown) {
      GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x33C0E9F8, 0x00C0E9F8});
      g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
      g.setGradientRadius(mWidth/2);
      g.setGradientCenter(0.5f, 0.5f);
      
      g.setBounds(0, 0, mWidth, mHeight);
      g.draw(mCanvas);
    }
    
    // Progress is the shown value as degrees of the full range: with a range of 100, a value of 25
    // gives 90. mValue is used while dragging and mSnapValue otherwise, so snap animations and
    // setProgress calls only show when no drag is running.
    if (USE_ARC_DIAL) {
      // Draw progress
      float progress = mValue * 360.0f / (mMaxValue - mMinValue);
      
      if (!mIsDragging)
        progress = mSnapValue * 360.0f / (mMaxValue - mMinValue);
      
      if (progress >= 0) {
        int strokeWidth = (int)mStrokeWidth;
        
        // Insetting by the extra padding plus half the stroke keeps the stroked arc inside the
        // view's padding.
        int lf = getPaddingLeft() + strokeWidth/2 + (int)mPadding;
        int tp = getPaddingTop() + strokeWidth/2 + (int)mPadding;
        int rt = mWidth - getPaddingRight() - strokeWidth/2 - (int)mPadding;
        int bm = mHeight - getPaddingBottom() - strokeWidth/2 - (int)mPadding;
        
        RectF progressRect = new RectF(lf, tp, rt, bm);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mColor);
        
        // Nothing is drawn for the first 30 degrees
        if (progress > 30) {
          // Canvas angles run clockwise from the right, so 120 is 30 degrees past straight down,
          // which is dial angle 30. The sweep ends at dial angle progress and stops at 300
          // degrees, which is dial angle 330. At a progress of 180, the arc ends straight up.
          if (progress >= 330)
            mCanvas.drawArc(progressRect, 120, 300, false, mPaint);
          else
            mCanvas.drawArc(progressRect, 120, progress-30, false, mPaint);
        }
        
        // Draw background start line
        if (mStartLine != null)
          mCanvas.drawBitmap(mStartLine, 0, 0, null);
        
        // Draw dot
        if (mCtrlPoint != null) {
          int width = mCtrlPoint.getWidth();
          int height = mCtrlPoint.getHeight(); 
          // The control point bitmap covers the whole buffer, so turning it about its own centre
          // turns it about the dial centre. Its angle is kept between 30 and 330, like the arc.
          Matrix matrix = new Matrix();
                   
          // 首先将中心点移到圆点
          matrix.preTranslate(-width/2.0f, -height/2.0f);
                   
          // 然后进行旋转
          if (progress <= 30)
            matrix.postRotate(30);
          else if (progress >= 330)
            matrix.postRotate(330);
          else
            matrix.postRotate(progress);
                   
          // 最后将中心点移回原位置
          matrix.postTranslate(width/2.0f, height/2.0f);
          
          mCanvas.drawBitmap(mCtrlPoint, matrix, null);
        }
      }
    } else {
      // Draw progress
      float progress = mValue * 360.0f / (mMaxValue - mMinValue);
      
      if (!mIsDragging)
        progress = mSnapValue * 360.0f / (mMaxValue - mMinValue);
        
      if (progress >= 0) {
        int strokeWidth = (int)mStrokeWidth;
        
        int lf = getPaddingLeft() + strokeWidth/2 + (int)mPadding;
        int tp = getPaddingTop() + strokeWidth/2 + (int)mPadding;
        int rt = mWidth - getPaddingRight() - strokeWidth/2 - (int)mPadding;
        int bm = mHeight - getPaddingBottom() - strokeWidth/2 - (int)mPadding;
        
        RectF progressRect = new RectF(lf, tp, rt, bm);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mColor);
        
        // Starts straight down, at canvas angle 90, and sweeps clockwise through the whole
        // progress.
        mCanvas.drawArc(progressRect, 90, progress, false, mPaint);
        
        // Draw background start line
        if (mStartLine != null)
          mCanvas.drawBitmap(mStartLine, 0, 0, null);
        
        // Draw dot
        if (mCtrlPoint != null) {
          int width = mCtrlPoint.getWidth();
          int height = mCtrlPoint.getHeight(); 
          Matrix matrix = new Matrix();
                   
          // 首先将中心点移到圆点
          matrix.preTranslate(-width/2.0f, -height/2.0f);
                   
          // 然后进行旋转
          matrix.postRotate(progress);
                   
          // 最后将中心点移回原位置
          matrix.postTranslate(width/2.0f, height/2.0f);
          
          mCanvas.drawBitmap(mCtrlPoint, matrix, null);
        }
      }  
    }
  }
  
  @Override
  public boolean isInScrollingContainer() {
    // Reports whether any ancestor delays its children's pressed state; onTouchEvent uses this to
    // wait TAP_TIMEOUT before a touch down.
    ViewParent p = getParent();
  
    while (p != null && p instanceof ViewGroup) {
      if (((ViewGroup)p).shouldDelayChildPressedState())
        return true;
        
      p = p.getParent();
    }
    
    return false;
  }
  
  /**
   * Accepts any point inside the square buffer except a square around the centre whose half-size
   * is a tenth of the smaller side. For a 320 side, the range is 32, so points with x and y both
   * strictly between 128 and 192 are refused. Corners outside the ring are accepted.
   */
  protected boolean isTouchingSeekBar(float x, float y) {
    int centerX = mWidth/2;
    int centerY = mHeight/2;
    int range = (int)Math.min(mWidth*0.1f, mHeight*0.1f);
    
    if ((x > centerX-range) && (x < centerX+range) && (y > centerY-range) && (y< centerY+range))
      return false;
    
    return (x >= 0 && x <= mWidth && y >= 0 && y <= mHeight); 
  }
  
  /**
   * Converts the touch to the dial angle that trackTouchEvent uses and reports whether it falls in
   * the gap within 30 degrees on either side of straight down.
   */
  protected boolean isTouchingStartLine(MotionEvent event) {
    int angle = (int)normalizePositive(-calculateAngle(event)*RADIAN_TO_DEGREE-90);
    
    if (angle < MIN_TOUCH_ANGLE || angle > MAX_TOUCH_ANGLE)
      return true;
    
    return false;
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    
    // The buffer is built lazily on the first draw after creation or after a size change, because
    // the size is unknown before then; both bitmaps are scaled to the square side here.
    if (mBitmap == null) {
      mWidth = getWidth();
      mHeight = getHeight();
      
      if (mWidth <= 0 || mHeight <= 0)
        return;
      
      // Keeps the buffer square at the smaller side so the dial stays round; it is drawn at the
      // top-left of the view.
      if (mWidth > mHeight)
        mWidth = mHeight;
      else
        mHeight = mWidth;
      
      if (mCtrlPoint != null)
        mCtrlPoint = Bitmap.createScaledBitmap(mCtrlPoint, mWidth, mHeight, true);
      
      if (mStartLine != null)
        mStartLine = Bitmap.createScaledBitmap(mStartLine, mWidth, mHeight, true);
      
      mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
      if (mBitmap != null)
        mCanvas = new Canvas(mBitmap);
      
      // drawSeekBar returned early while the buffer did not exist, so state set before this point
      // is first painted here.
      drawSeekBar();
    }
    
    if (mBitmap != null) {
      canvas.save();
      canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
      canvas.restore();
    }
  }
  
  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // Expects the SavedState written by onSaveInstanceState. mSnapValue is not saved, so it is set
    // from the restored value, and the dial shows that value when not dragging.
    SavedState ss = (SavedState) state;
    super.onRestoreInstanceState(ss.getSuperState());
    
    mValue = ss.value;
    mMinValue = ss.minValue;
    mMaxValue = ss.maxValue;
    mColor = ss.color;
    mSnapValue = mValue;
  }
  
  @Override
  public Parcelable onSaveInstanceState() {
    // Saves only value, range and colour; the snap value and touch state start fresh after a
    // restore.
    Parcelable superState = super.onSaveInstanceState();
    SavedState ss = new SavedState(superState);
    
    ss.value = mValue;
    ss.minValue = mMinValue;
    ss.maxValue = mMaxValue;
    ss.color = mColor;
      
    return ss;
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    
    SbxLog.logVerbose(TAG, "[onSizeChanged] w = " + w + ", h = " + h);
    
    // Dropping the buffer makes the next onDraw rebuild it at the new size.
    mBitmap = null;
    invalidate();
  }
  
  //This is called when the user has started touching this widget.
  void onStartTrackingTouch() {
    // Stops a running snap animation so it posts no more frames during the drag; setting
    // mIsDragging also switches drawSeekBar to mValue.
    stopSnap();
    
    mIsDragging = true;
    
    if (mOnSeekBarChangeListener != null)
      mOnSeekBarChangeListener.onStartTrackingTouch(this);
  }

  //This is called when the user either releases his touch or the touch is canceled.
  void onStopTrackingTouch() {
    // Clearing mIsDragging makes the dial show mSnapValue again.
    mIsDragging = false;
    
    if (mOnSeekBarChangeListener != null)
      mOnSeekBarChangeListener.onStopTrackingTouch(this);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    final float x = event.getX();
    final float y = event.getY();
    
    // Returns true for every event, so the view keeps receiving the whole gesture even when the
    // down event lands outside the hit area.
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
    
      // A new down cancels any pending touch down from an earlier gesture. If the earlier touch
      // was never ended, its state is reset and onTouchUp is sent first.
      this.removeCallbacks(mTouchDownRunnable);
      
      if (mIsTouchDown) {
        mTouchDownX = -1.0f;
        mTouchDownY = -1.0f;
        mIsTouchDown = false;
        mTouchAngle = -1;
        mIsFirstRound = true;
        
        drawSeekBar();
        invalidate();
        
        if (mOnSeekBarChangeListener != null)
          mOnSeekBarChangeListener.onTouchUp(this);
      }
      
      // Inside a scrolling container the touch down waits TAP_TIMEOUT, so a parent scroll can
      // cancel it; elsewhere it is applied at once.
      if (isTouchingSeekBar(x, y)) {
        // We're inside a scrolling container.
        if (isInScrollingContainer()) {
          mTouchDownX = event.getX();
          mTouchDownY = event.getY();
          
          // Post a runnable to highlight the seekbar and check if we should scroll.
          postDelayed(mTouchDownRunnable, TAP_TIMEOUT);
        } else {
          mTouchDownX = event.getX();
          mTouchDownY = event.getY();
          // Not inside a scrolling container, highlight the seekbar immediately.
          mTouchDownRunnable.run();
        }
      }
      
      break;

    case MotionEvent.ACTION_MOVE:
      // Moves are ignored until mTouchDownRunnable has run. After that, a move past the touch slop
      // on either axis, outside the start-line gap, starts the drag and claims the gesture from
      // the parent.
      if (mIsDragging) {
        trackTouchEvent(event);
        
      } else if (mIsTouchDown) {
        final float dxDown = Math.abs(x - mTouchDownX);
        final float dyDown = Math.abs(y - mTouchDownY);

        if ((dxDown > mScaledTouchSlop || dyDown > mScaledTouchSlop) && !isTouchingStartLine(event)) {
          setPressed(true);
          onStartTrackingTouch();
          trackTouchEvent(event);
          attemptClaimDrag();
        }
        
      }
      
      break;

    case MotionEvent.ACTION_UP:
      // A drag gets one last tracked position before it ends.
      if (mIsDragging) {
        trackTouchEvent(event);
        onStopTrackingTouch();
        setPressed(false);
        
      } else if (isTouchingSeekBar(x, y)) {
        // A tap without a drag jumps the value to the tapped angle through one start, track and
        // stop. onTouchDown is sent first if the delayed touch down had not fired yet, for example
        // after a tap shorter than TAP_TIMEOUT in a scrolling container.
        if (!isTouchingStartLine(event)) {
          if (mIsTouchDown == false) {
            mIsTouchDown = true;
            if (mOnSeekBarChangeListener != null)
              mOnSeekBarChangeListener.onTouchDown(this);
          }

          onStartTrackingTouch();
          trackTouchEvent(event);
          onStopTrackingTouch();
        }
      }
      
      // End touching.
      this.removeCallbacks(mTouchDownRunnable);
      
      // Ending the touch removes the highlight and resets the touch fields, so the next gesture's
      // first point is not pinned, then sends onTouchUp.
      if (mIsTouchDown) {
        mTouchDownX = -1.0f;
        mTouchDownY = -1.0f;
        mIsTouchDown = false;
        mTouchAngle = -1;
        mIsFirstRound = true;
        
        drawSeekBar();
        invalidate();
        
        if (mOnSeekBarChangeListener != null)
          mOnSeekBarChangeListener.onTouchUp(this);
      }
      
      break;

    // Unlike ACTION_UP, a cancel does not track the last position, so the value stays where the
    // last move left it.
    case MotionEvent.ACTION_CANCEL:
      if (mIsDragging) {
        onStopTrackingTouch();
        setPressed(false);
      }
      
      // End touching.
      this.removeCallbacks(mTouchDownRunnable);
      if (mIsTouchDown) {
        mTouchDownX = -1.0f;
        mTouchDownY = -1.0f;
        mIsTouchDown = false;
        mTouchAngle = -1;
        mIsFirstRound = true;
        
        drawSeekBar();
        invalidate();
        
        if (mOnSeekBarChangeListener != null)
          mOnSeekBarChangeListener.onTouchUp(this);
      }
      
      break;
    }
    
    return true;
  }
  
  /**
   * The colour is applied to the arc in the repaint that runs right after.
   */
  public void setColor(int color) {
    mColor = color;
    drawSeekBar();
    invalidate();
  }
  
  /**
   * The new bitmap is scaled to the square at once if the buffer exists; otherwise onDraw scales
   * it when it builds the buffer. If decoding throws, the previous bitmap is kept.
   */
  public void setCtrlPointResource(int resId) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    options.inDither = false;
    try {
      mCtrlPoint = BitmapFactory.decodeResource(getResources(), resId, options);
    } catch (OutOfMemoryError e) {
      SbxLog.logWarning(TAG, "[decodeResource] OutOfMemoryError.");
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    if (mBitmap != null && mCtrlPoint != null)
      mCtrlPoint = Bitmap.createScaledBitmap(mCtrlPoint, mWidth, mHeight, true);
    
    drawSeekBar();
    invalidate();
  }
  
  /**
   * Sets the range to 0 through max; mValue and mSnapValue are not clamped again until the next
   * setProgress.
   */
  public void setMaxValue(int max) {
    mMaxValue = max;
    mMinValue = 0;
    drawSeekBar();
    invalidate();
  } 
  
  public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
    mOnSeekBarChangeListener = listener;
  }
  
  /**
   * Sets the followed value and the shown value together, without animation.
   */
  public void setProgress(int value) {
    setProgress(value, value, false);
  }

  /**
   * Clamps value into the range. snapValue is clamped here when not animating, and on each frame
   * through this method when animating. For a range of 0 to 100, setProgress(120, 50, false)
   * leaves mValue at 100 and mSnapValue at 50.
   */
  public void setProgress(int value, int snapValue, boolean snap) {
    mValue = value;
    
    if (mValue < mMinValue)
      mValue = mMinValue;
    else if (mValue > mMaxValue)
      mValue = mMaxValue;
    
    if (snap)
      animateSnap(snapValue);
    else {
      mSnapValue = snapValue; 
      
      if (mSnapValue < mMinValue)
        mSnapValue = mMinValue;
      else if (mSnapValue > mMaxValue)
        mSnapValue = mMaxValue;
    }
    
    drawSeekBar();
    invalidate();
  }
  
  /**
   * Works like setCtrlPointResource for the start line bitmap: it is scaled at once when the
   * buffer exists and kept unchanged if decoding throws.
   */
  public void setStartLineResource(int resId) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    options.inDither = false;
    try {
      mStartLine = BitmapFactory.decodeResource(getResources(), resId, options);
    } catch (OutOfMemoryError e) {
      SbxLog.logWarning(TAG, "[decodeResource] OutOfMemoryError.");
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    if (mBitmap != null && mStartLine != null)
      mStartLine = Bitmap.createScaledBitmap(mStartLine, mWidth, mHeight, true);
    
    drawSeekBar();
    invalidate();
  }
  
  /**
   * Turns the touch into a dial angle clockwise from straight down (down is 0, left 90, up 180,
   * right 270), converts it to a value and reports it. Negating and subtracting 90 moves
   * calculateAngle's counterclockwise-from-right frame to this one: straight up, pi/2, becomes
   * -180, which wraps to 180.
   */
  protected void trackTouchEvent(MotionEvent ev) {
    // Skips tracking until the buffer size is known.
    if (mWidth <= 0 || mHeight <= 0)
      return;
    
    int angle = (int)normalizePositive(-calculateAngle(ev)*RADIAN_TO_DEGREE-90);
    
    if (ENABLE_VALUE_BOUND && mTouchAngle >= 0) {
      // When the last angle was above 330 and the new one is below 30, the finger crossed straight
      // down past the end, so the angle is pinned at 360, the full range. It stays pinned while
      // the finger remains within 30 degrees past the bottom; the opposite crossing pins it at 0
      // the same way. Example: 345 followed by 10 gives 360.
      if (mTouchAngle > 360-BOUND_THRESHOLD && angle < BOUND_THRESHOLD) {
        angle = MAX_ANGLE;
        mIsFirstRound = false;
      } else if (mTouchAngle >= MAX_ANGLE && angle < BOUND_THRESHOLD) {
        mIsFirstRound = false;
        return;
      } else if (mTouchAngle < BOUND_THRESHOLD && angle > 360-BOUND_THRESHOLD) {
        angle = MIN_ANGLE;
        mIsFirstRound = false;
      } else if (mTouchAngle <= MIN_ANGLE && angle > 360-BOUND_THRESHOLD) {
        mIsFirstRound = false;
        return;
      } 
    }
    
    // Truncates the fraction of a full turn times the range: for a range of 100, 90 degrees gives
    // 25 and a pinned 360 gives 100.
    int newValue = (int)((float)angle/360.0f*(mMaxValue-mMinValue));
    
    // Sets both mValue and mSnapValue, so the shown value matches the finger when the drag ends.
    setProgress(newValue);
    
    // Stored after the bound check, so a pinned 360 or 0 keeps the next crossing test pinned.
    mTouchAngle = angle;
    
    drawSeekBar();
    invalidate();
    
    // The listener gets the clamped mValue.
    if (mOnSeekBarChangeListener != null)
      mOnSeekBarChangeListener.onProgressChanged(this, mValue, true, mIsFirstRound);
  }
  
  /**
   * Runs on a touch down, either at once or after TAP_TIMEOUT: marks the touch, claims the gesture
   * from the parent, repaints with the highlight and sends onTouchDown.
   */
  protected Runnable mTouchDownRunnable = new Runnable() {
    public void run() {
      mIsTouchDown = true;
      attemptClaimDrag();
      
      drawSeekBar();
      invalidate();
      if (mOnSeekBarChangeListener != null)
        mOnSeekBarChangeListener.onTouchDown(DialSeekBarView.this);
    }
  };
  
  /**
   * Callbacks from the dial: onStartTrackingTouch and onStopTrackingTouch bracket a drag or a tap,
   * and onProgressChanged fires for the tracked positions in between.
   */
  public interface OnSeekBarChangeListener {
    /**
     * Notification that the progress level has changed.
     *
     * @param seekBar The SeekBar whose progress has changed
     * @param progress The current progress level. 用户手动改变的新值, 和setProgress无关.
     * @param fromUser True if the progress change was initiated by the user
     * @param firstRound False once the drag has been stopped at either end of the dial during this touch
     */
    void onProgressChanged(View seekBar, int progress, boolean fromUser, boolean firstRound);
    
    /**
     * Notification that the user has started a touch gesture.
     * @param seekBar The SeekBar in which the touch gesture began
     */
    void onStartTrackingTouch(View seekBar);
    
    /**
     * Notification that the user has finished a touch gesture.
     * @param seekBar The SeekBar in which the touch gesture began
     */
    void onStopTrackingTouch(View seekBar);
    
    /**
     * Sent when the touch-down highlight starts, from mTouchDownRunnable or from a tap.
     */
    void onTouchDown(View seekBar);
    
    /**
     * Sent when the highlight ends: on up, on cancel, or on a new down that finds the old touch
     * unfinished.
     */
    void onTouchUp(View seekBar);
  }
  
  /**
   * A Parcelable representation of the dial's state.
   *
   */
  static class SavedState extends BaseSavedState {
    /**
     * Current progress value
     */
    int value;
    
    /**
     * Range bounds and colour, restored into mMinValue, mMaxValue and mColor.
     */
    int minValue;
    
    int maxValue;
    
    int color;
    
    /**
     * Constructor called from {@link DialSeekBarView#onSaveInstanceState()}
     */
    SavedState(Parcelable superState) {
      super(superState);
    }
    
    /**
     * Constructor called from {@link #CREATOR}
     */
    private SavedState(Parcel in) {
      super(in);
      // Fields are read in the same order writeToParcel writes them; changing one order without
      // the other mixes the values up.
      value = in.readInt();
      minValue = in.readInt();
      maxValue = in.readInt();
      color = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      // The superclass state is written first, so super(in) in SavedState(Parcel) reads it back
      // before the fields.
      super.writeToParcel(out, flags);
      out.writeInt(value);
      out.writeInt(minValue);
      out.writeInt(maxValue);
      out.writeInt(color);
    }

    //required field that makes Parcelables from a Parcel
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }
      
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
