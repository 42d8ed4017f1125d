/*
 * A SeekBar that turns down any gesture whose first touch falls within mSize pixels of its top or
 * bottom edge, so only a press in the middle band starts a drag; once a gesture starts there, its
 * later events reach SeekBar even inside the bands.
 */
package gaei.video.NarrowSeekbar;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class NarrowSeekbar extends SeekBar {
	private String TAG = "NarrowSeekbar";
	/** Height of the band at the top and bottom edge where a touch-down is ignored */
	private int mSize;


	public void setNarrowSize(float size) {
		mSize = (int) size;
	}

	public NarrowSeekbar(Context context) {
		super(context);
	}

	public NarrowSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NarrowSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Rect seekRect = new Rect();
		getHitRect(seekRect);
		// With mSize 10 and a hit rect 60 high, a down at y 5 or y 52 is refused, while a down at
		// y 30 is handled.
		if (event.getY() <= mSize || event.getY() >= seekRect.height() - mSize) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Log.i(TAG, "event.ACTION_DOWN");
				return false;
			} else {
				Log.i(TAG, "else");
				return super.onTouchEvent(event);
			}
		} else {
			Log.e(TAG, "super.onTouchEvent(event)");
			return super.onTouchEvent(event);
		}
	}
}
