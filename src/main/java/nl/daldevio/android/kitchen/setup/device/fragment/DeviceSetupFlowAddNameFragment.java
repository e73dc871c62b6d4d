/*
 * Collects a name for the appliance being set up, stores it on the gateway through
 * EasyOnlineRequestHandler.renameAppliance, then hands the completion page to setupHandler. A
 * button tap and the keyboard's go, next and done actions both end in addNameDevice, and the
 * button is disabled first. The success, error and empty-name paths each re-enable the button. An
 * empty field shows an inline error and wiggles the field instead of sending a request. A failed
 * request opens a dialog: retry calls addNameDevice again, and skip goes straight to the
 * completion page.
 */
package nl.daldevio.android.kitchen.setup.device.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;

/**
 * Asks for the appliance's name and saves it on the gateway, then opens the completion page. A
 * failed save offers retry or skip.
 */
public class DeviceSetupFlowAddNameFragment extends BaseDeviceSetupFlowFragment {

    private static final String TAG = "DeviceSetupFlowAddNameFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigns the inherited widget fields; the listeners and helpers below read them, so this
        // must run before any click or editor action.
        view = inflater.inflate(R.layout.fragment_setup_device_add_name, container, false);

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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Wanneer we de name op het gateway hebben opgeslagen en we de gateway terug staan instellen
        // moet bovenstaande naam gevuld worden met de reeds opgeslagen naam
        editText.setText(App.getInstance().getGatewayConnection().getName());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume, so the toolbar, labels and button text are reset whenever the page
        // comes back to the front; the keyboard then opens on the name field.
        updateView();

        showKeyboard(editText);
    }

    private void updateView() {

        // Update toolbar
        toolbar.setNavigationIcon(null);

        // Update labels
        title.setText(R.string.setup_device_add_name_title);
        description.setText(R.string.setup_device_add_name_description);

        // Update button
        button.setText(R.string.next);
    }

    private void addNameDevice() {

        // Returns with no request and no change to the screen when the activity, the App instance
        // or its gateway connection is missing.
        if (getActivity() == null || App.getInstance() == null || App.getInstance().getGatewayConnection() == null) {

            return;

        } else if (!getTextFromEditText().isEmpty()) {

            // The emptiness check above uses the raw text, so a name made only of spaces passes
            // and is sent as it is. The loading dialog stays up until one of the two callbacks
            // dismisses it.
            showLoadingProgress(null, getActivity().getString(R.string.loading));

            // Sends the field's current text; the listener receives the updated gateway model,
            // whose name is only logged here.
            EasyOnlineRequestHandler.renameAppliance(App.getInstance().getGatewayConnection(), getTextFromEditText(), new Response.Listener<AuthGatewayModel>() {
                @Override
                public void onResponse(AuthGatewayModel response) {

                    Log.d(TAG, "Add Name device: " + response.getName());

                    dismissLoadingDialog();

                    enableClickButton(button);

                    // The rename result is not written back to the connection here; success only
                    // moves on to the completion page.
                    showDeviceSetupComplete();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    dismissLoadingDialog();

                    enableClickButton(button);

                    // The dialog is shown only while the fragment is attached, but the logging
                    // below runs either way. Retry resends the field's current text; skip moves on
                    // without a saved name.
                    if (getActivity() != null) {
                        showMessageDialog(getActivity().getString(R.string.dialog_title_unable_save), getActivity().getString(R.string.setup_device_add_name_skip_content),
                                getActivity().getString(R.string.dialog_retry),
                                getActivity().getString(R.string.dialog_skip), retryAddNameDevice, skipAddNameDevice);
                    }

                    // Logs the HTTP status when the server answered; otherwise it logs the error
                    // itself, which may be null.
                    if (error != null && error.networkResponse != null) {
                        Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                    } else {
                        Log.w(TAG, "ERROR RESPONSE: " + error);
                    }
                }
            });
        } else {
            // Empty input re-enables the button that the click listener disabled and shows the
            // inline error instead of sending.
            enableClickButton(button);
            showErrorEmptyName();
        }
    }

    private void showDeviceSetupComplete() {
        setupHandler.loadDeviceSetupPage(new DeviceSetupFlowCompleteFragment());
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Each of these three IME actions acts like tapping the button, and returning true
            // consumes the event; any other action returns false so the editor handles it.
            if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_DONE) {

                // Click the button
                button.performClick();

                return true;
            }

            return false;
        }
    };

    private OnClickListener buttonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button stays disabled until the success, error or empty-name path in
            // addNameDevice re-enables it.
            disableClickButton(button);
            addNameDevice();
        }
    };

    public String getTextFromEditText() {
        return editText.getText().toString();
    }

    private void showErrorEmptyName() {

        exclamation.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        // Makes the exclamation mark and the error text visible, then animates them together with
        // the field.
        errorText.setText(errorText.getContext().getString(R.string.setup_device_add_name_empty_error));
        wiggle(editText, errorText, exclamation, null);
    }

    protected OnClickListener retryAddNameDevice = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Repeats the whole flow with the field's current text, including the attachment and
            // empty-name checks.
            addNameDevice();
        }
    };

    protected OnClickListener skipAddNameDevice = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Leaves the name on the gateway unchanged and continues to the completion page.
            showDeviceSetupComplete();
        }
    };
}
