/*
 * Draws a ripple over the list row under a press, on top of a normal ListView. dispatchTouchEvent
 * maps the down point to an adapter position and takes the matching visible child as the target.
 * initParametersForChild sets the centre, maximum radius and step. dispatchDraw then grows a
 * single circle from the touch point toward the row centre, raising its alpha as it grows.
 * Release, cancel, or a scroll after a move clears mIsPressed, so the frame at full size ends the
 * animation. Every event still reaches ListView.
 */
package gaei.video.ripple;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import gaei.video.R;

/**
 * ListView that draws a ripple over the row under a press, in at most DRAW_RIPPLE_COUNT frames of
 * mUpdateInterval ms.
 */
public class RippleListView extends ListView {

	private static final String TAG = "RippleListView";

	/**
	 * Five growth frames, so the ripple reaches full size after about 5 x 60 ms with the default
	 * interval.
	 */
	private static final int DRAW_RIPPLE_COUNT = 5;

	private static final int DEF_ALPHA_MIN_VAL = 0;
	private static final int DEF_ALPHA_MAX_VAL = 30;
	private static final int DEF_COLOR = 0x1effffff;

	private static final int DEF_DRAW_INTERVAL = 60;

	private View mTouchTarget;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int mTargetWidth;
	private int mTargetHeight;
	private int mMinBetweenWidthAndHeight;
	private int mMaxBetweenWidthAndHeight;
	private int mRevealRadiusGap;
	private int mMaxRevealRadius;
	private int mRevealRadius = 0;

	private int[] mLocationInScreen = new int[2];
	private float mCenterX;
	private float mCenterY;
	private float mTouchX;
	private float mTouchY;

	private boolean mShouldDoAnimation = false;
	private boolean mIsPressed = false;
	/**
	 * Set by MOVE and cleared by DOWN; it lets onScrollChanged end the ripple once the finger has
	 * dragged the list.
	 */
	private boolean mIsMoved = false;

	private int mRippleColor = DEF_COLOR;
	private boolean mIsCircleFlag = false;
	private boolean mIsFilterTouchEvent = false;
	private int mCircleRadius = -1;
	private int mUpdateInterval = DEF_DRAW_INTERVAL;

	/**
	 * Adapter position of the last DOWN, or INVALID_POSITION when no row was hit.
	 */
	private int slidePosition;
	private int mTouchViewWidth;

	public RippleListView(Context context) {
		super(context);
		init();
	}

	public RippleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public RippleListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init() {
		setWillNotDraw(false);
		mPaint.setColor(mRippleColor);
	}

	/**
	 * Reads only the colour, circle, radius, draw interval and filter attributes of
	 * R.styleable.ripple.
	 */
	private void init(Context context, AttributeSet attrs) {
		setWillNotDraw(false);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ripple);
		mRippleColor = arr.getColor(R.styleable.ripple_ripplecolor, DEF_COLOR);
		mIsCircleFlag = arr.getBoolean(R.styleable.ripple_iscircle, false);
		if (mIsCircleFlag) {
			mCircleRadius = arr.getInteger(R.styleable.ripple_circleradius, -1);
		}
		mUpdateInterval = arr.getInteger(R.styleable.ripple_drawinterval, DEF_DRAW_INTERVAL);
		mIsFilterTouchEvent = arr.getBoolean(R.styleable.ripple_isfiltertouchevent, false);
		arr.recycle();

