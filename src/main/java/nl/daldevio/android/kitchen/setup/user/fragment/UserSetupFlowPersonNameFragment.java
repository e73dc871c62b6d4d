/*
 * Collects a name and a password, checks them against local minimum lengths, hashes the password
 * and asks the server to create the account for the e-mail held by setupHandler. A tap on the
 * button or a submit from the password field disables the button and calls createAccount. Every
 * path out of createAccount, whether an early return, a success or a failure, enables the button
 * again. Success hands the e-mail, the hashed password and the name to storeLoginAndGoOn. A
 * failure other than 409 opens an error dialog whose retry calls createAccount again.
 */
package nl.daldevio.android.kitchen.setup.user.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.setup.user.base.BaseUserSetupFlowFragment;
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;

/**
 * Last page for a new account: asks for the person's name and a password, creates the account on
 * the server with the email from the email page, and stores the credentials before the
 * account-added page opens.
 */
public class UserSetupFlowPersonNameFragment extends BaseUserSetupFlowFragment {

    private static final String TAG = UserSetupFlowPersonNameFragment.class.getSimpleName();

    /**
     * Same minimum as the name edit in the settings.
     */
    private static final int MIN_NAME_LENGTH = 3;
    /**
     * Compared with the untrimmed password, so spaces count: "  abc   " has length 8 and passes.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    /**
     * The inherited editText holds the name; this second field holds the password.
     */
    private EditText passwordEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user_setup_flow_person_name, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        title = view.findViewById(R.id.titleSetup);
        description = view.findViewById(R.id.descriptionSetup);
        editText = view.findViewById(R.id.nameTextSetup);
        passwordEditText = view.findViewById(R.id.passwordTextSetup);
        errorText = view.findViewById(R.id.errorTextSetup);
        button = view.findViewById(R.id.buttonSetup);
        exclamation = view.findViewById(R.id.exclamation);

        // Only the password field submits from the keyboard; the name field has no listener here.
        passwordEditText.setOnEditorActionListener(editorActionListener);

        button.setOnClickListener(buttonOnClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateView();
        // The keyboard opens on the name field, not the password field, each time the page
        // resumes.
        showKeyboard(editText);
    }

    private void updateView() {
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left);
        title.setText(R.string.page_setup_user_person_name_title);
        // this.email is filled from the handler in the base onResume, before this runs.
        description.setText(getString(R.string.page_setup_user_person_name_description, this.email));
        button.setText(R.string.next);
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Any other action returns false, so the keyboard's default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                // Goes through buttonOnClickListener, so a keyboard submit also disables the
                // button before createAccount.
                button.performClick();
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unclickable until the server answers; every outcome makes it clickable again.
            disableClickButton(button);
            createAccount();
        }
    };

    /**
     * Unlike buttonOnClickListener, this does not disable the button first, and it reads both
     * fields again.
     */
    private View.OnClickListener retryCreateAccount = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            createAccount();
        }
    };

    private void createAccount() {
        // The button is enabled again here so it does not stay blocked when the page is detached.
        if (getActivity() == null || setupHandler == null) {
            enableClickButton(button);
            return;
        }

        Utils.closeKeyboard(getActivity(), passwordEditText);
        // Trimmed before both the check and the request: "  Al  " becomes "Al", length 2, which is
        // below 3 and fails.
        final String name = getText(editText).trim();
        final String password = getText(passwordEditText);
        final String email = setupHandler.getLoginEmail();

        // Invalid input never reaches the server; it only shows the inline error.
        if (name.length() < MIN_NAME_LENGTH) {
            enableClickButton(button);
            showError(getString(R.string.setup_user_create_name_invalid_error, MIN_NAME_LENGTH), editText);
            return;
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            enableClickButton(button);
            showError(getString(R.string.page_setup_user_create_password_invalid_error, MIN_PASSWORD_LENGTH), passwordEditText);
            return;
        }

        // Clears an inline error left by an earlier attempt before the request starts.
        hideError();
        // The same hash goes to the server and to onAccountCreated, so the stored login matches
        // the created account.
        final String hashedPassword = hashPassword(password);
        showLoadingProgress(null, getActivity().getString(R.string.loading));

        EasyOnlineRequestHandler.createAccount(email, hashedPassword, name,
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        dismissLoadingDialog();
                        enableClickButton(button);
                        onAccountCreated(email, hashedPassword, name);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoadingDialog();
                        enableClickButton(button);
                        // A 409 status shows an inline error on the name field, with no dialog and
                        // no retry.
                        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 409) {
                            // The e-mail got an account in the meantime; retrying cannot help.
                            if (getActivity() != null) {
                                showError(getActivity().getString(R.string.page_setup_user_create_account_exists_error), editText);
                            }
                            return;
                        }
                        // Any other failure, with or without a network response, is logged and
                        // then offered a retry.
                        if (error != null && error.networkResponse != null) {
                            Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                        } else {
                            Log.w(TAG, "ERROR RESPONSE: " + error);
                        }
                        showErrorDialog(retryCreateAccount);
                    }
                });
    }

    /**
     * Checked again because the response can arrive after the fragment has lost its activity.
     */
    private void onAccountCreated(String email, String hashedPassword, String name) {
        if (getActivity() == null || setupHandler == null) {
            return;
        }

        // The name is passed as both of the last two arguments.
        storeLoginAndGoOn(email, hashedPassword, name, name);
    }

    /**
     * A null Editable reads as "", so the length checks fail instead of throwing.
     */
    private static String getText(EditText field) {
        return field.getText() != null ? field.getText().toString() : "";
    }

    private void showError(String message, EditText field) {
        exclamation.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);
        // The shake targets the field that failed, together with the error text and the icon.
        wiggle(field, errorText, exclamation, null);
    }

}
