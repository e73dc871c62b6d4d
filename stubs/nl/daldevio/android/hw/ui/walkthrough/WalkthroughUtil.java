// Stand-in for the maker's UI widget library (nl.daldevio.android.hw.ui): opens walkthroughs and remembers which were seen.
package nl.daldevio.android.hw.ui.walkthrough;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Opens a walkthrough in {@link WalkthroughActivity} (for result, request code
 * {@link #REQUEST_CODE_WALKTHROUGH}) and keeps a "seen" flag per walkthrough id in
 * SharedPreferences. The flag is set when the walkthrough is shown.
 */
public final class WalkthroughUtil {
    public static final int REQUEST_CODE_WALKTHROUGH = 572;
    static final String EXTRA_WALKTHROUGH_MODEL = "walkthrough_model";
    private static final String PREFERENCES_NAME = "hw_ui_walkthrough";
    private static final String SEEN_KEY_PREFIX = "walkthrough_seen_";

    private WalkthroughUtil() {
    }

    public static void openWalkthrough(Activity activity, WalkthroughModel model) {
        Intent intent = new Intent(activity, WalkthroughActivity.class);
        intent.putExtra(EXTRA_WALKTHROUGH_MODEL, model);
        activity.startActivityForResult(intent, REQUEST_CODE_WALKTHROUGH);
    }

    public static boolean hasWalkthroughBeenSeen(Context context, String id) {
        return preferences(context).getBoolean(SEEN_KEY_PREFIX + id, false);
    }

    static void setWalkthroughSeen(Context context, String id) {
        preferences(context).edit().putBoolean(SEEN_KEY_PREFIX + id, true).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
