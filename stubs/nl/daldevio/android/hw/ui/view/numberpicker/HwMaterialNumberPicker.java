// Stand-in for the maker's UI widget library (nl.daldevio.android.hw.ui): the styled number picker, here the platform NumberPicker.
package nl.daldevio.android.hw.ui.view.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * A NumberPicker used in the app's layouts. It behaves as the platform NumberPicker.
 */
public class HwMaterialNumberPicker extends NumberPicker {

    public HwMaterialNumberPicker(Context context) {
        super(context);
    }

    public HwMaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwMaterialNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
