/*
 * Runs the location step of device setup. The main button checks that the GPS provider is on and
 * that fine location permission is held. It then fetches a device link challenge from the gateway
 * and hands it to the setup handler, which loads the pairing page. A click disables both buttons.
 * The dialog listeners, a permission denial, the request callbacks, the no-internet branch and
 * onPause re-enable them. When permission has to be asked for, the flow continues in
 * onRequestPermissionsResult, which either resumes the challenge request or offers the app
 * settings screen.
 */
package nl.daldevio.android.kitchen.setup.device.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntDef;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.response.EasyOnlineDevicesResponse;

public class DeviceSetupFlowLocationServicesFragment extends BaseDeviceSetupFlowFragment {

    private static final String TAG = "DeviceSetupFlowLocationServicesFragment";

    /**
     * Values returned by getPermissionStatus. DENIED means refused while a rationale may still be
     * shown. BLOCKED_OR_NEVER_ASKED covers both a permission never requested and a permanent
     * refusal, because shouldShowRequestPermissionRationale returns false in both cases.
     */
    public static final int GRANTED = 0;
    public static final int DENIED = 1;
    public static final int BLOCKED_OR_NEVER_ASKED = 2;

    /**
     * Request code matched in onRequestPermissionsResult. Results carrying any other code fall
     * through the switch and are ignored.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the option layout, which supplies a second button besides the main one.
        View view = inflater.inflate(R.layout.fragment_setup_option, container, false);

        this.image = view.findViewById(R.id.imageSetup);
        this.title = view.findViewById(R.id.titleSetup);
        this.description = view.findViewById(R.id.descriptionSetup);
        this.button = view.findViewById(R.id.buttonSetup);
        this.buttonOption = view.findViewById(R.id.buttonSetupOption);

        // The listener fields are initialised when the fragment is constructed, so they are
        // already non-null when they are attached here.
        this.button.setOnClickListener(this.buttonOnClickListener);
        this.buttonOption.setOnClickListener(this.buttonOptionOnClickListener);

        return view;
    }

    @Override
    public void onResume () {
        super.onResume();

        // Texts and image are reapplied on every resume, not only when the view is created.
        updateView();

        if (this.setupHandler != null) {
            this.setupHandler.setGoBack(true);
        }
    }

    @Override
    public void onPause () {
        super.onPause();

        // Buttons left disabled by a click, for example while a system dialog or settings screen
        // covered the fragment, are enabled again when it pauses.
        enableClickButton(this.button);
        enableClickButton(this.buttonOption);

        if (this.setupHandler != null) {
            this.setupHandler.setGoBack(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        Log.d(TAG, "check : " + requestCode + permissions + grantResults);

        switch (requestCode) {
            // Only ACCESS_FINE_LOCATION is requested with this code, so grantResults[0] alone
            // decides. An empty array from a cancelled request takes the deny branch.
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "allow");
                    requestDeviceLinkChallenge();

                } else {
                    Log.d(TAG, "deny");

                    // No further request follows on this branch, so the buttons are released here.
                    enableClickButton(this.button);
                    enableClickButton(this.buttonOption);

                    // deny permission
                    if (getActivity() != null) {
                        // The positive button runs goToAppSettings. The close button has no
                        // listener, which is fine because the buttons were already re-enabled
                        // above.
                        showMessageDialog(getString(R.string.location_permission),
                                getString(R.string.setup_device_pairing_mode_location_permissions),
                                getString(R.string.button_title_go_to_app_settings),
                                getString(R.string.dialog_close),
                                this.goToAppSettings, null);

                    }
                }
            }
        }
    }

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            // Both buttons stay disabled until a later callback re-enables them, so a second tap
            // cannot start a parallel check or request.
            disableClickButton(button);
            disableClickButton(buttonOption);

            if (getActivity() != null) {
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                if (locationManager != null) {
                    // Check if location is enabled
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                        // Only the GPS provider is checked; other location providers being enabled
                        // does not pass this test.
                        @PermissionStatus
                        int status = getPermissionStatus(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                        // GRANTED goes straight to the challenge request. Both other statuses
                        // trigger the system prompt, and its outcome arrives in
                        // onRequestPermissionsResult.
                        switch (status) {
                            case GRANTED :
                                requestDeviceLinkChallenge();
                                break;

                            case DENIED :
                            case BLOCKED_OR_NEVER_ASKED :
                                checkLocationPermission();
                                break;
                        }
                    } else {
                        // Location is off, so a dialog offers the system location settings. Both
                        // of its buttons re-enable the main buttons through their listeners.
                        showMessageDialog(getActivity().getString(R.string.dialog_title_enabled_location),
                                getActivity().getString(R.string.dialog_content_enable_location_service),
                                getActivity().getString(R.string.dialog_location_settings),
                                getActivity().getString(R.string.dialog_close),
                                goToLocationSettings, closeDialog);
                    }
                }

            }
        }
    };

    private View.OnClickListener buttonOptionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            // Opens an external help page in a browser as a new task. The setup flow is not
            // advanced, and the buttons are left untouched.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.davdroid.com/faq/wifi-ssid-restriction-location-permission/"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            if (getActivity() != null) {
                getActivity().overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
            }
        }
    };

    private View.OnClickListener goToLocationSettings = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            // The buttons are enabled before leaving because nothing resumes automatically
            // afterwards: the user must tap the main button again once location is on.
            enableClickButton(button);
            enableClickButton(buttonOption);

            if (getActivity() != null) {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getActivity().startActivity(myIntent);
            }
        }
    };

    private final View.OnClickListener goToAppSettings = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            enableClickButton(button);
            enableClickButton(buttonOption);

            if (getActivity() != null) {
                Intent myIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package URI holding this app's package name makes the settings screen open
                // this app's detail page.
                myIntent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(myIntent);
            }
        }
    };

    private View.OnClickListener closeDialog = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            enableClickButton(button);
            enableClickButton(buttonOption);
        }
    };

    /**
     * Resets all texts and the image. Coffeemaker and Kettle get the purple image; any other type,
     * or a null type, keeps the default image.
     */
    private void updateView () {
        // Set toolbar hint
        this.toolbar.setNavigationIcon(R.drawable.ic_chevron_left);

        this.button.setText(R.string.next);
        this.buttonOption.setText(R.string.setup_device_location_services_button);
        this.title.setText(R.string.setup_device_location_services_title);
        this.description.setText(R.string.setup_device_location_services_description);

        int image = R.drawable.image_setup_location_services;
        if (this.deviceType != null) {
            switch (this.deviceType) {
                case Coffeemaker:
                case Kettle:
                    image = R.drawable.image_setup_location_services_purple;
                    break;
            }
        }
        this.image.setImageResource(image);
    }

