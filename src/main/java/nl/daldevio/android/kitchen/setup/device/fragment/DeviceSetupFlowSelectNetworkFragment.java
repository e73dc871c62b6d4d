/*
 * Runs the network step of appliance setup as one view with two modes, chosen by whether
 * selectedNetworkName is set: a list mode that asks the appliance for the networks it sees, and a
 * password mode that sends the chosen SSID, password and link challenge. updateView redraws the
 * whole page from the fields networks, loadingNetworks and selectedNetworkName, so every listener
 * changes those fields first and then calls it. onResume starts the first list request only when
 * no answer has arrived and none is running; the button and the error dialog's retry start later
 * ones. A successful configure stores the appliance's answer in the setup handler before the
 * connect page opens.
 */
package nl.daldevio.android.kitchen.setup.device.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.setup.device.adapter.WifiNetworkSelectAdapter;
import nl.daldevio.android.kitchen.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.link.library.deviceconfig.DeviceConfigRequestHandler;
import nl.daldevio.android.link.library.deviceconfig.wifi.WifiConfigurationResponse;
import nl.daldevio.android.link.library.deviceconfig.wifi.WifiNetwork;

/**
 * Shown while the phone is on the appliance's configuration Wi-Fi. It asks the appliance for the
 * Wi-Fi networks it sees, lets the user pick the home network and enter its password, and sends
 * network, password and link challenge to the appliance. The appliance's MAC address and challenge
 * response are kept in the flow for the link step on the next page.
 */
public class DeviceSetupFlowSelectNetworkFragment extends BaseDeviceSetupFlowFragment {

    private static final String TAG = "DeviceSetupFlowSelectNetworkFragment";

    /**
     * Only the chosen SSID is saved across recreation. A new instance starts with networks null,
     * so onResume asks the appliance for the list again; the typed password is not saved here.
     */
    private static final String SAVE_STATE_SELECTED_NETWORK = "selected_network_name";

    /**
     * WPA keys are 8 to 63 characters. An empty password is allowed for open networks.
     */
    private static final int MIN_WIFI_PASSWORD_LENGTH = 8;

    private RecyclerView networkList;
    private TextView emptyText;
    private View passwordGroup;
    private WifiNetworkSelectAdapter adapter;

    /**
     * Null until the appliance has answered; the list is only requested once per view unless the
     * user searches again.
     */
    private List<WifiNetwork> networks;
    /**
     * True from the start of a list request until either of its listeners runs. It keeps onResume
     * and the search button from starting a second request, and it decides whether the spinner or
     * the list shows.
     */
    private boolean loadingNetworks;

