/*
 * A GridLayoutManager that reports it can scroll in neither direction, so RecyclerView does not
 * scroll its items by touch or fling. The constructors only pass their arguments to the
 * superclass.
 */
package nl.daldevio.android.kitchen.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class NoScrollGridLayoutManager extends GridLayoutManager {

    /**
     * RecyclerView calls this signature when the layout manager is named in XML.
     */
    public NoScrollGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NoScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public NoScrollGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public boolean canScrollHorizontally() {
        return false; // horizontaal scrollen is uit
    }

    @Override
    public boolean canScrollVertically() {
        return false; // verticaal scrollen is uit
    }
}
