// Stand-in for the maker's UI widget library (nl.daldevio.android.hw.ui): value <-> position mapping of a SwitchableCircularSeekbar.
package nl.daldevio.android.hw.ui.view.switchablecircularseekbar;

import android.text.SpannableString;

/**
 * Maps the value a SwitchableCircularSeekbar stands for (e.g. a temperature) to a seek bar position
 * 0..max and back, and gives the text shown in the middle of the seek bar for a position.
 */
public interface SeekBarValueFormatter {
    int convertValueToProgress(Number value, int max);

    Number convertProgressToValue(int progress, int max);

    SpannableString convertProgressToDisplayString(SwitchableCircularSeekbar seekBar, int progress, int max);

    int convertDisplayStringToProgress(SwitchableCircularSeekbar seekBar, SpannableString value, int max);
}