    /**
     * SSID picked from the list. While set, the page shows the password field.
     */
    private String selectedNetworkName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // A restored SSID opens the password step straight away, without going through the
            // list.
            selectedNetworkName = savedInstanceState.getString(SAVE_STATE_SELECTED_NETWORK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_setup_device_select_network, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        title = view.findViewById(R.id.titleSetup);
        description = view.findViewById(R.id.descriptionSetup);
        spinner = view.findViewById(R.id.progressBarSetup);
        networkList = view.findViewById(R.id.wifiNetworkList);
        emptyText = view.findViewById(R.id.emptyTextSetup);
        passwordGroup = view.findViewById(R.id.passwordGroupSetup);
        editText = view.findViewById(R.id.passwordTextSetup);
        errorText = view.findViewById(R.id.errorTextSetup);
        exclamation = view.findViewById(R.id.exclamation);
        button = view.findViewById(R.id.buttonSetup);

        // networks outlives the view when only the view is rebuilt, so the adapter starts from the
        // last answer instead of an empty list that would need a new request.
        adapter = new WifiNetworkSelectAdapter(getActivity(),
                networks != null ? networks : new ArrayList<WifiNetwork>(), networkClickListener);
        networkList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        networkList.setAdapter(adapter);

        editText.setOnEditorActionListener(editorActionListener);
        button.setOnClickListener(buttonOnClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Draws the page first; requestWifiNetworks redraws it again once loadingNetworks is true.
        updateView();

        // Asked once; a failed or empty answer is asked again through the retry dialog or the
        // search button.
        if (networks == null && !loadingNetworks) {
            requestWifiNetworks();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_STATE_SELECTED_NETWORK, selectedNetworkName);
    }

    private void updateView() {
        // Guards calls made before onCreateView has bound the views, since every branch below
        // touches them.
        if (toolbar == null) {
            return;
        }

        if (selectedNetworkName != null) {
            // Password step: the back arrow returns to the list instead of leaving setup.
            toolbar.setNavigationIcon(R.drawable.ic_chevron_left);
            // The handler clears selectedNetworkName, which brings back the list without asking
            // the appliance again.
            toolbar.setNavigationOnClickListener(passwordBackClickListener);

            title.setText(title.getContext().getString(R.string.page_setup_device_network_password_title, selectedNetworkName));
            description.setText(R.string.page_setup_device_network_password_description);

            networkList.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            passwordGroup.setVisibility(View.VISIBLE);

            button.setVisibility(View.VISIBLE);
            button.setText(R.string.next);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_cross_small);
            // The cross uses the base class's listener and leaves the network step.
            toolbar.setNavigationOnClickListener(backClickListener);

            title.setText(R.string.page_setup_device_select_network_title);
            description.setText(description.getContext().getString(R.string.page_setup_device_select_network_description, Utils.getConfigWifi(deviceType)));

            passwordGroup.setVisibility(View.GONE);
            hideError();

            // Four cases follow. While loading, only the spinner shows. After an answer with two
            // networks, only the list shows. After an empty answer, only the empty text shows.
            // Before any answer and with no request running, all three stay hidden.
            boolean hasNetworks = networks != null && !networks.isEmpty();
            spinner.setVisibility(loadingNetworks ? View.VISIBLE : View.GONE);
            networkList.setVisibility(!loadingNetworks && hasNetworks ? View.VISIBLE : View.GONE);
            emptyText.setVisibility(!loadingNetworks && networks != null && !hasNetworks ? View.VISIBLE : View.GONE);

            // The button searches again; hidden while a search runs.
            button.setVisibility(loadingNetworks ? View.GONE : View.VISIBLE);
            button.setText(R.string.page_setup_device_select_network_search_again);
        }
    }

    private void requestWifiNetworks() {
        // Set before updateView so that the spinner shows and the search button hides before the
        // request goes out.
        loadingNetworks = true;
        updateView();

        DeviceConfigRequestHandler.requestWifiNetworks(
                new Response.Listener<WifiNetwork[]>() {
                    @Override
                    public void onResponse(WifiNetwork[] response) {
                        loadingNetworks = false;
                        // A null answer becomes an empty list. After any answer, networks is never
                        // null, so onResume stops asking and the user sees the empty text with the
                        // search button.
                        networks = response != null ? new ArrayList<>(Arrays.asList(response)) : new ArrayList<WifiNetwork>();
                        Log.d(TAG, "Networks received: " + networks.size());
                        // The adapter is still null only if the answer arrives before onCreateView
                        // has run.
                        if (adapter != null) {
                            adapter.setWifiNetworkList(networks);
                        }
                        updateView();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingNetworks = false;
                        logError(error);
                        updateView();
                        // networks keeps its earlier value, which is null on a first failure. A
                        // later onResume therefore asks again even if the dialog is closed.
                        showApplianceErrorDialog(retryRequestWifiNetworks);
                    }
                });
    }

