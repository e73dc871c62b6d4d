package nl.daldevio.android.kitchen.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import nl.daldevio.android.kitchen.R;

/**
 * The static methods write the title into a custom toolbarTitle TextView. The instance methods
 * fade the toolbarGradient background. An instance keeps the last end drawable as the start for
 * its next fade.
 */
public class ToolbarHelper {

    // Tag
    private static final String TAG = ToolbarHelper.class.getSimpleName();

    // drawables voor de overgang van de toolbar gradient
    private Drawable start;
    private Drawable end;
    private TransitionDrawable toolbarTransitionDrawable;

    /**
     * The Toolbar's own title is cleared so only toolbarTitle shows text. Any exception, such as
     * no toolbarTitle inside the view, is ignored and nothing changes.
     */
    public static void setTitle(View view, String title) {
        if (view instanceof Toolbar) {
            ((Toolbar) view).setTitle("");
        }
        try {
            TextView toolbarTitle = view.findViewById(R.id.toolbarTitle);

            toolbarTitle.setText(title);

        } catch (Exception ignored){

        }
    }

    public static void setTitle(View view, int resource) {
        setTitle(view, view.getContext().getString(resource) + "");
    }

    /**
     * Also clears the Toolbar's built-in title. Returns "" when toolbarTitle cannot be found.
     */
    public static String getTitle(View view) {
        if (view instanceof Toolbar) {
            ((Toolbar) view).setTitle("");
        }

        try {
            TextView toolbarTitle = view.findViewById(R.id.toolbarTitle);

            return toolbarTitle.getText().toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * When the view has a background, that background becomes the start, so the fade begins from
     * what is shown now.
     */
    public void setToolbarGradient(View toolbar, Drawable drawable) {
        final View toolbarGradient = toolbar.findViewById(R.id.toolbarGradient);
        Drawable background = toolbarGradient != null ? toolbarGradient.getBackground() : null;

        // defineer kleur van achtergrond
        if (background != null) {
            start = background;
        }

        // toolbar gradient check
        if (toolbarGradient != null) {

            // duur van de fade
            final int animationSpeed = toolbar.getContext().getResources().getInteger(R.integer.config_hw_anim_time);

            // The given drawable becomes the end layer and the start for the next call.
            end = drawable;

            // standaard drawable als er nog geen start is
            if (start == null) {
                // Only used when the view has no background and no earlier end exists. The
                // drawable must be a layer list, or the cast throws.
                start = (LayerDrawable) ContextCompat.getDrawable(toolbar.getContext(), R.drawable.circle_gradient_no_connection);
            }

            // maak de overgang van start naar end
            toolbarTransitionDrawable = new TransitionDrawable(new Drawable[]{start, end});

            // verander de achtergrond
            toolbarGradient.setBackground(toolbarTransitionDrawable);

            // start transition (fade)
            toolbarTransitionDrawable.startTransition(animationSpeed);
            start = end;
        } else {
            Log.d(TAG,"Could not find toolbarGradient View");
        }
        // end is kept as the next start even when the gradient view was not found.
        start = end;
    }

    /**
     * Keeps no state: it always fades from the view's current background (or the default one when
     * it has none) to the given gradient.
     */
    public void setToolbarGradient(View toolbar, GradientDrawable gradientDrawable) {
        final View toolbarGradient = toolbar.findViewById(R.id.toolbarGradient);

        // toolbar gradient check
        if (toolbarGradient != null) {

            // maak de overgang van de huidige achtergrond naar de nieuwe gradient; without one it
            // fades from the same default start as the other overload
            Drawable background = toolbarGradient.getBackground() != null ? toolbarGradient.getBackground() : ContextCompat.getDrawable(toolbar.getContext(), R.drawable.circle_gradient_no_connection);
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{background, gradientDrawable});

            // duur van de fade
            final int animationSpeed = toolbar.getContext().getResources().getInteger(R.integer.config_hw_anim_time);

            // verander de achtergrond
            toolbarGradient.setBackground(transitionDrawable);

            // start transition (fade)
            transitionDrawable.startTransition(animationSpeed);
        } else {
            Log.d(TAG,"Could not find toolbarGradient View");
        }
    }
}
