// Stand-in for the maker's UI widget library (nl.daldevio.android.hw.ui): a row of buttons.
package nl.daldevio.android.hw.ui.view.buttonbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import nl.daldevio.android.hw.ui.view.buttonbar.button.ButtonEntry;

/**
 * A horizontal row of Buttons, one per {@link ButtonEntry}, each showing the entry's drawable on
 * top and its text as "title\nlabel". A user click on an enabled entry is reported to the
 * {@link ButtonClickListener}; clicks on disabled entries are ignored. Changing an entry does not
 * redraw it: the caller calls {@link #notifyItemChanged(int)} with the entry's position.
 */
public class ButtonBar extends LinearLayout {

    public interface ButtonClickListener {
        void onButtonClick(ButtonEntry entry);
    }

    private final List<ButtonEntry> entries = new ArrayList<>();
    private final List<Button> buttons = new ArrayList<>();
    private ButtonClickListener buttonListener;

    public ButtonBar(Context context) {
        this(context, null);
    }

    public ButtonBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Replaces all buttons. The list is copied; the entries themselves are shared with the caller,
     * who changes them and then calls notifyItemChanged.
     */
    public void setButtons(List<ButtonEntry> buttonEntries) {
        entries.clear();
        buttons.clear();
        removeAllViews();
        if (buttonEntries == null) {
            return;
        }
        for (int i = 0; i < buttonEntries.size(); i++) {
            final ButtonEntry entry = buttonEntries.get(i);
            entries.add(entry);
            Button button = new Button(getContext());
            button.setAllCaps(false);
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEntryClicked(entry);
                }
            });
            buttons.add(button);
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            bind(i);
        }
    }

    public void setButtonListener(ButtonClickListener listener) {
        this.buttonListener = listener;
    }

    /**
     * @return the entry with this id, or null when there is none.
     */
    public ButtonEntry getButtonForId(int id) {
        for (ButtonEntry entry : entries) {
            if (entry != null && entry.getId() != null && entry.getId() == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Redraws the button at this position from its entry. A position without a button is ignored.
     */
    public void notifyItemChanged(int position) {
        if (position >= 0 && position < buttons.size()) {
            bind(position);
        }
    }

    private void onEntryClicked(ButtonEntry entry) {
        // A disabled entry ignores clicks, also when performClick is called on its button directly.
        if (entry == null || !entry.isEnabled() || !isEnabled()) {
            return;
        }
        if (buttonListener != null) {
            buttonListener.onButtonClick(entry);
        }
    }

    private void bind(int position) {
        ButtonEntry entry = entries.get(position);
        Button button = buttons.get(position);
        if (entry == null) {
            button.setText("");
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            button.setEnabled(false);
            return;
        }

        String title = text(entry.getTitle(), entry.getTitleResource());
        String label = text(entry.getLabel(), entry.getLabelResource());
        if (title.isEmpty()) {
            button.setText(label);
        } else if (label.isEmpty()) {
            button.setText(title);
        } else {
            button.setText(title + "\n" + label);
        }

        Drawable drawable = entry.getDrawable();
        if (drawable == null && entry.getDrawableResource() != 0) {
            drawable = getContext().getDrawable(entry.getDrawableResource());
        }
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        button.setEnabled(entry.isEnabled());
    }

    private String text(String value, int resource) {
        if (value != null) {
            return value;
        }
        if (resource != 0) {
            return getContext().getString(resource);
        }
        return "";
    }
}
