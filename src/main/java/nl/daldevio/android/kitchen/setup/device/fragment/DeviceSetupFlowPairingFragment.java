/*
 * Shows the pairing-mode instructions for the chosen device type and watches Wi-Fi state
 * broadcasts while visible. When the connected SSID, with quotes stripped, equals
 * Utils.getConfigWifi(deviceType), the receiver binds to Wi-Fi and loads the network selection
 * page, at most once per instance. The main button skips this and opens the manual Wi-Fi page
 * instead. Configuration results other than CONNECTED restore the button, hide the spinner, clear
 * pairing mode and defer to the base class.
 */
package nl.daldevio.android.kitchen.setup.device.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.kitchen.wifi.WifiBinder;
import nl.daldevio.android.kitchen.wifi.WifiConfigurationOperation;
import nl.daldevio.android.kitchen.wifi.WifiConfigurationProgress;
import nl.daldevio.android.kitchen.wifi.WifiConfigurationResult;

public class DeviceSetupFlowPairingFragment extends BaseDeviceSetupFlowFragment {

    private static final String TAG = "DeviceSetupFlowPairingFragment";

    /**
     * Set to true once the configuration network is detected and never reset in this class, so
     * later broadcasts do not load the selection page a second time.
     */
    private boolean isConfigWifi;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_base, container, false);

        this.image = view.findViewById(R.id.imageSetup);
        this.title = view.findViewById(R.id.titleSetup);
        this.description = view.findViewById(R.id.descriptionSetup);
        this.button = view.findViewById(R.id.buttonSetup);
        this.spinner = view.findViewById(R.id.progressBarSetup);

        this.button.setOnClickListener(this.buttonOnClickListener);
        return view;
    }

    @Override
    public void onResume () {
        super.onResume();

        updateView();

        if (getActivity() != null) {
            // Registration in onResume is paired with unregistration in onPause, so the receiver
            // only acts while the fragment is visible.
            getActivity().registerReceiver(this.wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }

        if (this.setupHandler != null) {
            this.setupHandler.setGoBack(true);
        }
    }

    @Override
    public void onPause () {
        super.onPause();

        if (getActivity() != null) {
            getActivity().unregisterReceiver(this.wifiReceiver);
        }

        if (this.setupHandler != null) {
            this.setupHandler.setGoBack(false);
        }
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();

        if (this.setupHandler != null) {
            // Pairing mode is cleared when the view goes away, even if no configuration result
            // arrived.
            this.setupHandler.setPairingMode(false);
        }
    }

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            if (setupHandler != null) {
                // Continue with the manual Wi-Fi setup
                setupHandler.loadDeviceSetupPage(new DeviceSetupFlowWifiManuallyFragment());
            }
        }
    };

    private void updateView () {
        // Set toolbar hint
        this.toolbar.setNavigationIcon(R.drawable.ic_chevron_left);

        this.button.setText(R.string.next);
        this.title.setText(R.string.setup_device_pairing_mode_title);

        int imageId = R.drawable.image_setup_device_pairing_mode;
        int infoId = R.string.setup_device_pairing_mode_description;

        // Coffeemaker and Kettle each get their own image and text; other types, or a null type,
        // keep the default pairing content.
        if (this.deviceType != null) {
            switch (this.deviceType) {
                case Coffeemaker:
                    imageId = R.drawable.image_setup_device_pairing_mode_purple;
                    infoId = R.string.setup_device_coffeemaker_pairing_description;
                    break;

                case Kettle:
                    imageId = R.drawable.image_setup_kettle_pairing_mode;
                    infoId = R.string.setup_device_kettle_pairing_mode_description;
                    break;
            }
        }

        this.image.setImageResource(imageId);
        this.description.setText(infoId);
    }

    /**
     * Swaps the button for the spinner and marks pairing mode before asking the configuration
     * handler to join. onWifiConfigurationResult undoes this for every result except CONNECTED.
     */
    private void connectToDeviceWifi () {
        this.spinner.setVisibility(View.VISIBLE);
        this.button.setVisibility(View.INVISIBLE);
        this.setupHandler.setPairingMode(true);

        this.configurationHandler.connectToConfigurationNetwork();
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
            // Ignores null intents and any action other than a network state change.
            if (intent == null || intent.getAction() == null || !intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Log.v(TAG, "----No Intent----");
                return;
            }

            // getSSID wraps a UTF-8 name in double quotes, so the quotes are removed before
            // comparing. For example, "\"Net\"" becomes "Net".
            String networkSSID = wifiManager.getConnectionInfo().getSSID().replace("\"", "");

            if (setupHandler != null && !isConfigWifi && networkSSID.equals(Utils.getConfigWifi(deviceType))) {
                if (getActivity() != null) {
                    // The Wi-Fi binding happens before the next page is loaded.
                    WifiBinder.bindToWifi(getActivity());
                }

                setupHandler.loadDeviceSetupPage(new DeviceSetupFlowSelectNetworkFragment());

                isConfigWifi = true;

                Log.w(TAG, "Go next");

            } else {
                Log.v(TAG, "Not Config Wifi yet");
            }
        }
    };

    @Override
    public void onWifiConfigurationProgress (WifiConfigurationOperation operation, WifiConfigurationProgress progress) {
        super.onWifiConfigurationProgress(operation, progress);

        Log.d(TAG, "Progress: " + progress);
    }

    @Override
    public void onWifiConfigurationResult (WifiConfigurationOperation operation, WifiConfigurationResult result) {
        Log.v(TAG, "---- Result: " + result);

        // CONNECTED only logs, and the spinner stays up until the broadcast receiver sees the
        // configuration SSID. Any other result resets the view and then runs the base handling.
        switch (result) {
            case CONNECTED:
                Log.w(TAG, "****CONNECTED");
                break;

            default:
                this.spinner.setVisibility(View.INVISIBLE);
                this.button.setVisibility(View.VISIBLE);
                this.setupHandler.setPairingMode(false);
                super.onWifiConfigurationResult(operation, result);
                break;
        }
    }
}
