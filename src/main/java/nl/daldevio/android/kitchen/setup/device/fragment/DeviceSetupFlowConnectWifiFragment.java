/*
 * Finishes the network part of appliance setup. It disconnects from the appliance's configuration
 * network, then keeps asking the EasyOnline service to link the appliance to the account, using
 * the MAC address and link challenge held by setupHandler. A 90 s timer started in onAttach sets
 * isTimeOut, which the next attempt reads before stopping to show a dialog whose message depends
 * on statusErrorCode. On success it stores name, identifier and token on the gateway connection,
 * saves the device, sets RESULT_OK and loads the name page. onPause cancels pending handler work
 * and sets stopRequest, after which attempts and callbacks do nothing.
 */
package nl.daldevio.android.kitchen.setup.device.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.data.DeviceDataSource;
import nl.daldevio.android.kitchen.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.kitchen.wifi.WifiBinder;
import nl.daldevio.android.kitchen.wifi.WifiConfigurationOperation;
import nl.daldevio.android.kitchen.wifi.WifiConfigurationResult;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTokenModel;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

/**
 * Links the appliance to the account after leaving its configuration network. It retries until the
 * request succeeds, then moves on to the name step; once a 90 s window ends it offers retry or back.
 */
public class DeviceSetupFlowConnectWifiFragment extends BaseDeviceSetupFlowFragment {

    private static final String TAG = "DeviceSetupFlowConnectWifiFragment";
    /**
     * Set by the 90 s timer and read only at the start of linkDeviceToAccount, so the dialog
     * appears on the first attempt after the window ends, not at the moment it ends.
     */
    private boolean isTimeOut;
    /**
     * Main-thread handler that carries both the timeout runnable and the delayed retries, so
     * removeCallbacksAndMessages(null) in onPause cancels all of them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Once true, linkDeviceToAccount returns at once and both callbacks ignore their result;
     * nothing shown here sets it back to false.
     */
    private boolean stopRequest = false;
    /**
     * Holds the HTTP status of the last failed link attempt. The starting value 1 means no status
     * has been received and selects the generic message in the timeout dialog.
     */
    private Integer[] statusErrorCode = {1};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_base, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        image = view.findViewById(R.id.imageSetup);
        title = view.findViewById(R.id.titleSetup);
        description = view.findViewById(R.id.descriptionSetup);
        button = view.findViewById(R.id.buttonSetup);
        spinner = view.findViewById(R.id.progressBarSetup);

        if (getActivity() != null) {
            // Undoes the Wi-Fi binding before onActivityCreated sends the first request from this
            // page.
            WifiBinder.unbindWifi(getActivity());
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        // Disconnect from the configuration network
        configurationHandler.disconnectFromConfigurationNetwork(true);
        // The 90 s window starts here, before onActivityCreated sends the first request.
        checkTimeOutRequest();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.w(TAG, "onActivityCreated");
        // First link attempt; the error listener posts later attempts on handler.
        linkDeviceToAccount();
    }

