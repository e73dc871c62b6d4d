/*
 * Hosts the user setup pages in one fragment container and holds the values they share: login
 * email, hashed password, person name and a cancel flag. Pages reach it through
 * IUserSetupFlowHandler. They call loadUserSetupPage to push the next page and read or write the
 * shared values between pages. The three strings survive recreation through the saved-instance
 * bundle, while the fragment manager restores the page stack itself. Back pops one page or leaves
 * setup from the start page; once the cancel flag is set, it asks before finishing instead.
 */
package nl.daldevio.android.kitchen.setup.user.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.activity.BaseActivity;
import nl.daldevio.android.kitchen.main.MainActivity;
import nl.daldevio.android.kitchen.setup.user.base.IUserSetupFlowHandler;
import nl.daldevio.android.kitchen.setup.user.fragment.UserSetupFlowStartFragment;
import nl.daldevio.android.kitchen.util.DialogUtil;

public class UserSetupFlowActivity extends BaseActivity implements IUserSetupFlowHandler {


    private static final String TAG = UserSetupFlowActivity.class.getSimpleName();

    /**
     * Once true, back (system key or toolbar) opens the cancel warning instead of popping a page;
     * storeLoginAndGoOn in the base page sets it.
     */
    private boolean cancelSetup;

    private static final String SAVE_STATE_CURRENT_EMAIL_KEY = "email_key";
    private static final String SAVE_STATE_CURRENT_HASHED_PASSWORD_KEY = "password_key";
    private static final String SAVE_STATE_CURRENT_PERSON_NAME = "person_name_key";

    /**
     * Written by the pages through the handler and saved in onSaveInstanceState, so a rotation
     * keeps what earlier pages collected.
     */
    private String email;
    private String hashedPassword;
    private String personName;
    private MaterialDialog warningDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on while setup runs; onStop clears the flag again and onRestart sets it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_setup_flow);

        // On recreation the fragment manager restores the current page, so the start page is
        // loaded only on a fresh start; loading it here as well would replace the restored page.
        // Each missing key falls back to the field, which is still null at this point.
        if (savedInstanceState != null) {
            // if device is rotated, restore saved state
            email = savedInstanceState.getString(SAVE_STATE_CURRENT_EMAIL_KEY, email);
            hashedPassword = savedInstanceState.getString(SAVE_STATE_CURRENT_HASHED_PASSWORD_KEY, hashedPassword);
            personName = savedInstanceState.getString(SAVE_STATE_CURRENT_PERSON_NAME, personName);
        } else {
            // load first page
            loadFirstPage();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(SAVE_STATE_CURRENT_EMAIL_KEY, email);
        outState.putString(SAVE_STATE_CURRENT_HASHED_PASSWORD_KEY, hashedPassword);
        outState.putString(SAVE_STATE_CURRENT_PERSON_NAME, personName);
    }

    /**
     * The pages' toolbar back button also calls this, so both follow the same rules.
     */
    @Override
    public void onBackPressed() {
        if (isCancelSetup()) {
            showWarningCancelSetupDialog();
        } else {
            int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            Log.d(TAG, "back pressed, fragments: " + backStackCount);
            // The start page is committed without a back-stack entry, so a count of zero means the
            // start page is showing. Back then leaves setup with RESULT_EXIT_APP.
            if (backStackCount <= 0) {
                setResult(MainActivity.RESULT_EXIT_APP);
                finish();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Each call to finish goes through here, including the start-page exit, the confirmed
        // cancel and the add-account page, so setup always closes by sliding down.
        overridePendingTransition(R.anim.nothing, R.anim.dec_slide_out_to_bottom);
    }

    @Override
    protected void onStop() {
        super.onStop();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The warning is gone after a pause; the user presses back again to see it.
        if (warningDialog != null) {
            warningDialog.dismiss();
        }
    }

    /**
     * Each page gets a back-stack entry named after its class, so back returns to the previous
     * page with the reverse slide (the last two animations are the pop ones).
     * commitAllowingStateLoss does not throw when a network callback loads a page after the state
     * was saved, as commit would.
     */
    @Override
    public void loadUserSetupPage(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.setCustomAnimations(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left, R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public String getLoginEmail() {
        return this.email;
    }

    @Override
    public String getLoginHashedPassword() {
        return this.hashedPassword;
    }

    @Override
    public void setLoginEmailAndHashedPassword(String email, String hashedPassword) {
        // Both values are replaced together; a page that only knows the email passes the current
        // hash back to keep it.
        this.email = email;
        this.hashedPassword = hashedPassword;
    }

    @Override
    public void setPersonName(String personName) {
        this.personName = personName;
    }

    @Override
    public boolean isCancelSetup() {
        return cancelSetup;
    }

    @Override
    public void setCancelSetup(boolean cancelSetup) {
        this.cancelSetup = cancelSetup;
    }

    @Override
    public String getPersonName() {
        return this.personName;
    }

    /**
     * Committed without addToBackStack, so the start page sits under the stack and the count is
     * zero while it shows.
     */
    private void loadFirstPage() {
        Fragment fragment = new UserSetupFlowStartFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.nothing, R.anim.dec_slide_out_to_left);
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commitAllowingStateLoss();
    }

    private Fragment getCurrentVisibleFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * No back-stack entry is added, so back cannot restore the removed page. Unlike page loads
     * this uses commit, which throws after the state was saved.
     */
    public void removeCurrentFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            transaction.remove(fragment);
        }
        transaction.commit();
    }

    protected void showWarningCancelSetupDialog() {
        // The listener passed in finishes the activity through the finish override above.
        warningDialog = DialogUtil.INSTANCE.openDialog(this, R.string.setup_device_cancel_setup_title, R.string.setup_device_cancel_setup_content, R.string.dialog_yes, R.string.dialog_no, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, false);
        warningDialog.show();
    }
}
