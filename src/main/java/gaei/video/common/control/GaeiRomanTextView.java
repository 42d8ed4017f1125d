/*
 * A TextView that adds no behaviour. Each constructor hands its arguments unchanged to the
 * TextView constructor of the same form.
 */
package gaei.video.common.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GaeiRomanTextView extends TextView {

    public GaeiRomanTextView(Context context) {
        super(context);
    }

    public GaeiRomanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GaeiRomanTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
