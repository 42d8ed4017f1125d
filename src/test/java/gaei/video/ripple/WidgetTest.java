/*
 * Robolectric tests, drawn with native graphics, for the custom widgets: RippleListView,
 * RippleLayout and NarrowSeekbar. The ripple tests render the view into a bitmap over several
 * looper frames and read one pixel's colour, so a pressed ripple shows as red over a black
 * background and a released one as none. The seek bar test calls onTouchEvent directly on a bar
 * laid out by hand, checking which touch-downs it accepts.
 */
package gaei.video.ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import gaei.video.NarrowSeekbar.NarrowSeekbar;
import gaei.video.R;
import gaei.video.VideoTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(VideoTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /**
     * Draws eight frames, idling the main looper before each so the ripple's animation advances,
     * then returns the red channel of one pixel from the last frame.
     */
    private static int redAt(RippleListView list, Bitmap bitmap, int x, int y) {
        for (int frame = 0; frame < 8; frame++) {
            ShadowLooper.idleMainLooper();
            list.draw(new Canvas(bitmap));
        }
        return Color.red(bitmap.getPixel(x, y));
    }

    @Test
    public void aPressedRowRipplesUntilReleased() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RippleListView list = new RippleListView(activity);
        list.setBackgroundColor(Color.BLACK);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"one", "two"}));
        activity.setContentView(list);
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        // A point near the right edge of the first row, half its height down, which starts out
        // black.
        int x = list.getWidth() - 5, y = list.getChildAt(0).getHeight() / 2;
        assertEquals(0, redAt(list, bitmap, x, y));

        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        assertTrue(redAt(list, bitmap, x, y) > 10);

        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        assertEquals(0, redAt(list, bitmap, x, y));
    }

    @Test
    public void aRippleLayoutShowsItsColourAndClicksWhereTheFingerLifted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Builds the layout from attributes: a red ripple colour and isfiltertouchevent on.
        RippleLayout layout = new RippleLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ripplecolor, "#ffff0000")
                .addAttribute(R.attr.isfiltertouchevent, "true").build());
        View square = new View(activity);
        square.setBackgroundColor(Color.BLACK);
        List<View> clicked = new ArrayList<>();
        square.setOnClickListener(clicked::add);
        layout.addView(square, 200, 200);
        activity.setContentView(layout);
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        square.getLocationOnScreen(at);
        // The square sits at the layout's top-left, so this screen point is its centre and matches
        // bitmap pixel (100, 100).
        float x = at[0] + 100, y = at[1] + 100;

        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 8; frame++) {
            ShadowLooper.idleMainLooper();
            layout.draw(new Canvas(bitmap));
        }
        int pixel = bitmap.getPixel(100, 100);
        // Strong red with zero green shows the ripple is drawn in the configured colour over the
        // black square.
        assertTrue(Color.red(pixel) > 100 && Color.green(pixel) == 0);

        MotionEvent up = touch(MotionEvent.ACTION_UP, x, y);
        layout.dispatchTouchEvent(up);
        up.recycle(); // as the system does after dispatch; the next event may reuse it
        // This event is never dispatched; if it reuses the recycled object, that object now holds
        // 5000, 5000, outside the square, so exactly one click after 300 ms shows the click came
        // from where the finger lifted.
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5000, 5000, 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1, clicked.size());
    }

    @Test
    public void seekBarIgnoresATouchDownInItsEdgeBand() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NarrowSeekbar bar = new NarrowSeekbar(activity);
        bar.setNarrowSize(8.9f);
        // The bar is 48 tall, so touch-downs 8 from the top (y 8) and 8 from the bottom (y 40) are
        // refused and the middle (24) is taken; once a down is accepted, a move near the edge at y
        // 4 is still handled.
        bar.layout(0, 0, 400, 48);

        assertFalse(bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 8)));
        assertFalse(bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 40)));
        assertTrue(bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 24)));
        assertTrue(bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 4)));
    }
}
