// Stand-in for the maker's UI widget library (nl.daldevio.android.hw.ui): one entry of a ButtonBar.
package nl.daldevio.android.hw.ui.view.buttonbar.button;

import android.graphics.drawable.Drawable;

/**
 * One button of a {@link nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar}: an id, a drawable,
 * a title (the state, e.g. "Off" or "Start") and a label (what the button is about, e.g. "Keep
 * warm"). Drawable, title and label can each be given as an object or as a resource id; a resource
 * id of 0 means "none". The last setter called wins, so setTitle(String) overrides a title
 * resource and setTitleResource(int) overrides a title string.
 */
public class ButtonEntry {
    private Integer id;
    private Drawable drawable;
    private int drawableResource;
    private int titleResource;
    private String title;
    private int labelResource;
    private String label;
    private boolean enabled;

    public ButtonEntry(Integer id, Drawable drawable, int drawableResource, int titleResource, String title,
                       int labelResource, String label, boolean enabled) {
        this.id = id;
        this.drawable = drawable;
        this.drawableResource = drawableResource;
        this.titleResource = titleResource;
        this.title = title;
        this.labelResource = labelResource;
        this.label = label;
        this.enabled = enabled;
    }

    public Integer getId() {
        return id;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public int getDrawableResource() {
        return drawableResource;
    }

    public void setDrawableResource(int drawableResource) {
        this.drawableResource = drawableResource;
        this.drawable = null;
    }

    public int getTitleResource() {
        return titleResource;
    }

    public void setTitleResource(int titleResource) {
        this.titleResource = titleResource;
        this.title = null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        this.titleResource = 0;
    }

    public int getLabelResource() {
        return labelResource;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
