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
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.link.library.easyonline.v1.authentication.account.response.EasyOnlineAccountInformationResponse;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.response.EasyOnlineTokenResponse;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;

/**
 * Log-in page for an email that already has an account. The password is hashed, checked by
 * requesting a token (401 means a wrong password), the account name is fetched, and the
 * credentials are stored before the account-added page opens.
 */
public class UserSetupFlowPasswordFragment extends BaseUserSetupFlowFragment {

    private static final String TAG = UserSetupFlowPasswordFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user_setup_flow_password, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        image = view.findViewById(R.id.imageSetup);
        title = view.findViewById(R.id.titleSetup);
        description = view.findViewById(R.id.descriptionSetup);
        editText = view.findViewById(R.id.passwordTextSetup);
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
        showKeyboard(editText);
    }

    private void updateView() {
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left);
        image.setImageResource(R.drawable.image_user_account);
        // this.email is filled from the handler in the base onResume, before this runs.
        title.setText(R.string.page_setup_user_password_title);
        description.setText(getString(R.string.page_setup_user_password_description, this.email));
        button.setText(R.string.next);
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Done, Go and Next on the keyboard act like a button tap.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                button.performClick();
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unclickable until the log-in answers, so repeated taps do not start parallel
            // requests. Every outcome makes it clickable again.
            disableClickButton(button);
            logIn();
        }
    };

    /**
     * Reruns the whole log-in with the current field, so the retry dialog checks again.
     */
    private View.OnClickListener retryLogIn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logIn();
        }
    };

    private void logIn() {
        if (getActivity() == null || setupHandler == null) {
            enableClickButton(button);
            return;
        }

        Utils.closeKeyboard(getActivity(), editText);
        final String password = getTextFromEditText();
        final String username = setupHandler.getLoginEmail();

        // An empty field never reaches the server.
        if (password.isEmpty()) {
            enableClickButton(button);
            showError(R.string.page_setup_user_password_empty_error);
            return;
        }

        hideError();
        final String hashedPassword = hashPassword(password);
        showLoadingProgress(null, getActivity().getString(R.string.loading));

        // A token is only handed out for a matching email and password, so this checks the
        // password.
        EasyOnlineRequestHandler.requestToken(username, hashedPassword,
                new Response.Listener<EasyOnlineTokenResponse>() {
                    @Override
                    public void onResponse(EasyOnlineTokenResponse response) {
                        requestAccountName(username, hashedPassword);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoadingDialog();
                        enableClickButton(button);
                        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            // Wrong password: inline error, no dialog.
                            showError(R.string.page_setup_user_password_invalid_error);
                        } else {
                            if (error != null && error.networkResponse != null) {
                                Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                            } else {
                                Log.w(TAG, "ERROR RESPONSE: " + error);
                            }
                            showErrorDialog(retryLogIn);
                        }
                    }
                });
    }

    private void requestAccountName(final String username, final String hashedPassword) {
        EasyOnlineRequestHandler.getAccountInformation(username, hashedPassword,
                new Response.Listener<EasyOnlineAccountInformationResponse>() {
                    @Override
                    public void onResponse(EasyOnlineAccountInformationResponse response) {
                        dismissLoadingDialog();
                        enableClickButton(button);
                        String name = response != null ? response.getName() : null;
                        onLoggedIn(username, hashedPassword, name);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The password is already known to be right; only the name is missing.
                        // The boot refreshes the name later, so the log-in goes on without it.
                        Log.w(TAG, "Failed to get account information: " + error);
                        dismissLoadingDialog();
                        enableClickButton(button);
                        onLoggedIn(username, hashedPassword, null);
                    }
                });
    }

    private void onLoggedIn(String username, String hashedPassword, String name) {
        if (getActivity() == null || setupHandler == null) {
            return;
        }

        // Without a name from the server the email stands in for it on the next page.
        String personName = (name != null && !name.isEmpty()) ? name : username;

        storeLoginAndGoOn(username, hashedPassword, name, personName);
    }

    public String getTextFromEditText() {
        return editText.getText() != null ? editText.getText().toString() : "";
    }

    private void showError(int messageResource) {
        exclamation.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(messageResource);
        wiggle(editText, errorText, exclamation, null);
    }

}
