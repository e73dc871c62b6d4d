/*
 * A RelativeLayout that measures its height from its width spec, so it lays out square. The
 * constructors only pass through to the superclass.
 */
package nl.daldevio.android.kitchen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Example: with a width spec of EXACTLY 300px, both sides measure 300px, and the height from
     * the layout params is ignored.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // hoogte gelijk aan breedte, zodat de layout vierkant is
        super.onMeasure(widthMeasureSpec,widthMeasureSpec);
    }
}
