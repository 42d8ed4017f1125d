/*
 * Draws a ripple over whichever clickable, enabled descendant lies under a press, on top of a
 * normal LinearLayout. On ACTION_DOWN, dispatchTouchEvent finds the target from raw screen
 * coordinates, and initParametersForChild computes the target centre, the maximum radius and the
 * per-frame step. dispatchDraw then grows the radius by one step per redraw and reschedules itself
 * until the maximum is reached. Once mIsPressed is false, one more frame ends the animation. With
 * the filter flag set, disposeFilterTouchEvent consumes the events itself, and a posted runnable
 * later performs the click or long click on the target.
 */
package gaei.video.ripple;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import gaei.video.R;

import java.util.ArrayList;

/**
 * Draws a ripple over the clickable descendant under a press. The radius grows to its maximum in
 * at most DRAW_RIPPLE_COUNT frames, one frame every mUpdateInterval ms. It stays at full size
 * while pressed and is cleared after release.
 */
@RemoteViews.RemoteView
public class RippleLayout extends LinearLayout implements Runnable {

  private static final String    TAG                   = "Ripple";

  /**
   * Number of frames the growth takes; mRevealRadiusGap is derived from it by ceiling division.
   */
  private static final int       DRAW_RIPPLE_COUNT     = 8;

  private static final int       DEF_ALPHA_MIN_VAL     = 0;
  private static final int       DEF_ALPHA_MAX_VAL     = 30;
  /**
   * Default ripple colour, white with alpha 0x1e (30), used when the attribute is absent and by
   * the one-argument constructor.
   */
  private static final int       DEF_COLOR             = 0x1effffff;

  /**
   * Defaults in ms: the frame interval, the delay before a filtered click is delivered, and the
   * time a press must last to count as a long press.
   */
  private static final int       DEF_DRAW_INTERVAL     = 30;
  private static final int       DEF_DELAY_TIME        = 200;
  private static final int       DEF_LONG_PRESS_INTERVAL = 1000;

  private Paint                   mPaint                 = new Paint(Paint.ANTI_ALIAS_FLAG);

  private View                    mTouchTarget;
  private int                     mTargetWidth;
  private int                     mTargetHeight;
  private int                     mMinBetweenWidthAndHeight;
  private int                     mMaxBetweenWidthAndHeight;
  private int                     mRevealRadiusGap;
  private int                     mMaxRevealRadius;
  /**
   * Reset to 0 on each press and advanced by mRevealRadiusGap on every dispatchDraw, clamped to
   * mMaxRevealRadius.
   */
  private int                     mRevealRadius         = 0;

  /**
   * Screen position of this layout, subtracted from child screen positions to get coordinates
   * local to this layout.
   */
  private int[]                   mLocationInScreen     = new int[2];
  private float                   mCenterX;
  private float                   mCenterY;
  private float                   mTouchX;
  private float                   mTouchY;

  /**
   * mShouldDoAnimation gates dispatchDraw; mIsPressed decides whether the ripple holds at full
   * size or is cleared.
   */
  private boolean                 mShouldDoAnimation    = false;
  private boolean                 mIsPressed            = false;

  private int                     mRippleColor          = DEF_COLOR;
  private boolean                 mIsCircleFlag    = false;
  private boolean                 mIsFilterTouchEvent   = false;
  /**
   * -1 means the circle radius is derived from the target's half-size instead.
   */
  private int                     mCircleRadius         = -1;
  private int                     mPostDelayTime        = DEF_DELAY_TIME;
  private int                     mUpdateInterval       = DEF_DRAW_INTERVAL;

  private boolean                 mIsCanLongPress       = false;
  private int                     mLongPressInterval    = DEF_LONG_PRESS_INTERVAL;
  /**
   * In filter mode this is refreshed on DOWN and on every MOVE, so the long-press time counts from
   * the last movement to the release.
   */
  private long                    mLastDownTime         = 0;
  /**
   * Set on release and cleared by the runnable after it has dispatched.
   */
  private boolean                 mIsLongPressFlag      = false;

  /**
   * One reusable runnable; its event field is overwritten on every filtered ACTION_UP.
   */
  private DispatchUpTouchEventRunnable mDispatchUpTouchEventRunnable = new DispatchUpTouchEventRunnable();

  public RippleLayout(Context context) {
    super(context);
    init();
  }

