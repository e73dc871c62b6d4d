// Stand-in for the maker's UI widget library (nl.daldevio.android.hw.ui): a horizontal picker wheel.
package nl.daldevio.android.hw.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import nl.daldevio.android.kitchen.R;

/**
 * A horizontal row of items that scrolls under a fixed selector in its middle. The selected item is
 * centred over the selector. The user picks an item by tapping it or by dragging the row (on release
 * the row snaps to the nearest item); a pick of another item than the selected one calls the
 * callback given to {@link #setup} with the item's index. {@link #snapToPosition(int)} selects an
 * item from code and calls no callback.
 * <p>
 * {@link #getView()} holds three views that callers restyle: {@code R.id.wheelLayout} (the
 * backdrop), {@code R.id.selector} (the highlight behind the selected item) and
 * {@code R.id.wheelComponent} (the scrolling row).
 */
public class HorizontalWheel extends FrameLayout {
    private static final int ITEM_WIDTH_DP = 72;

    private final View wheelLayout;
    private final View selector;
    private final WheelScrollView wheelComponent;
    private final LinearLayout row;
    private final int itemWidth;

    private final List<HorizontalWheelItem> items = new ArrayList<>();
    private final List<View> itemViews = new ArrayList<>();
    private Function1<Integer, Unit> callback;
    private int selectedPosition = -1;

    public HorizontalWheel(Context context) {
        this(context, null);
    }

    public HorizontalWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        itemWidth = dp(ITEM_WIDTH_DP);

        wheelLayout = new View(context);
        wheelLayout.setId(R.id.wheelLayout);
        wheelLayout.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
        addView(wheelLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        selector = new View(context);
        selector.setId(R.id.selector);
        selector.setBackgroundColor(Color.GRAY);
        selector.setAlpha(0.5f);
        addView(selector, new LayoutParams(itemWidth, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        wheelComponent = new WheelScrollView(context);
        wheelComponent.setId(R.id.wheelComponent);
        wheelComponent.setHorizontalScrollBarEnabled(false);
        wheelComponent.setBackgroundColor(Color.TRANSPARENT);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        wheelComponent.addView(row, new HorizontalScrollView.LayoutParams(
                HorizontalScrollView.LayoutParams.WRAP_CONTENT, HorizontalScrollView.LayoutParams.MATCH_PARENT));
        addView(wheelComponent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * @return the view that holds the wheel's parts (wheelLayout, selector, wheelComponent).
     */
    public View getView() {
        return this;
    }

    /**
     * Shows these items, none selected, and reports the user's picks to the callback.
     */
    public void setup(List<HorizontalWheelItem> itemList, Function1<Integer, Unit> callback) {
        this.callback = callback;
        items.clear();
        itemViews.clear();
        row.removeAllViews();
        selectedPosition = -1;
        if (itemList != null) {
            items.addAll(itemList);
        }
        for (int i = 0; i < items.size(); i++) {
            View itemView = createItemView(items.get(i), i);
            itemViews.add(itemView);
            row.addView(itemView, new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        updateSelection();
    }

    /**
     * Selects the item at this index and centres it, without calling the callback. An index
     * outside the items is ignored.
     */
    public void snapToPosition(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        selectedPosition = position;
        updateSelection();
        scrollToSelected(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Side padding lets the first and last item reach the middle; item i is centred at scrollX
        // i * itemWidth. Posted, as padding must not change during the layout pass.
        post(new Runnable() {
            @Override
            public void run() {
                int padding = Math.max(0, (wheelComponent.getWidth() - itemWidth) / 2);
                if (row.getPaddingLeft() != padding) {
                    row.setPadding(padding, 0, padding, 0);
                }
                wheelComponent.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToSelected(false);
                    }
                });
            }
        });
    }

    private View createItemView(HorizontalWheelItem item, final int index) {
        Context context = getContext();
        LinearLayout itemView = new LinearLayout(context);
        itemView.setOrientation(LinearLayout.VERTICAL);
        itemView.setGravity(Gravity.CENTER);

        OnClickListener pick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickByUser(index);
            }
        };
        itemView.setOnClickListener(pick);

        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setText(item.getTitle() != null ? item.getTitle() : "");
        title.setOnClickListener(pick);
        itemView.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView icon = new ImageView(context);
        icon.setImageDrawable(item.getIcon());
        icon.setOnClickListener(pick);
        itemView.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));

        TextView subtitle = new TextView(context);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setText(item.getSubtitle() != null ? item.getSubtitle() : "");
        subtitle.setOnClickListener(pick);
        itemView.addView(subtitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return itemView;
    }

    /**
     * A pick by the user: selects and centres the item, and calls the callback when it is another
     * item than the selected one.
     */
    private void pickByUser(int position) {
        if (!isEnabled() || position < 0 || position >= items.size()) {
            return;
        }
        boolean changed = position != selectedPosition;
        selectedPosition = position;
        updateSelection();
        scrollToSelected(true);
        if (changed && callback != null) {
            callback.invoke(position);
        }
    }

    private void updateSelection() {
        for (int i = 0; i < itemViews.size(); i++) {
            View itemView = itemViews.get(i);
            boolean selected = i == selectedPosition;
            itemView.setSelected(selected);
            itemView.setAlpha(selected ? 1f : 0.5f);
        }
    }

    private void scrollToSelected(boolean smooth) {
        if (selectedPosition < 0) {
            return;
        }
        int x = selectedPosition * itemWidth;
        if (smooth) {
            wheelComponent.smoothScrollTo(x, 0);
        } else {
            wheelComponent.scrollTo(x, 0);
        }
    }

    private int nearestPosition(int scrollX) {
        if (items.isEmpty()) {
            return -1;
        }
        int position = Math.round((float) scrollX / itemWidth);
        return Math.max(0, Math.min(items.size() - 1, position));
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * The scrolling row. It does not fling; when the user lets go after dragging, the nearest item
     * becomes the pick.
     */
    private class WheelScrollView extends HorizontalScrollView {
        private int scrollXAtDown;

        WheelScrollView(Context context) {
            super(context);
        }

        @Override
        public void fling(int velocityX) {
            // No free spinning: the row stops where the finger leaves it and snaps to an item.
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                scrollXAtDown = getScrollX();
            }
            boolean handled = super.dispatchTouchEvent(ev);
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    && getScrollX() != scrollXAtDown) {
                int position = nearestPosition(getScrollX());
                if (position >= 0) {
                    pickByUser(position);
                }
            }
            return handled;
        }
    }
}
