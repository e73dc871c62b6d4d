// Stand-in for the maker's UI widget library (nl.daldevio.android.hw.ui): a seek bar with an on/off toggle, value text and subtitle.
package nl.daldevio.android.hw.ui.view.switchablecircularseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import nl.daldevio.android.hw.ui.view.seekbar.CircularGradientSeekBar;
import nl.daldevio.android.hw.ui.view.toggle.OnToggleListener;

/**
 * An on/off toggle above a value text, a seek bar ({@link CircularGradientSeekBar}, positions
 * 0..{@link #getNMax()}) and a subtitle. The {@link SeekBarValueFormatter} maps values to positions
 * and back and gives the value text for a position.
 * <p>
 * Only the user's actions are reported: dragging the seek bar goes to the seek bar listener (with
 * fromUser true) and updates the value; tapping the toggle goes to the toggle listener. setValue,
 * setProgress and setChecked change the display only and call no listener.
 * <p>
 * setEnabled(enabled, animate) enables or disables the whole widget, seek bar and toggle. After it,
 * setPointerEnabled decides whether the seek bar can be dragged and setToggleEnabled whether the
 * toggle can be switched.
 */
public class SwitchableCircularSeekbar extends LinearLayout {
    private static final int DEFAULT_MAX = 240;

    private final ToggleButton toggle;
    private final TextView valueText;
    private final CircularGradientSeekBar seekBar;
    private final TextView subtitleText;

    private CircularGradientSeekBar.OnCircularSeekBarChangeListener seekBarListener;
    private SeekBarValueFormatter valueFormatter;
    private OnToggleListener toggleListener;

    private final int nMax = DEFAULT_MAX;
    private int progress;
    private Number value;
    private boolean fullFill;
    private boolean enabledState = true;
    private boolean pointerEnabled = true;
    private boolean toggleEnabled = true;

    public SwitchableCircularSeekbar(Context context) {
        this(context, null);
    }

    public SwitchableCircularSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchableCircularSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        toggle = new ToggleButton(context);
        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleClicked();
            }
        });
        addView(toggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        addView(valueText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        seekBar = new CircularGradientSeekBar(context);
        seekBar.setMax(nMax);
        seekBar.setOnCircularSeekBarChangeListener(new CircularGradientSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularGradientSeekBar bar, int newProgress, boolean fromUser) {
                // Changes made by code (setValue, setProgress, fullyFill) are not reported.
                if (fromUser) {
                    progress = clamp(newProgress);
                    fullFill = false;
                    value = progressToValue(progress);
                    refreshText();
                    if (seekBarListener != null) {
                        seekBarListener.onProgressChanged(bar, progress, true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(CircularGradientSeekBar bar) {
                if (seekBarListener != null) {
                    seekBarListener.onStartTrackingTouch(bar);
                }
            }

            @Override
            public void onStopTrackingTouch(CircularGradientSeekBar bar) {
                if (seekBarListener != null) {
                    seekBarListener.onStopTrackingTouch(bar);
                }
            }
        });
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        subtitleText = new TextView(context);
        subtitleText.setGravity(Gravity.CENTER);
        addView(subtitleText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        apply();
    }

    public void setSeekBarListener(CircularGradientSeekBar.OnCircularSeekBarChangeListener listener) {
        this.seekBarListener = listener;
    }

    public void setSeekBarValueFormatter(SeekBarValueFormatter formatter) {
        this.valueFormatter = formatter;
        refreshText();
    }

    public void setToggleListener(OnToggleListener listener) {
        this.toggleListener = listener;
    }

    /**
     * @return the value last set by code or by the user's drag, or null when none was set yet.
     */
    public Number getValue() {
        return value;
    }

    /**
     * @return the highest seek bar position.
     */
    public int getNMax() {
        return nMax;
    }

    /**
     * Moves the seek bar to this position (clamped to 0..getNMax()); the value follows from the
     * formatter. No listener is called.
     */
    public void setProgress(int progress) {
        this.progress = clamp(progress);
        this.value = progressToValue(this.progress);
        apply();
    }

    /**
     * Shows this value; the position follows from the formatter. No listener is called.
     */
    public void setValue(Number value, boolean animate) {
        this.value = value;
        if (value != null) {
            int newProgress = valueFormatter != null
                    ? valueFormatter.convertValueToProgress(value, nMax)
                    : Math.round(value.floatValue());
            this.progress = clamp(newProgress);
        }
        apply();
    }

    /**
     * Sets the toggle's position. No listener is called.
     */
    public void setChecked(boolean checked, boolean animate) {
        toggle.setChecked(checked);
        refreshText();
    }

    public void setEnabled(boolean enabled, boolean animate) {
        super.setEnabled(enabled);
        this.enabledState = enabled;
        this.toggleEnabled = enabled;
        apply();
    }

    /**
     * Shows the seek bar completely filled, whatever the position. The value is kept.
     */
    public void fullyFill(boolean animate) {
        this.fullFill = true;
        apply();
    }

    public void disableFullFill() {
        this.fullFill = false;
        apply();
    }

    /**
     * Whether the user can drag the seek bar (only while the widget is enabled).
     */
    public void setPointerEnabled(boolean enabled, boolean animate) {
        this.pointerEnabled = enabled;
        apply();
    }

    /**
     * Whether the user can switch the toggle.
     */
    public void setToggleEnabled(boolean enabled, boolean animate) {
        this.toggleEnabled = enabled;
        apply();
    }

    public void setSubtitle(String subtitle) {
        subtitleText.setText(subtitle != null ? subtitle : "");
        refreshText();
    }

    private void onToggleClicked() {
        // A disabled toggle stays where it was, also when performClick is called on it directly.
        if (!toggleEnabled) {
            toggle.setChecked(!toggle.isChecked());
            return;
        }
        if (toggleListener != null) {
            toggleListener.onToggle(toggle.isChecked());
        }
    }

    private void apply() {
        seekBar.setEnabled(enabledState && pointerEnabled);
        toggle.setEnabled(toggleEnabled);
        // Moving the bar from code reports fromUser false, which is not passed on.
        seekBar.setProgress(fullFill ? nMax : progress);
        refreshText();
    }

    private void refreshText() {
        CharSequence text;
        if (valueFormatter != null) {
            text = valueFormatter.convertProgressToDisplayString(this, progress, nMax);
        } else {
            text = value != null ? value.toString() : "";
        }
        valueText.setText(text != null ? text : "");
    }

    private Number progressToValue(int progress) {
        if (valueFormatter != null) {
            return valueFormatter.convertProgressToValue(progress, nMax);
        }
        return progress;
    }

    private int clamp(int progress) {
        return Math.max(0, Math.min(nMax, progress));
    }
}
