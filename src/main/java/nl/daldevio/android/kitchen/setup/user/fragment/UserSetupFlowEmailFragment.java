/*
 * A tap on the button, or the keyboard's done, go or next action, locks the button, closes the
 * keyboard and checks the text with Utils.isValidEmail. A bad address shows the inline error and
 * shakes the field. A good one shows a loading overlay and calls checkWhetherAccountExists.
 * Success leads to the password page, HTTP 404 to the create-account page, and any other failure
 * to a generic error dialog. Before either next page is pushed, the host stores the typed email
 * and keeps the hash it already holds.
 */
package nl.daldevio.android.kitchen.setup.user.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.setup.user.base.BaseUserSetupFlowFragment;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;

/**
 * Email page of the flow. It asks for an email, asks the server whether an account exists, and
 * goes on to the password page or the create-account page.
 */
public class UserSetupFlowEmailFragment extends BaseUserSetupFlowFragment {


    private static final String TAG = UserSetupFlowEmailFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is also kept in the inherited view field.
        view = inflater.inflate(R.layout.fragment_setup_user_email, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        title = view.findViewById(R.id.titleSetup);
        description = view.findViewById(R.id.descriptionSetup);
        editText = view.findViewById(R.id.emailTextSetup);
        errorText = view.findViewById(R.id.errorTextSetup);
        button = view.findViewById(R.id.buttonSetup);
        exclamation = view.findViewById(R.id.exclamation);

        editText.setOnEditorActionListener(editorActionListener);

        button.setOnClickListener(buttonOnClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateView();
        // Each time the page shows, the field gets a delayed fake tap to open the keyboard.
        showKeyboard(editText);
    }

    private void updateView() {
        // This page hides the toolbar's back icon and title, so it can only be left with the
        // system back key.
        toolbar.setNavigationIcon(null); // hide navigation icon
        ToolbarHelper.setTitle(toolbar, null); // hides title
        title.setText(R.string.hello);
        description.setText(R.string.setup_user_email_description);
        button.setText(R.string.next);
    }

    /**
     * Done, Go and Next go through the button, so they get the same lock and validation; returning
     * true consumes the action, and other actions get the default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                button.performClick();
                return true;
            }
            return false;
        }
    };

    /**
     * The lock blocks a second request while one runs; each path in triggerValidation past the
     * activity check unlocks it again.
     */
    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            disableClickButton(button);
            triggerValidation();
        }
    };

    /**
     * If the fragment is detached, nothing runs and the button stays locked until onPause unlocks
     * it.
     */
    private void triggerValidation() {
        if (getActivity() != null) {
            Utils.closeKeyboard(getActivity(), editText);
            String email = getTextFromEditText();

            if (Utils.isValidEmail(email)) {
                // The overlay stays until one of the two listeners dismisses it.
                showLoadingProgress(null, getActivity().getString(R.string.loading));

                // user put valid email
                // check whether account exists
                EasyOnlineRequestHandler.checkWhetherAccountExists(
                        email,
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void response) {
                                // A success carries no body; reaching here means the account
                                // exists.
                                dismissLoadingDialog();
                                enableClickButton(button);
                                // account exists, show password fragment to login with password
                                showPasswordLoginFragment();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dismissLoadingDialog();
                                enableClickButton(button);
                                // For example, status 404 opens the create-account page, while
                                // status 500 shows the generic dialog and stays on this page. The
                                // dialog needs an attached activity; the log line runs either way.
                                if (error != null && error.networkResponse != null) {
                                    if (error.networkResponse.statusCode == 404) {
                                        // account don't exist, show create account fragment
                                        showCreateAccountFragment();
                                    } else {
                                        // other error than account does not exist
                                        if (getActivity() != null) {
                                            showMessageDialog(getActivity().getString(R.string.error),
                                                    getActivity().getString(R.string.dialog_message_setup_generic_request_error),
                                                    getActivity().getString(R.string.dialog_ok),
                                                    null, null, null);
                                        }
                                        Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                                    }
                                } else {
                                    // Without a network response, such as a timeout or no
                                    // connection, the same generic error shows; the user can tap
                                    // again.
                                    if (getActivity() != null) {
                                        showMessageDialog(getActivity().getString(R.string.error),
                                                getActivity().getString(R.string.dialog_message_setup_generic_request_error),
                                                getActivity().getString(R.string.dialog_ok),
                                                null, null, null);
                                    }
                                    Log.w(TAG, "ERROR RESPONSE: " + error);
                                }
                            }
                        });
            } else {
                // invalid email
                enableClickButton(button);
                showErrorInvalidEmail();
            }
        }
    }

    private void showPasswordLoginFragment() {
        // The email is read from the field again, and the current hash is passed back so it is
        // kept.
        setupHandler.setLoginEmailAndHashedPassword(getTextFromEditText(), setupHandler.getLoginHashedPassword());
        setupHandler.loadUserSetupPage(new UserSetupFlowPasswordFragment());
    }

    private void showCreateAccountFragment() {
        setupHandler.setLoginEmailAndHashedPassword(getTextFromEditText(), setupHandler.getLoginHashedPassword());
        setupHandler.loadUserSetupPage(new UserSetupFlowCreateAccountFragment());
    }

    /**
     * Needs editText, which onCreateView binds.
     */
    public String getTextFromEditText() {
        return editText.getText().toString();
    }

    private void showErrorInvalidEmail() {
        // error
        exclamation.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(R.string.setup_user_email_invalid_error);
        // The checkbox argument is null, so only the field, the error text and the icon shake.
        wiggle(editText, errorText, exclamation, null);
    }
}
