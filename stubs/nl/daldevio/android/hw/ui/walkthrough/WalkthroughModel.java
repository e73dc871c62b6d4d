// Stand-in for the maker's UI widget library (nl.daldevio.android.hw.ui): a walkthrough (id, title, pages, button text).
package nl.daldevio.android.hw.ui.walkthrough;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A walkthrough: its id (the key of its "seen" flag), a title given as a string or, when that is
 * null, as a string resource id, its pages, and the text of the button that closes it.
 */
public class WalkthroughModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String title;
    private final int titleResource;
    private final ArrayList<WalkthroughPageModel> pages = new ArrayList<>();
    private final String buttonText;

    public WalkthroughModel(String id, String title, int titleResource, List<WalkthroughPageModel> pages,
                            String buttonText) {
        this.id = id;
        this.title = title;
        this.titleResource = titleResource;
        if (pages != null) {
            this.pages.addAll(pages);
        }
        this.buttonText = buttonText;
    }

    public void addPage(WalkthroughPageModel page) {
        pages.add(page);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleResource() {
        return titleResource;
    }

    public List<WalkthroughPageModel> getPages() {
        return pages;
    }

    public String getButtonText() {
        return buttonText;
    }
}
