// Stand-in for the maker's UI widget library (nl.daldevio.android.hw.ui): one item of a HorizontalWheel.
package nl.daldevio.android.hw.ui.component;

import android.graphics.drawable.Drawable;

/**
 * One stop of a {@link HorizontalWheel}: a title, an icon below it and a subtitle below that.
 */
public class HorizontalWheelItem {
    private final String title;
    private final Drawable icon;
    private final String subtitle;

    public HorizontalWheelItem(String title, Drawable icon, String subtitle) {
        this.title = title;
        this.icon = icon;
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
