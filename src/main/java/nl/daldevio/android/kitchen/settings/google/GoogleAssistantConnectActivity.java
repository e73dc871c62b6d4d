/*
 * Hosts the Google Assistant connect flow in the settings container. onCreate sets the header
 * title, routes the toolbar arrow to onBackPressed and puts the first page in the container. Back
 * pops the fragment back stack while it has entries and otherwise finishes with a fixed result
 * code and a slide-out animation.
 */
package nl.daldevio.android.kitchen.settings.google;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.activity.BaseActivity;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;

public class GoogleAssistantConnectActivity extends BaseActivity {
    private static final String TAG = GoogleAssistantConnectActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_container);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ToolbarHelper.setTitle(toolbar, R.string.google_assistant_header);

        // The toolbar arrow runs the same back logic as the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        loadFirstPage();
    }

    /**
     * Kill ourselves if there are no fragments
     */
    @Override
    public void onBackPressed() {
        int fragments = getSupportFragmentManager().getBackStackEntryCount();

        Log.d(TAG, "back pressed, fragments " + fragments);

        // loadFirstPage does not add to the back stack, so on the first page the count is 0 and
        // back finishes the activity.
        if (fragments <= 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Set finished result
     */
    @Override
    public void finish() {
        // Set before super.finish so the caller receives it; every finish path, including back on
        // the first page, reports this same code.
        setResult(4);

        super.finish();
        // Called right after finish so this slide replaces the default exit animation.
        overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
    }

    /**
     * Load the fragment to start setup with
     */
    private void loadFirstPage() {
        Fragment nextFragment = new GoogleAssistantConnectFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // No animation, so the first page appears together with the activity itself.
        transaction.setCustomAnimations(R.anim.nothing, R.anim.nothing);
        // replace without addToBackStack, so this page is never popped, only left by finishing.
        transaction.replace(R.id.fragment_container, nextFragment);
        transaction.commit();
    }

    /**
     * Get the fragment currently visible to end user
     *
     * @return currently visible fragment
     */
    private Fragment getCurrentVisibleFragment() {
        // Returns null while the container holds no fragment.
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Remove the fragment currently visible
     */
    public void removeCurrentFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // With an empty container the commit still runs, as an empty transaction.
        if (currentFragment != null) {
            transaction.remove(currentFragment);
        }
        transaction.commit();
    }
}