  public RippleLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public RippleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }
  
  /**
   * Drops the target and stops the animation, then redraws at once; that redraw returns early in
   * dispatchDraw, so no ripple is painted.
   */
  public void reset() {
    mIsPressed = false;
    mTouchTarget = null;
    mShouldDoAnimation = false;
    postInvalidateDelayed(0);
  }

  /**
   * Used when built from code, so all settings keep their defaults.
   */
  private void init() {
    setWillNotDraw(false);
    mPaint.setColor(mRippleColor);
  }

  private void init(Context context, AttributeSet attrs) {
    setWillNotDraw(false);
    // The circle radius is read only when the circle flag is set.
    TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ripple);
    mRippleColor = arr.getColor(R.styleable.ripple_ripplecolor, DEF_COLOR);
    mPostDelayTime = arr.getInteger(R.styleable.ripple_delaytime, DEF_DELAY_TIME);
    mIsCircleFlag = arr.getBoolean(R.styleable.ripple_iscircle, false);
    if (mIsCircleFlag) {
      mCircleRadius = arr.getInteger(R.styleable.ripple_circleradius, -1);
    }
    mUpdateInterval = arr.getInteger(R.styleable.ripple_drawinterval, DEF_DRAW_INTERVAL);
    mIsCanLongPress = arr.getBoolean(R.styleable.ripple_islongpress, false);
    mLongPressInterval = arr.getInteger(R.styleable.ripple_longpressinterval,
        DEF_LONG_PRESS_INTERVAL);
    mIsFilterTouchEvent = arr.getBoolean(R.styleable.ripple_isfiltertouchevent, false);
    arr.recycle();

    mPaint.setColor(mRippleColor);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Cached after each layout; initParametersForChild and dispatchDraw refresh it again before
    // use.
    getLocationOnScreen(mLocationInScreen);
  }

  /**
   * Prepares one press: target size, target centre in layout coordinates, touch point, maximum
   * radius and step. Resetting mRevealRadius here makes each press start from zero.
   */
  private void initParametersForChild(MotionEvent event, View view) {
    getLocationOnScreen(mLocationInScreen);
    mTargetWidth = view.getMeasuredWidth();
    mTargetHeight = view.getMeasuredHeight();
    mMinBetweenWidthAndHeight = Math.min(mTargetWidth, mTargetHeight);
    mMaxBetweenWidthAndHeight = Math.max(mTargetWidth, mTargetHeight);
    mShouldDoAnimation = true;

    int[] location = new int[2];
    view.getLocationOnScreen(location);
    // Example: a child at screen x 300, this layout at x 100, width 200 gives a centre x of 300 -
    // 100 + 100 = 300.
    mCenterX = location[0] - mLocationInScreen[0] + mTargetWidth / 2;
    mCenterY = location[1] - mLocationInScreen[1] + mTargetHeight / 2;

    // getX is relative to the view receiving the event, which is this layout, so the touch point
    // shares the coordinate space of mCenterX.
    mTouchX = event.getX();
    mTouchY = event.getY();

    if (mIsCircleFlag) {
      if (mCircleRadius == -1) {
        // With no explicit radius, the circle is inscribed in the target: 200x120 gives min(100,
        // 60) = 60.
        mMaxRevealRadius = Math.min(mTargetWidth / 2, mTargetHeight / 2);
      } else {
        mMaxRevealRadius = mCircleRadius;
      }
    } else {
      // Half the diagonal plus one, so a circle at the centre covers every corner. For 200x120:
      // 40000 + 14400 = 54400, sqrt 233.2 truncates to 233, 233 / 2 is 116, plus 1 gives 117.
      double m = Math.pow(mMinBetweenWidthAndHeight, 2) + Math.pow(mMaxBetweenWidthAndHeight, 2);
      mMaxRevealRadius = (int) Math.sqrt((int) m) / 2 + 1;
    }
    // Ceiling division, so the max is reached within DRAW_RIPPLE_COUNT frames. For 159: (159+7)/8
    // is 20, and 8 steps reach 160, clamped to 159.
    mRevealRadiusGap = (mMaxRevealRadius + DRAW_RIPPLE_COUNT - 1) / DRAW_RIPPLE_COUNT;
    mRevealRadius = 0;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);

    // Nothing is drawn when no press is active, the target has no width, or reset cleared the
    // target.
    if (mShouldDoAnimation == false || mTargetWidth <= 0 || mTouchTarget == null) {
      canvas.save();
      canvas.restore();
      return;
    }

    mRevealRadius += mRevealRadiusGap;
    mRevealRadius = (mRevealRadius >= mMaxRevealRadius) ? mMaxRevealRadius : mRevealRadius;

    // Target bounds are recomputed every frame, so the clip and the invalidated area follow the
    // target if it has moved.
    getLocationOnScreen(mLocationInScreen);
    int[] location = new int[2];
    mTouchTarget.getLocationOnScreen(location);
    int left = location[0] - mLocationInScreen[0];
    int top = location[1] - mLocationInScreen[1];
    int right = left + mTouchTarget.getMeasuredWidth();
    int bottom = top + mTouchTarget.getMeasuredHeight();

    float offsetX;
    float offsetY;
    canvas.save();
    // Rectangle mode clips to the target bounds; circle mode draws unclipped.
    if (mIsCircleFlag == false) {
      canvas.clipRect(left, top, right, bottom);
    }

    mPaint.setColor(mRippleColor);
    // A full-size disc at the target centre is painted every frame as a tint, with the growing
    // disc on top in the same colour.
    canvas.drawCircle(mCenterX, mCenterY, mMaxRevealRadius, mPaint);

    // The growing circle slides from the touch point toward the centre in proportion to its
    // radius. With touch 40, centre 100 and radius 60 of 120, the offset is 30, so it is drawn at
    // 70.
    offsetX = getOffset(mTouchX, mCenterX, mRevealRadius, mMaxRevealRadius);
    offsetY = getOffset(mTouchY, mCenterY, mRevealRadius, mMaxRevealRadius);

    mPaint.setColor(mRippleColor);
    canvas.drawCircle(mTouchX + offsetX, mTouchY + offsetY, mRevealRadius, mPaint);

    canvas.restore();
    // While growing, keep redrawing. At full size while pressed, no redraw is scheduled, so the
    // ripple holds. After release, the next frame clears the flag and invalidates the target area
    // once more; that redraw returns early and leaves the ripple undrawn.
    if (mRevealRadius < mMaxRevealRadius) {
      postInvalidateDelayed(mUpdateInterval);
    } else if (mIsPressed == false) {
      mShouldDoAnimation = false;
      postInvalidateDelayed(mUpdateInterval, left, top, right, bottom);
    }
  }

  /**
   * Linear interpolation: the fraction step/total of the distance from start to end.
   */
  private float getOffset(float start, float end, int step, int total) {
    return step * (end - start) * 1.0f / total;
  }

  /**
   * Alpha rises from DEF_ALPHA_MIN_VAL to DEF_ALPHA_MAX_VAL with step/total, keeping the RGB bits;
   * for step 60 of 120 alpha is 15.
   */
  private int getTouchDownRippleColor(int color, int step, int total) {
    int alpha = (DEF_ALPHA_MIN_VAL + step * (DEF_ALPHA_MAX_VAL - DEF_ALPHA_MIN_VAL) / total);
    return (0x00ffffff & color) + (alpha << 24);
  }

  @SuppressWarnings("unused")
  private int getTouchUpRippleColor(int color) {
    int alpha = (color >> 24) & 0xff;
    alpha -= 3;
    return alpha <= 0 ? -1 : (color & 0x00ffffff) + alpha << 24;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Filter mode takes over touch handling completely, and children get no events from this
    // method.
    if (mIsFilterTouchEvent) {
      return disposeFilterTouchEvent(event);
    }

    // Raw coordinates are used because getTouchTarget compares them against screen positions.
    int x = (int) event.getRawX();
    int y = (int) event.getRawY();
    int action = event.getAction();
    
    if (action == MotionEvent.ACTION_DOWN) {
      // Every DOWN first clears any previous ripple, even when no new target is found.
      mShouldDoAnimation = false;
      postInvalidateDelayed(0);
      View target = getTouchTarget(this, x, y);
      if (target != null && target.isClickable() && target.isEnabled()) {
        mTouchTarget = target;
        mIsPressed = true;
        if (mIsCanLongPress) {
          mLastDownTime = System.currentTimeMillis();
        }
        initParametersForChild(event, target);
        postInvalidateDelayed(mUpdateInterval);
      }
    } else if (action == MotionEvent.ACTION_UP) {
      mIsPressed = false;
      postInvalidateDelayed(mUpdateInterval);
    } else if (action == MotionEvent.ACTION_CANCEL) {
      mIsPressed = false;
      postInvalidateDelayed(mUpdateInterval);
    }

    // In this mode the ripple only observes; children receive every event as usual.
    return super.dispatchTouchEvent(event);
  }

  /**
   * Always returns true, so the children never see the gesture directly. The click reaches the
   * target only through DispatchUpTouchEventRunnable after release.
   */
  private boolean disposeFilterTouchEvent(MotionEvent event) {
    int x = (int) event.getRawX();
    int y = (int) event.getRawY();
    int action = event.getAction();
    if (action == MotionEvent.ACTION_DOWN) {
      View target = getTouchTarget(this, x, y);
      if (target != null && target.isClickable() && target.isEnabled()) {
        mTouchTarget = target;
        mIsPressed = true;
        if (mIsCanLongPress) {
          mLastDownTime = System.currentTimeMillis();
        }
        initParametersForChild(event, target);
        postInvalidateDelayed(mUpdateInterval);
      }
    } else if (action == MotionEvent.ACTION_MOVE) {
      if (mIsCanLongPress) {
        mLastDownTime = System.currentTimeMillis();
      }
    } else if (action == MotionEvent.ACTION_UP) {
      mIsPressed = false;
      if (mIsCanLongPress) {
        long currTime = System.currentTimeMillis();
        // Example: with the last DOWN or MOVE at t and release at t + 1200, an interval of 1000
        // marks a long press.
        if ((currTime - mLastDownTime) > mLongPressInterval) {
          mIsLongPressFlag = true;
        }
      }
      postInvalidateDelayed(mUpdateInterval);
      // The click is delivered later so the ripple can be seen first. The event is copied, since
      // the system recycles it once dispatched.
      mDispatchUpTouchEventRunnable.event = MotionEvent.obtain(event);
      if (mIsLongPressFlag) {
        // A long press is delivered at once; a plain click waits mPostDelayTime so the ripple is
        // visible first.
        postDelayed(mDispatchUpTouchEventRunnable, 0);
      } else {
        postDelayed(mDispatchUpTouchEventRunnable, mPostDelayTime);
      }
    } else if (action == MotionEvent.ACTION_CANCEL) {
      mIsPressed = false;
      postInvalidateDelayed(mUpdateInterval);
    }

    return true;
  }

  private class DispatchUpTouchEventRunnable implements Runnable {

    public MotionEvent event;

    @Override
    public void run() {
      // Runs only if a target is still set and enabled when the delayed dispatch fires.
      if (mTouchTarget != null && mTouchTarget.isEnabled()) {
        // The click is performed only if the release point is still inside the target, so dragging
        // off the target cancels it.
        if (isTouchPointInView(mTouchTarget, (int) event.getRawX(), (int) event.getRawY())) {
          if (mIsLongPressFlag) {
            mTouchTarget.performLongClick();
          } else {
            mTouchTarget.performClick();
          }
        }

        mIsLongPressFlag = false;
      }
    }

  }

  /**
   * Returns the first entry of getTouchables() whose bounds contain the screen point and that is
   * clickable, or null if none does.
   */
  private View getTouchTarget(View view, int x, int y) {
    View target = null;
    ArrayList<View> TouchableViews = view.getTouchables();
    for (View child : TouchableViews) {
      if (isTouchPointInView(child, x, y)) {
        target = child;
        break;
      }
    }
    return target;
  }

  private boolean isTouchPointInView(View view, int x, int y) {
    int[] location = new int[2];
    view.getLocationOnScreen(location);

    int left = location[0];
    int top = location[1];
    int right = left + view.getMeasuredWidth();
    int bottom = top + view.getMeasuredHeight();

    // Both edges are inclusive, so a point exactly on the right or bottom edge counts as inside.
    if (view.isClickable() && y >= top && y <= bottom && x >= left && x <= right) {
      return true;
    }
    return false;
  }

  @Override
  public boolean performClick() {
    // The layout's own click is deferred by 20 ms; run() then performs the real LinearLayout
    // click.
    postDelayed(this, 20);
    return true;
  }

  @Override
  public void run() {
    super.performClick();
  }

}
