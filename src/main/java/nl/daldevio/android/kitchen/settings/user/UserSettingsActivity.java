/*
 * Container activity for the account settings screen. On every onCreate it sets the toolbar title,
 * routes the toolbar's navigation click to onBackPressed, and places a UserSettingsFragment in the
 * fragment container. Back closes the activity when the back stack is empty and otherwise pops it.
 * finish always reports MainSettingsFragment.RESULT_LOAD_USER_NAME to the starting activity and
 * plays a slide-out animation.
 */
package nl.daldevio.android.kitchen.settings.user;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.activity.BaseActivity;
import nl.daldevio.android.kitchen.settings.main.MainSettingsFragment;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;

public class UserSettingsActivity extends BaseActivity {
    private static final String TAG = UserSettingsActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_container);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ToolbarHelper.setTitle(toolbar, R.string.daldevio_account);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Unlike the name-edit activity, this runs on recreation too. replace then swaps out any
        // restored fragment for a new one.
        loadFirstPage();
    }

    @Override
    public void onBackPressed() {
        // Same back logic as the name-edit activity, but after popping it does not also remove the
        // fragment in the container.
        int fragCount = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(TAG, "back pressed, fragments " + fragCount);
        if (fragCount <= 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void finish() {
        // setResult comes before super.finish so the result code is delivered with the finish.
        // Every exit path, including back with an empty stack, reports this same code.
        setResult(MainSettingsFragment.RESULT_LOAD_USER_NAME);
        super.finish();
        overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
    }

    private void loadFirstPage() {
        Fragment fragment = new UserSettingsFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.nothing, R.anim.nothing);
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }

    private Fragment getCurrentVisibleFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public void removeCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (null != fragment) {
            ft.remove(fragment);
        }
        ft.commit();
    }
}
