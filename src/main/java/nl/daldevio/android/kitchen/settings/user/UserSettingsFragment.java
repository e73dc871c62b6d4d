/*
 * Account settings page that shows the signed-in email (the settings' username) and the display
 * name, both re-read on each onResume. The name row opens SettingsUserNameEditActivity with the
 * shown name. Change password first asks for confirmation, then calls recoverUserPassword for the
 * gateway username and shows a confirmation or retry dialog. Log out asks for confirmation, then
 * calls the notification manager's logout; success returns to the intro through
 * MainActivity.logoutToIntro, and failure offers a retry.
 */
package nl.daldevio.android.kitchen.settings.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.main.MainActivity;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.notification.library.main.HWNotificationManager;

public class UserSettingsFragment extends OverlayFragment implements View.OnClickListener {
    private static final String TAG = UserSettingsFragment.class.getSimpleName();
    /**
     * This key names the intent extra, the saved-state entry and the fragment argument used by the
     * name-edit activity and fragment.
     */
    public static final String USER_NAME_VALUE_KEY = "user_name_value_key";

    private TextView emailAddress;
    private TextView userName;
    private TextView settingsChangePasswordButton;
    private TextView settingsLogOutButton;
    private View usernameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_user_account, container, false);
        disableTouchEvents(rootView);
        initViews(rootView);

        return rootView;
    }

    private void initViews(View rootView) {
        if(getActivity() != null) {
            // The toolbar belongs to the activity layout, not to this fragment's root, so it is
            // looked up on the activity.
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            ToolbarHelper.setTitle(toolbar, R.string.daldevio_account);
        }
        settingsChangePasswordButton = rootView.findViewById(R.id.settingsChangePasswordButton);
        settingsLogOutButton = rootView.findViewById(R.id.settingsLogOutButton);
        usernameView = rootView.findViewById(R.id.settingsUsername);

        emailAddress = rootView.findViewById(R.id.emailAddress);
        userName = rootView.findViewById(R.id.userName);

        usernameView.setOnClickListener(this);
        settingsChangePasswordButton.setOnClickListener(this);
        settingsLogOutButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive while the fragment is not attached are ignored.
        if (getActivity() == null)
            return;

        int id = v.getId();
        switch (id) {
            case R.id.settingsUsername:
                showSettingsUserNameEdit();
                break;
            case R.id.settingsChangePasswordButton:
                // Yes runs changePasswordRetry, which sends the request; No has no listener.
                showMessageDialog(getActivity().getString(R.string.change_password),
                        getActivity().getString(R.string.dialog_message_change_password),
                        getActivity().getString(R.string.dialog_yes),
                        getActivity().getString(R.string.dialog_no), changePasswordRetry, null);
                break;
            case R.id.settingsLogOutButton:
                showMessageDialog(getActivity().getString(R.string.settings_connect_log_out_dialog_title),
                        getActivity().getString(R.string.settings_connect_log_out_dialog_message),
                        getActivity().getString(R.string.dialog_yes),
                        getActivity().getString(R.string.dialog_no), logOutRetry, null);
                break;
            default:
                Log.i(TAG, "not supported");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on resume shows a name saved by the edit screen when the user comes back to
        // this page.
        emailAddress.setText(App.getInstance().getSettings().getUsername());
        userName.setText(App.getInstance().getSettings().getName());
    }

    private void showSettingsUserNameEdit() {
        if (getActivity() == null)
            return;
        
        Intent intent = new Intent(getActivity(), SettingsUserNameEditActivity.class);
        // An empty name is not sent, so the edit fragment starts blank and treats any valid input
        // as a change.
        if(userName.getText() != null && userName.getText().length() > 0) {
            intent.putExtra(USER_NAME_VALUE_KEY, userName.getText().toString());
        }
        getActivity().startActivity(intent);
        // The slide-in-from-right here pairs with the slide-out-to-right the edit activity plays
        // on finish.
        getActivity().overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
    }

    /**
     * One listener serves as both the confirmation's Yes action and the error dialog's Retry.
     */
    private View.OnClickListener changePasswordRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changePassword();
        }
    };

    private void changePassword() {
        if (getActivity() == null || App.getInstance() == null || App.getInstance().getGatewayConnection() == null)
            return;

        String progressMsg = getActivity().getString(R.string.loading);
        showLoadingProgress(null, progressMsg);

        GatewayConnection gatewayConnection = App.getInstance().getGatewayConnection();
        String username = gatewayConnection.getUsername();

        // Only the gateway username is sent. On success an OK-only dialog is shown, and a failure
        // offers Retry through the same listener.
        EasyOnlineRequestHandler.recoverUserPassword(username, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                dismissLoadingDialog();
                if (getActivity() != null) {
                    showMessageDialog(getActivity().getString(R.string.login_forgot_password_dialog_title),
                            getActivity().getString(R.string.login_forgot_password_dialog_msg),
                            getActivity().getString(R.string.dialog_ok), null, null, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                if (getActivity() != null) {
                    showMessageDialog(getActivity().getString(R.string.dialog_title_server_error),
                            getActivity().getString(R.string.dialog_message_setup_generic_request_error),
                            getActivity().getString(R.string.dialog_retry),
                            getActivity().getString(R.string.dialog_cancel), changePasswordRetry, null);
                }
                // Logs the HTTP status when the server answered, otherwise the error itself.
                if (error != null && error.networkResponse != null) {
                    Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                } else {
                    Log.w(TAG, "ERROR RESPONSE: " + error);
                }
            }
        });
    }

    /**
     * Used for both the confirmation's Yes and the failure dialog's Retry, so logout can be
     * retried until it succeeds or the user cancels.
     */
    private View.OnClickListener logOutRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (getActivity() == null)
                return;

            String progressTitle = getActivity().getString(R.string.loading);
            showLoadingProgress(null, progressTitle);

            HWNotificationManager.Companion.logout(new Response.Listener<Object>() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDialog();
                    // The loading dialog is dismissed before the attach check, so it closes even
                    // when the fragment has left its activity.
                    if (getActivity() == null)
                        return;
                    MainActivity.logoutToIntro(getActivity());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    dismissLoadingDialog();
                    if (getActivity() == null)
                        return;
                    showMessageDialog(getActivity().getString(R.string.settings_connect_log_out_dialog_title),
                            getActivity().getString(R.string.settings_connect_log_out_error_dialog_message),
                            getActivity().getString(R.string.dialog_retry),
                            getActivity().getString(R.string.dialog_cancel), logOutRetry, null);
                }
            });
        }
    };

}
