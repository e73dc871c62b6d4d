/*
 * Asks the user to join the device's configuration Wi-Fi network by hand in the system settings
 * and moves on once the phone is connected to it. updateView writes the network name from
 * Utils.getConfigWifi(deviceType) and the password from Utils.getConfigPassword into the title,
 * subtitle and description. Between onResume and onPause a receiver watches network state changes.
 * When the current SSID matches the configuration network, it binds to Wi-Fi through WifiBinder
 * and loads DeviceSetupFlowSelectNetworkFragment. The info icon opens a help dialog built from the
 * DeviceHelper for the current type.
 */
package nl.daldevio.android.kitchen.setup.device.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.device.DeviceHelper;
import nl.daldevio.android.kitchen.device.DeviceHelpers;
import nl.daldevio.android.kitchen.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.kitchen.wifi.WifiBinder;

public class DeviceSetupFlowWifiManuallyFragment extends BaseDeviceSetupFlowFragment {
    private static final String TAG = DeviceSetupFlowWifiManuallyFragment.class.getSimpleName();

    private ImageView menuIcon;

    /**
     * Set once the configuration network has been detected and the next page requested. It is
     * never cleared in this class, so later broadcasts to the same instance do not load the next
     * page again.
     */
    private boolean isConfigWifi;

    private View.OnClickListener menuIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                // Without a device type there is no DeviceHelper to look up, so the help dialog is
                // not shown.
                if (deviceType != null) {

                    DeviceHelper deviceHelper = DeviceHelpers.get(deviceType);
                    // The help text is filled with the device name, the factory reset label in
                    // lower case, and the reset time value turned into a string.
                    String message = getActivity().getString(R.string.setup_device_help_message,
                            getActivity().getString(deviceHelper.getDeviceNameResource()),
                            getActivity().getString(deviceHelper.getFactoryResetResource()).toLowerCase(),
                            String.valueOf(deviceHelper.getTimeResetResource()));

                    showMessageDialog(getActivity().getString(R.string.setup_device_help_title, getActivity().getString(deviceHelper.getDeviceNameResource())),
                            message,
                            getActivity().getString(R.string.dialog_ok),
                            getActivity().getString(R.string.empty),
                            null,
                            null);
                }
            }
        }
    };

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        }
    };

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Android reports the SSID of a UTF-8 named network wrapped in double quotes, so
                // the quotes are removed before comparing it with the plain name from
                // Utils.getConfigWifi.
                String currentSsid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                // Advances only when a handler exists, this instance has not advanced before, and
                // the current SSID equals the configuration network name for deviceType.
                if (setupHandler != null && !isConfigWifi && currentSsid.equals(Utils.getConfigWifi(deviceType))) {
                    if (getActivity() != null) {
                        WifiBinder.bindToWifi(getActivity());
                    }
                    setupHandler.loadDeviceSetupPage(new DeviceSetupFlowSelectNetworkFragment());
                    isConfigWifi = true;
                    Log.w(TAG, "Go next");
                } else {
                    Log.d(TAG, "Not Config Wifi yet");
                }
            } else {
                Log.d(TAG, "----No Intent----");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setup_base, container, false);

        toolbar = view.findViewById(R.id.toolbar);

        image = view.findViewById(R.id.imageSetup);
        title = view.findViewById(R.id.titleSetup);
        subTitle = view.findViewById(R.id.subtitleSetup);
        description = view.findViewById(R.id.descriptionSetup);

        menuIcon = view.findViewById(R.id.menuIcon);
        menuIcon.setOnClickListener(menuIconClickListener);

        button = view.findViewById(R.id.buttonSetup);
        button.setOnClickListener(buttonOnClickListener);
        // The action button is hidden, and the subtitle, which carries the configuration password,
        // is shown instead.
        button.setVisibility(View.GONE);
        subTitle.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
        if (getActivity() != null) {
            // NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so registering here also
            // delivers the current state right away. A user who comes back from Wi-Fi settings
            // already on the configuration network can therefore advance without waiting for a new
            // change.
            getActivity().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
        if (setupHandler != null) {
            setupHandler.setGoBack(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            // Unregistered in onPause to match the registration in onResume, so the receiver only
            // reacts while this page is resumed.
            getActivity().unregisterReceiver(wifiReceiver);
        }
        if (setupHandler != null) {
            setupHandler.setGoBack(false);
        }
    }

    private void updateView() {
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left);
        menuIcon.setImageResource(R.drawable.ic_info);
        menuIcon.setVisibility(View.VISIBLE);

        title.setText(title.getContext().getString(R.string.setup_device_wifi_manually_title, Utils.getConfigWifi(deviceType)));
        subTitle.setText(subTitle.getContext().getString(R.string.setup_device_wifi_manually_sub_title, Utils.getConfigPassword()));

        description.setText(description.getContext().getString(R.string.setup_device_wifi_manually_description, Utils.getConfigWifi(deviceType), Utils.getConfigPassword()));

        int imageDrawable = R.drawable.image_setup_wifi_settings;

        // Coffeemaker and Kettle share the purple settings image; Aerofryer, a null type and any
        // other type keep the default image.
        if (deviceType != null) {
            switch (deviceType) {
                case Coffeemaker:
                case Kettle:
                    imageDrawable = R.drawable.image_setup_wifi_settings_purple;
                    break;
            }
        }

        image.setImageResource(imageDrawable);
    }
}
