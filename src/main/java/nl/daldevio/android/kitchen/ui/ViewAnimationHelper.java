package nl.daldevio.android.kitchen.ui;

import android.view.View;

/**
 * Small view animations.
 */
public final class ViewAnimationHelper {
    /**
     * Duration of a fade in milliseconds.
     */
    private static final long FADE_DURATION_MS = 300;

    private ViewAnimationHelper() {
    }

    /**
     * Fades a view in (to {@link View#VISIBLE}) or out (to {@link View#GONE} or
     * {@link View#INVISIBLE}, set when the fade has ended). A running fade of the view is replaced;
     * a view already in the wanted state is left alone.
     *
     * @param view the view to fade
     * @param visibility the visibility to end with
     */
    public static void fadeViewBetweenVisibleAndGone(final View view, final int visibility) {
        if (view == null) {
            return;
        }
        view.animate().cancel();

        if (visibility == View.VISIBLE) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate()
                    .alpha(1f)
                    .setDuration(FADE_DURATION_MS)
                    .withEndAction(null)
                    .start();
        } else if (view.getVisibility() == View.VISIBLE) {
            view.animate()
                    .alpha(0f)
                    .setDuration(FADE_DURATION_MS)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(visibility);
                            // Fully opaque again for the next time it is shown without a fade.
                            view.setAlpha(1f);
                        }
                    })
                    .start();
        } else {
            view.setVisibility(visibility);
            view.setAlpha(1f);
        }
    }
}