    // Request challenge
    private void requestDeviceLinkChallenge () {
        // AsyncTask.execute runs the runnable on a background executor, so the internet check does
        // not run on the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Check is Internet is accessible
                if (hasInternetAccess()) {
                    // If either the app instance or its gateway connection is missing, no request
                    // is sent and the buttons are not re-enabled here.
                    if (App.getInstance() != null) {
                        if (App.getInstance().getGatewayConnection() != null) {
                            // Send request challenge
                            GatewayConnection gatewayConnection = App.getInstance().getGatewayConnection();
                            // The request is authenticated with the username and hashed password
                            // held by the stored gateway connection.
                            EasyOnlineRequestHandler.requestDevices(gatewayConnection.getUsername(),
                                    gatewayConnection.getHashedPassword(),
                                    new Response.Listener<EasyOnlineDevicesResponse>() {
                                        @Override
                                        public void onResponse(EasyOnlineDevicesResponse response) {
                                            // Store the challenge and continue to pairing
                                            if (setupHandler != null) {
                                                setupHandler.setDeviceLinkChallenge(response.getDeviceLinkChallenge());
                                                setupHandler.loadDeviceSetupPage(new DeviceSetupFlowPairingFragment());
                                                // Buttons are re-enabled only when a setup handler
                                                // exists; without one the response is dropped.
                                                enableClickButton(button);
                                                enableClickButton(buttonOption);
                                                Log.d(TAG, "Response requestDeviceLinkChallenge received");
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError response) {
                                            // Errors only re-enable the buttons and log the HTTP
                                            // status when there is a network response; no dialog
                                            // is shown to the user.
                                            enableClickButton(button);
                                            enableClickButton(buttonOption);
                                            if (response != null) {
                                                if (response.networkResponse != null) {
                                                    Log.d(TAG, "CHECK STATUS CODE ERROR requestDeviceLinkChallenge: " + response.networkResponse.statusCode);
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                    }

                } else {
                    // This branch runs on the background thread, but the dialog and button changes
                    // touch views, so they are posted to the main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            enableClickButton(button);
                            enableClickButton(buttonOption);
                            if (getActivity() != null) {
                                showMessageDialog(getActivity().getString(R.string.state_no_connection),
                                        getActivity().getString(R.string.dialog_content_wifi_no_internet_access_error),
                                        getActivity().getString(R.string.dialog_ok), null, null, null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * On API 23 and above, the fragment's own requestPermissions is used, so the result is
     * delivered to this fragment's onRequestPermissionsResult. Below that, the request goes
     * through ActivityCompat on the activity, so any result is delivered to the activity instead.
     */
    public void checkLocationPermission() {
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);

            } else{
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }
    }

    /**
     * Source retention is enough for lint to check that only the three status constants are
     * assigned where this annotation is used.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({GRANTED, DENIED, BLOCKED_OR_NEVER_ASKED})
    public @interface PermissionStatus{}

    /**
     * Worked cases: permission not held and rationale false gives BLOCKED_OR_NEVER_ASKED; not held
     * and rationale true gives DENIED; held gives GRANTED without consulting the rationale.
     */
    @PermissionStatus
    public static int getPermissionStatus(Activity activity, String androidPermissionName) {
        if(ContextCompat.checkSelfPermission(activity, androidPermissionName) != PackageManager.PERMISSION_GRANTED){
            if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, androidPermissionName)){
                return BLOCKED_OR_NEVER_ASKED;
            }
            return DENIED;
        }
        return GRANTED;
    }
}
