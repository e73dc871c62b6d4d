/*
 * Shows a form that changes the account's display name on the server. Each onResume wires the
 * toolbar, IME and button listeners, then fakes a tap on the edit text 200 ms later to focus it.
 * Submitting requires at least 3 characters. A name equal to the one passed in just goes back. Any
 * other name is sent with editAccountInformation, using the gateway connection's username and
 * hashed password. On success the name is stored in the app settings and the screen goes back one
 * second later. On failure a dialog offers a retry that submits the current text again.
 */
package nl.daldevio.android.kitchen.settings.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.activity.BaseActivity;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;

public class SettingsUserNameEditFragment extends OverlayFragment {
    private static final String TAG = SettingsUserNameEditFragment.class.getSimpleName();

    private Toolbar toolbar;
    private ImageView userIcon;
    private AppCompatTextView userTitle;
    private AppCompatTextView userDescription;
    private AppCompatEditText userEditName;
    private AppCompatTextView errorText;
    private AppCompatButton button;

    /**
     * Holds the name passed in through the arguments, used to skip the request when the input is
     * unchanged. It is null when no argument was given.
     */
    private String currentUserName;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_edit_user_name, container,
                false);

        toolbar = rootView.findViewById(R.id.toolbar);
        userIcon = rootView.findViewById(R.id.icon);
        userTitle = rootView.findViewById(R.id.title);
        userDescription = rootView.findViewById(R.id.description);
        errorText = rootView.findViewById(R.id.errorText);
        userEditName = rootView.findViewById(R.id.editText);
        button = rootView.findViewById(R.id.nextButton);
        // The argument exists only when the hosting activity received a non-empty name.
        if (getArguments() != null && getArguments().containsKey(UserSettingsFragment.USER_NAME_VALUE_KEY)) {
            currentUserName = getArguments().getString(UserSettingsFragment.USER_NAME_VALUE_KEY);
            userEditName.setText(currentUserName);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listeners are set on every resume, and each call replaces the previous ones.
        updateView();
        showKeyboard(userEditName);
    }

    private void updateView() {
        toolbar.setNavigationIcon(R.drawable.ic_cross_small);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        userIcon.setImageResource(R.drawable.ic_user);
        userTitle.setText(R.string.name);
        userDescription.setText(R.string.account);
        userEditName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Go and Next actions, or a back key event, all submit through
                // button.performClick. That way they run the same validation as a tap. Returning
                // true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                    button.performClick();
                    if (getActivity() != null)
                        Utils.closeKeyboard(getActivity(), userEditName);
                    return true;
                }
                
                return false;
            }
        });
        
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUserNameAccount();
            }
        });
    }

    private void showErrorInvalidUserName() {
        // The 3 fills the message's format argument and matches the minimum length checked in
        // setUserNameAccount.
        errorText.setText(errorText.getContext().getString(R.string.setup_user_create_name_invalid_error, 3));
        errorText.setVisibility(View.VISIBLE);
    }

    protected void showKeyboard(final View view) {
        // The Handler is created in onResume, so it posts to that thread's looper. After 200 ms
        // the tap is sent only if the host is a running BaseActivity.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).isRunning()) {
                    if (view != null) {
                        // Simulate a tap on the view so it takes focus and opens the keyboard
                        view.dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN,
                                view.getWidth(),
                                0,
                                0));
                        // The matching ACTION_UP completes the tap. Both events sit at x equal to
                        // the view's width and y 0, which is the top-right corner.
                        view.dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP,
                                view.getWidth(),
                                0,
                                0));
                    }
                }
            }
        }, 200);
    }

    /**
     * Serves as the Retry action of the error dialog. It re-reads the edit text rather than
     * reusing the failed input.
     */
    private View.OnClickListener setUserNameRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setUserNameAccount();
        }
    };

    /**
     * The method returns silently, with no message, when the activity or gateway connection is
     * unavailable.
     */
    private void setUserNameAccount() {
        if (getActivity() == null || App.getInstance() == null || App.getInstance().getGatewayConnection() == null)
            return;

        GatewayConnection gatewayConnection = App.getInstance().getGatewayConnection();
        String username = gatewayConnection.getUsername();
        String hashedPassword = gatewayConnection.getHashedPassword();
        String input = "";

        if (userEditName.getText() != null)
            input = userEditName.getText().toString();

        String progressTitle = getActivity().getResources().getString(R.string.loading);

        // For example, "ab" (length 2) shows the invalid-name error, while "Bob" (length 3)
        // continues.
        if (!input.isEmpty() && input.length() >= 3) {
            // An unchanged name closes the screen without a network request or a loading dialog.
            if(currentUserName != null && currentUserName.equals(input)) {
                getActivity().onBackPressed();
            } else {
                showLoadingProgress(null, progressTitle);
                // A final copy lets the success callback store exactly the name that was sent.
                final String newUserName = input;

                EasyOnlineRequestHandler.editAccountInformation(username, hashedPassword, input, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        Log.d(TAG, "response");
                        // Local settings change only after the server accepts the edit, and
                        // storeSettings persists them.
                        App.getInstance().getSettings().setName(newUserName);
                        App.getInstance().getSettings().storeSettings();
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                if (getActivity() != null) {
                                    getActivity().onBackPressed();
                                }
                            }
                        };

                        Handler h = new Handler();
                        // The loading dialog is dismissed and the screen is closed 1000 ms after
                        // the response.
                        h.postDelayed(r, 1000);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the loading dialog closes and the error dialog offers Retry,
                        // which calls setUserNameRetry, and Cancel, which has no action.
                        dismissLoadingDialog();
                        if (getActivity() != null) {
                            showMessageDialog(getActivity().getString(R.string.dialog_title_server_error),
                                    getActivity().getString(R.string.dialog_message_setup_generic_request_error),
                                    getActivity().getString(R.string.dialog_retry),
                                    getActivity().getString(R.string.dialog_cancel), setUserNameRetry, null);
                        }
                        // Logs the HTTP status when the server answered, otherwise the error
                        // itself.
                        if (error != null && error.networkResponse != null) {
                            Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                        } else {
                            Log.w(TAG, "ERROR RESPONSE: " + error);
                        }
                    }
                });
            }
        } else {
            showErrorInvalidUserName();
        }
    }
}
