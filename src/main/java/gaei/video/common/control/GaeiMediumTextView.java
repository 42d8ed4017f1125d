/*
 * A TextView that adds nothing of its own. Each of its three constructors passes its arguments
 * unchanged to the matching TextView constructor.
 */
package gaei.video.common.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GaeiMediumTextView extends TextView {

    public GaeiMediumTextView(Context context) {
        super(context);
    }

    public GaeiMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GaeiMediumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
