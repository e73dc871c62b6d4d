/*
 * Hosts the screen for editing the account's display name. The current name comes from the
 * launching intent's extra on a first start, or from the saved bundle after recreation. On a first
 * start the activity places a SettingsUserNameEditFragment in the fragment container and passes
 * the name as an argument only when it is non-empty. Back closes the activity when the back stack
 * is empty, and otherwise pops it and removes the fragment in the container. Finishing plays a
 * slide-out animation.
 */
package nl.daldevio.android.kitchen.settings.user;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.activity.BaseActivity;

public class SettingsUserNameEditActivity extends BaseActivity {
    private static final String TAG = SettingsUserNameEditActivity.class.getSimpleName();

    private String userName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After recreation the name is read from the bundle that onSaveInstanceState filled, under
        // the same key the intent uses.
        if (savedInstanceState != null) {
            userName = savedInstanceState.getString(UserSettingsFragment.USER_NAME_VALUE_KEY);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        // Only a fresh start reads the intent and loads the first page. On recreation the fragment
        // manager restores the fragment it already held.
        if (savedInstanceState == null) {
            if(this.getIntent() != null) {
                userName = this.getIntent().getStringExtra(UserSettingsFragment.USER_NAME_VALUE_KEY);
            }
            loadFirstPage();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The String is stored with putSerializable and read back with getString in onCreate. This
        // works because the bundle holds the String object under that key.
        outState.putSerializable(UserSettingsFragment.USER_NAME_VALUE_KEY, userName);
    }

    @Override
    public void onBackPressed() {
        int fragCount = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(TAG, "back pressed, fragments " + fragCount);
        // loadFirstPage commits without addToBackStack, so the count is normally zero here and
        // back closes the activity.
        if (fragCount <= 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
            removeCurrentFragment();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
    }

    private void loadFirstPage() {
        Fragment fragment = new SettingsUserNameEditFragment();
        Bundle args = new Bundle();
        
        // A null or empty name leaves the fragment with no arguments. Its edit text then starts
        // blank and its currentUserName stays null.
        if(userName != null  && userName.length() > 0) {
            args.putString(UserSettingsFragment.USER_NAME_VALUE_KEY, userName);
            fragment.setArguments(args);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Both the enter and exit animations are R.anim.nothing, so the first page appears without
        // a fragment transition.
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