    private void configureWifi() {
        // Each early return enables the button again, because the caller disabled it before
        // calling here.
        if (getActivity() == null || setupHandler == null || selectedNetworkName == null) {
            enableClickButton(button);
            return;
        }

        Utils.closeKeyboard(getActivity(), editText);
        // Copied into a final local so the listener stores the SSID that was actually sent, even
        // if the user goes back to the list while waiting.
        final String ssid = selectedNetworkName;
        final String password = editText.getText() != null ? editText.getText().toString() : "";

        // For example, "abc" (3 characters) is rejected, "" passes for an open network, and
        // "abcdefgh" (8 characters) passes. No upper length is checked here.
        if (!password.isEmpty() && password.length() < MIN_WIFI_PASSWORD_LENGTH) {
            enableClickButton(button);
            showError(getActivity().getString(R.string.page_setup_device_network_password_invalid_error, MIN_WIFI_PASSWORD_LENGTH));
            return;
        }

        hideError();
        // Both listeners below dismiss this dialog, and both enable the button again.
        showLoadingProgress(null, getActivity().getString(R.string.loading));

        DeviceConfigRequestHandler.configureWifi(ssid, password, setupHandler.getDeviceLinkChallenge(),
                new Response.Listener<WifiConfigurationResponse>() {
                    @Override
                    public void onResponse(WifiConfigurationResponse response) {
                        dismissLoadingDialog();
                        enableClickButton(button);

                        // Checked again because the answer arrives later, after the check at the
                        // top of the method.
                        if (setupHandler == null) {
                            return;
                        }

                        // Stored before the next page loads, because the link request there reads
                        // them from the flow.
                        setupHandler.setWifiNetworkName(ssid);
                        setupHandler.setMacAddress(response.getMacAddress());
                        setupHandler.setDeviceLinkChallengeResponse(response.getChallengeResponse());

                        // The handler swaps in the next page; this fragment does no further work.
                        setupHandler.loadDeviceSetupPage(new DeviceSetupFlowConnectWifiFragment());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoadingDialog();
                        enableClickButton(button);
                        logError(error);
                        showApplianceErrorDialog(retryConfigureWifi);
                    }
                });
    }

    /**
     * Retry runs the failed request again; close leaves the page as it is.
     */
    private void showApplianceErrorDialog(View.OnClickListener retry) {
        if (getActivity() != null) {
            // Both requests share this dialog; only the retry listener differs. Close passes null
            // and leaves the page as it is.
            showMessageDialog(getActivity().getString(R.string.dialog_title_server_error),
                    getActivity().getString(R.string.page_setup_device_select_network_error, Utils.getConfigWifi(deviceType)),
                    getActivity().getString(R.string.dialog_retry),
                    getActivity().getString(R.string.dialog_close),
                    retry, null);
        }
    }

    private void logError(VolleyError error) {
        // When the server answered, only its HTTP status is logged. Otherwise the error itself is
        // logged, for example a timeout or no connection, and a null error prints as "null".
        if (error != null && error.networkResponse != null) {
            Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
        } else {
            Log.w(TAG, "ERROR RESPONSE: " + error);
        }
    }

    private void showError(String message) {
        exclamation.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);
        // Animates the field and the error views together to draw the eye to the message.
        wiggle(editText, errorText, exclamation, null);
    }

    private void hideError() {
        // Null checks let updateView call this even when some views are absent.
        if (exclamation != null) exclamation.setVisibility(View.GONE);
        if (errorText != null) errorText.setVisibility(View.GONE);
    }

    /* Listeners */

    private View.OnClickListener networkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each row carries its WifiNetwork as the tag.
            if (v.getTag() instanceof WifiNetwork) {
                // Picking a network clears any password typed for an earlier choice and switches
                // the page to password mode.
                selectedNetworkName = ((WifiNetwork) v.getTag()).getName();
                editText.setText("");
                updateView();
                showKeyboard(editText);
            }
        }
    };

    private View.OnClickListener passwordBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                Utils.closeKeyboard(getActivity(), editText);
            }
            // networks is kept, so the list comes back at once without a new request.
            selectedNetworkName = null;
            updateView();
        }
    };

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One button serves both modes. In password mode it sends the configuration; in list
            // mode it searches again.
            if (selectedNetworkName != null) {
                // Unclickable until the appliance answers.
                disableClickButton(button);
                configureWifi();
            } else if (!loadingNetworks) {
                requestWifiNetworks();
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Go, Next and Done all act as a button tap, so the mode check and the disabling
            // happen in one place. Returning true consumes the action so the keyboard does not
            // also move focus.
            if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                button.performClick();
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener retryRequestWifiNetworks = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs the full request again, including the spinner and the button hiding.
            requestWifiNetworks();
        }
    };

    private View.OnClickListener retryConfigureWifi = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Mirrors the button listener so that configureWifi's calls that enable the button
            // always follow a call that disabled it.
            disableClickButton(button);
            configureWifi();
        }
    };
}