		mPaint.setColor(mRippleColor);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		getLocationOnScreen(mLocationInScreen);
	}

	private void initParametersForChild(MotionEvent event, View view) {
		getLocationOnScreen(mLocationInScreen);
		mTargetWidth = view.getMeasuredWidth();
		mTargetHeight = view.getMeasuredHeight();
		mMinBetweenWidthAndHeight = Math.min(mTargetWidth, mTargetHeight);
		mMaxBetweenWidthAndHeight = Math.max(mTargetWidth, mTargetHeight);
		mShouldDoAnimation = true;

		int[] location = new int[2];
		view.getLocationOnScreen(location);
		mCenterX = location[0] - mLocationInScreen[0] + mTargetWidth / 2;
		mCenterY = location[1] - mLocationInScreen[1] + mTargetHeight / 2;

		// getX is relative to the list, the same space as mCenterX.
		mTouchX = event.getX();
		mTouchY = event.getY();

		if (mIsCircleFlag) {
			if (mCircleRadius == -1) {
				mMaxRevealRadius = Math.min(mTargetWidth / 2, mTargetHeight / 2);
			} else {
				mMaxRevealRadius = mCircleRadius;
			}
		} else {
			double m = Math.pow(mMinBetweenWidthAndHeight, 2)
					+ Math.pow(mMaxBetweenWidthAndHeight, 2);
			mMaxRevealRadius = (int) Math.sqrt((int) m) / 2 + 1;
		}
		// Ceiling division over five frames: a maximum of 101 gives (101 + 4) / 5 = 21, so the
		// radius goes 21, 42, 63, 84, then is clamped to 101.
		mRevealRadiusGap = (mMaxRevealRadius + DRAW_RIPPLE_COUNT - 1) / DRAW_RIPPLE_COUNT;
		mRevealRadius = 0;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Nothing is drawn without an active press, with a zero-width target, or before any row
		// was pressed.
		if (mShouldDoAnimation == false || mTargetWidth <= 0 || mTouchTarget == null) {
			return;
		}

		mRevealRadius += mRevealRadiusGap;
		mRevealRadius = (mRevealRadius >= mMaxRevealRadius) ? mMaxRevealRadius : mRevealRadius;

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
		if (mIsCircleFlag == false) {
			canvas.clipRect(left, top, right, bottom);
		}

		// 执行动画
		offsetX = getOffset(mTouchX, mCenterX, mRevealRadius, mMaxRevealRadius);
		offsetY = getOffset(mTouchY, mCenterY, mRevealRadius, mMaxRevealRadius);

		// mRippleColor itself is rewritten each frame. Only the alpha changes: radius 50 of 101
		// gives 50 * 30 / 101 = 14, and the full-size frame gives 30.
		mRippleColor = getTouchDownRippleColor(mRippleColor, mRevealRadius, mMaxRevealRadius);
		mPaint.setColor(mRippleColor);
		// Only the growing circle is drawn; there is no full-size background disc.
		canvas.drawCircle(mTouchX + offsetX, mTouchY + offsetY, mRevealRadius, mPaint);

		canvas.restore();
		Log.d(TAG, "r=" + mRevealRadius + " m=" + mMaxRevealRadius);
		if (mRevealRadius < mMaxRevealRadius) {
			// Redraws are limited to the target row's rectangle.
			postInvalidateDelayed(mUpdateInterval, left, top, right, bottom);
		} else if (mIsPressed == false) {
			mShouldDoAnimation = false;
			postInvalidateDelayed(mUpdateInterval, left, top, right, bottom);
		}
	}

	/**
	 * Fraction step/total of the distance from start to end, used to move the circle toward the
	 * row centre.
	 */
	private float getOffset(float start, float end, int step, int total) {
		return step * (end - start) * 1.0f / total;
	}

	/**
	 * Alpha scales linearly from DEF_ALPHA_MIN_VAL to DEF_ALPHA_MAX_VAL with step/total; the low
	 * 24 colour bits are kept.
	 */
	private int getTouchDownRippleColor(int color, int step, int total) {
		int alpha = (DEF_ALPHA_MIN_VAL + step * (DEF_ALPHA_MAX_VAL - DEF_ALPHA_MIN_VAL) / total);
		return (0x00ffffff & color) + (alpha << 24);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 依据不同的手动事件细分处理
		int action = ev.getAction();
		switch (action) {
		// 是否点击到空白区域(除去listiview的Item间隔）
		case MotionEvent.ACTION_DOWN:
			mTouchX = ev.getX();
			mTouchY = ev.getY();
			// 计算是第几个
			slidePosition = pointToPosition((int) mTouchX, (int) mTouchY);
			// 未点中任何条目时
			if (slidePosition == AdapterView.INVALID_POSITION) {
				return super.dispatchTouchEvent(ev);
			}
			// getChildAt takes an index among visible children, hence the position minus the first
			// visible position.
			mTouchTarget = getChildAt(slidePosition - getFirstVisiblePosition());
			mIsPressed = true;
			mTouchViewWidth = mTouchTarget.getMeasuredWidth();

			initParametersForChild(ev, mTouchTarget);
			// The first frame is drawn immediately rather than after mUpdateInterval.
			postInvalidateDelayed(0);
			mIsMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			mIsMoved = true;
			break;
		case MotionEvent.ACTION_UP:
			mIsPressed = false;
			postInvalidateDelayed(0);
			break;
		case MotionEvent.ACTION_CANCEL:
			// 手指点击动作被取消时的执行流程
			mIsPressed = false;
			postInvalidateDelayed(0);
			break;
		}
		// The ripple only observes; ListView still handles clicks and scrolling.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// A scroll only ends the ripple after a MOVE, so layout-driven scroll changes without a
		// drag leave it in place.
		if (mIsMoved) {
			mIsPressed = false;
			postInvalidateDelayed(0);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

}
