// Stand-in for the maker's UI widget library (nl.daldevio.android.hw.ui): the main toolbar with a clickable centred title and an image beside it.
package nl.daldevio.android.hw.ui.view.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * A Toolbar whose title is shown in its own centred row: a TextView followed by an ImageView (e.g.
 * a drop-down arrow). setTitle writes that TextView instead of the Toolbar's own title, and a click
 * on the row goes to the listener set with {@link #setTitleClickListener}.
 */
public class HWMainToolbar extends Toolbar {
    private LinearLayout titleLayout;
    private TextView titleView;
    private ImageView titleImage;
    /** A title given while the Toolbar constructor runs (from XML), before the title row exists. */
    private CharSequence pendingTitle;

    public HWMainToolbar(Context context) {
        super(context);
        init(context);
    }

    public HWMainToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HWMainToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        titleView.setText(pendingTitle != null ? pendingTitle : "");
        pendingTitle = null;
        titleLayout.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        titleImage = new ImageView(context);
        int size = Math.round(24 * getResources().getDisplayMetrics().density);
        titleLayout.addView(titleImage, new LinearLayout.LayoutParams(size, size));

        addView(titleLayout, new Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Called when the user clicks the title (its text or its image).
     */
    public void setTitleClickListener(View.OnClickListener listener) {
        titleLayout.setOnClickListener(listener);
        titleView.setOnClickListener(listener);
        titleImage.setOnClickListener(listener);
    }

    /**
     * @return the image shown beside the title.
     */
    public ImageView titleImageView() {
        return titleImage;
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView == null) {
            pendingTitle = title;
        } else {
            titleView.setText(title != null ? title : "");
        }
    }

    @Override
    public CharSequence getTitle() {
        return titleView != null ? titleView.getText() : pendingTitle;
    }
}
