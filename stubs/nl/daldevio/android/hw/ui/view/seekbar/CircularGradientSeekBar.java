// Stand-in for the maker's UI widget library (nl.daldevio.android.hw.ui): the ring seek bar, here a plain SeekBar.
package nl.daldevio.android.hw.ui.view.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The seek bar of a SwitchableCircularSeekbar. Drawn as a plain (straight) SeekBar; the user drags
 * its thumb. Progress changes, with fromUser telling user drags from code, and the start and end of
 * a drag are reported to the {@link OnCircularSeekBarChangeListener}.
 */
public class CircularGradientSeekBar extends SeekBar {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularGradientSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularGradientSeekBar seekBar);

        void onStopTrackingTouch(CircularGradientSeekBar seekBar);
    }

    public CircularGradientSeekBar(Context context) {
        this(context, null);
    }

    public CircularGradientSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCircularSeekBarChangeListener(final OnCircularSeekBarChangeListener listener) {
        if (listener == null) {
            setOnSeekBarChangeListener(null);
            return;
        }
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(CircularGradientSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(CircularGradientSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(CircularGradientSeekBar.this);
            }
        });
    }
}