    private void checkTimeOutRequest() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Only marks the window as over; the pending retry notices it on its next call.
                isTimeOut = true;
            }
        }, 90000);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateView();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the timer and every scheduled retry. A request already sent still calls back,
        // and the stopRequest checks then ignore it.
        handler.removeCallbacksAndMessages(null);
        stopRequest = true;
    }

    @SuppressWarnings("ConstantConditions")
    private void updateView() {
        // Update toolbar
        toolbar.setNavigationIcon(null);

        // Update labels
        title.setText(R.string.setup_device_connect_wifi_title);
        description.setText(R.string.setup_device_connect_wifi_description);

        // Update button
        button.setVisibility(View.GONE);

        // Update spinner
        spinner.setVisibility(View.VISIBLE);

        // Update image
        @DrawableRes int imageResource = R.drawable.image_setup_aerofryer_wifi;

        if (deviceType != null) {
            switch (deviceType) {
                default:
                    imageResource = R.drawable.image_setup_aerofryer_wifi;
                    break;
                case Coffeemaker:
                    imageResource = R.drawable.image_setup_coffeemaker_wifi;
                    break;
                case Kettle:
                    imageResource = R.drawable.image_setup_kettle_wifi;
                    break;
            }
        }

        image.setImageResource(imageResource);
    }

    @Override
    public void onWifiConfigurationResult(WifiConfigurationOperation operation, WifiConfigurationResult result) {

        switch (result) {
            // Losing the configuration network is expected after the disconnect in onAttach. That
            // case and the reappeared case are only logged; every other result goes to the base
            // handling.
            case DISCONNECTED:
                Log.w(TAG, "---DISCONNECTED---");
                break;

            case ERROR_NETWORK_REAPPEARED:
                Log.d(TAG, "Network reappeared");
                break;

            default:
                super.onWifiConfigurationResult(operation, result);
                break;
        }
    }

    private void linkDeviceToAccount() {

        if (stopRequest) {
            Log.w(TAG, "Stop requested, not continuing..");
            return;
        }

        if (!isTimeOut) {
            Log.d(TAG, "-- Link device to account request");

            // Credentials come from the app's gateway connection; the appliance type, MAC address
            // and challenge pair come from setupHandler.
            final GatewayConnection connection = App.getInstance().getGatewayConnection();

            EasyOnlineRequestHandler.linkApplianceToAccountWithChallenge(connection.getUsername(), connection.getHashedPassword(),
                    deviceType, setupHandler.getMacAddress(), setupHandler.getDeviceLinkChallenge(), setupHandler.getDeviceLinkChallengeResponse(),
                    new Response.Listener<AuthGatewayTokenModel>() {
                        @Override
                        public void onResponse(AuthGatewayTokenModel response) {

                            if (stopRequest) {
                                Log.w(TAG, "Stop requested, not handling..");
                                return;
                            }

                            Log.w(TAG, "RESPONSE: " + response);
                            // Fills the shared connection object in place, so later pages such as
                            // the name step read this name, identifier and token from it.
                            connection.setName(response.getName());
                            connection.setIdentifier(response.getIdentifier());
                            connection.setAuthToken(response.getToken());

                            KitchenDevice device = new KitchenDevice(connection.getIdentifier(), connection.getName());
                            App.getInstance().setLastSelectedDevice(device);


                            // requireActivity throws IllegalStateException if the fragment is no
                            // longer attached. RESULT_OK lets MainActivity boot again into Home.
                            requireActivity().setResult(Activity.RESULT_OK);
                            DeviceDataSource deviceDataSource = App.getInstance().getDeviceDataSource();

                            // Without a data source the device is not added to the list, but
                            // navigation still goes on.
                            if (deviceDataSource != null) {
                                deviceDataSource.addDevice(device);
                            }

                            // Show the add name device screen
                            showDeviceSetupAddName();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.w(TAG, "** ERROR: " + error);

                            if (stopRequest) {
                                Log.w(TAG, "Stop requested, not handling..");
                                return;
                            }

                            if (error != null && error.networkResponse != null) {


                                // Kept for the timeout dialog. For example, a last failure of 503
                                // makes the dialog use the device-unreachable message with "503"
                                // filled in.
                                statusErrorCode[0] = error.networkResponse.statusCode;

                                switch (error.networkResponse.statusCode) {

                                    // 404 and 503 are treated as the appliance not being reachable
                                    // yet and are retried after 2 s; any other status waits 6 s.
                                    case 404:
                                    case 503:
                                        Log.d(TAG, "Device unreachable, will check again...");

                                        handler.postDelayed(() -> linkDeviceToAccount(), 2000);
                                        break;

                                    default:
                                        Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                                        handler.postDelayed(() -> linkDeviceToAccount(), 6000);
                                        break;
                                }
                            } else {
                                // No HTTP response: statusErrorCode keeps its previous value and
                                // the next attempt follows after 2 s.
                                Log.d(TAG, "Not an HTTP error; retrying...");

                                handler.postDelayed(() -> linkDeviceToAccount(), 2000);
                            }
                        }
                    });
        } else {

            // Reset before the dialog is shown, so a retry from it can send requests again until
            // the new timer fires.
            isTimeOut = false;

            final String errorString;

            // When detached, no dialog appears and no retry is scheduled, so the loop ends here.
            if (getActivity() == null) return;
            // The value 1 gives the generic message. 404 or 503 gives the unreachable message, and
            // any other code gives the general error message; both carry the code as text.
            switch (statusErrorCode[0]) {
                case 1:
                    errorString = getActivity().getString(R.string.dialog_message_setup_generic_request_error);
                    break;

                case 404:
                case 503:
                    errorString = getActivity().getString(R.string.dialog_request_error_device_unreachable_message, statusErrorCode[0].toString());
                    break;

                default:
                    errorString = getActivity().getString(R.string.dialog_request_error_message, statusErrorCode[0].toString());
                    break;
            }
            // Retry starts a new window and the loop again; back runs the inherited restartSetup
            // listener.
            showMessageDialog(getActivity().getString(R.string.dialog_title_server_error), errorString,
                    getActivity().getString(R.string.dialog_retry),
                    getActivity().getString(R.string.dialog_back), retryLinkDeviceToAccount, restartSetup);

        }
    }

    /* Listeners */
    private OnClickListener retryLinkDeviceToAccount = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The timer must start again because isTimeOut was already reset. Without it, this
            // retry loop would have no time limit.
            checkTimeOutRequest();
            linkDeviceToAccount();
        }
    };

    private void showDeviceSetupAddName() {

        // When setupHandler is null nothing happens and the page stays as it is.
        if (setupHandler != null) {
            setupHandler.loadDeviceSetupPage(new DeviceSetupFlowAddNameFragment());
        }
    }
}
