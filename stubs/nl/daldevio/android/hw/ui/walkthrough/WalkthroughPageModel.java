// Stand-in for the maker's UI widget library (nl.daldevio.android.hw.ui): one page of a walkthrough.
package nl.daldevio.android.hw.ui.walkthrough;

import java.io.Serializable;

/**
 * One walkthrough page: a title, an image and a description. Title and description are given as a
 * string or, when the string is null, as a string resource id; 0 means none.
 */
public class WalkthroughPageModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String title;
    private final int titleResource;
    private final int imageResource;
    private final String description;
    private final int descriptionResource;

    public WalkthroughPageModel(String title, int titleResource, int imageResource, String description,
                                int descriptionResource) {
        this.title = title;
        this.titleResource = titleResource;
        this.imageResource = imageResource;
        this.description = description;
        this.descriptionResource = descriptionResource;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleResource() {
        return titleResource;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getDescription() {
        return description;
    }

    public int getDescriptionResource() {
        return descriptionResource;
    }
}
