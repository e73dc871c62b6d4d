package nl.daldevio.android.kitchen.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages move vertically: page n + 1 lies below page n.
 *
 * Its pages are its own XML children; the callers' adapters return those children from
 * instantiateItem (view.findViewById) instead of creating views. So that no page is ever handed back
 * to the adapter's destroyItem, every child stays within the offscreen page limit.
 *
 * setEnabled(false) turns swiping off; the page then changes through setCurrentItem only, and
 * touches go to the pages' own views (number pickers and the like).
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new VerticalPageTransformer(), View.LAYER_TYPE_NONE);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Keep all XML pages alive: a limit of childCount - 1 reaches from the first to the last.
        if (getChildCount() > 1) {
            setOffscreenPageLimit(getChildCount() - 1);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Give the children the event as it was.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        return super.onTouchEvent(swapXY(ev));
    }

    /**
     * Maps a vertical drag onto the horizontal one that ViewPager handles, and back again when
     * called twice.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            float newX = (ev.getY() / height) * width;
            float newY = (ev.getX() / width) * height;
            ev.setLocation(newX, newY);
        }
        return ev;
    }

    /**
     * Cancels ViewPager's horizontal offset of each page and moves it vertically instead.
     */
    private static final class VerticalPageTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // Pages further than one page away are hidden.
            page.setAlpha(Math.abs(position) > 1f ? 0f : 1f);
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(position * page.getHeight());
        }
    }
}
