/*
 * Runs a multi-page device setup flow as fragments in one container and serves as the shared
 * handler those pages call. Pages store the chosen device type, wifi network name, MAC address,
 * link challenge and response and several flags here; the strings, the manual-wifi flag and the
 * type are kept across recreation through the saved-instance bundle. On each resume it listens to
 * local broadcasts and, after a short delay, starts and binds the wifi configuration service, and
 * on pause it undoes both. Pages drive the service through connect and disconnect calls that set
 * an operation, and receive its result and progress broadcasts through the single listener they
 * register.
 */
package nl.daldevio.android.kitchen.setup.device.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.activity.BaseActivity;
import nl.daldevio.android.kitchen.main.MainActivity;
import nl.daldevio.android.kitchen.setup.device.base.IDeviceSetupFlowHandler;
import nl.daldevio.android.kitchen.setup.device.base.WifiConfigurationHandler;
import nl.daldevio.android.kitchen.setup.device.base.WifiConfigurationListener;
import nl.daldevio.android.kitchen.setup.device.fragment.DeviceSetupFlowAddNameFragment;
import nl.daldevio.android.kitchen.setup.device.fragment.DeviceSetupFlowCompleteFragment;
import nl.daldevio.android.kitchen.setup.device.fragment.DeviceSetupFlowConnectWifiFragment;
import nl.daldevio.android.kitchen.setup.device.fragment.DeviceSetupFlowPairingFragment;
import nl.daldevio.android.kitchen.setup.device.fragment.DeviceSetupFlowSelectTypeFragment;
import nl.daldevio.android.kitchen.util.DialogUtil;
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.kitchen.wifi.DeviceWifiConfigurationService;
import nl.daldevio.android.kitchen.wifi.WifiBinder;
import nl.daldevio.android.kitchen.wifi.WifiConfigurationOperation;
import nl.daldevio.android.kitchen.wifi.WifiConfigurationProgress;
import nl.daldevio.android.kitchen.wifi.WifiConfigurationResult;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class DeviceSetupFlowActivity extends BaseActivity implements IDeviceSetupFlowHandler, WifiConfigurationHandler {

    /**
     * Keys under which onSaveInstanceState stores the flow's state and onCreate reads it back;
     * goBack, addMyDevice and pairingMode are not among them, so after recreation they start from
     * their defaults (addMyDevice is re-read from the intent).
     */
    private static final String SAVE_STATE_WIFI_NETWORK_NAME = "wifi_network_name";
    private static final String SAVE_STATE_MAC_ADDRESS = "mac_address";
    private static final String SAVE_STATE_DEVICE_LINK_CHALLENGE = "device_link_challenge";
    private static final String SAVE_STATE_DEVICE_LINK_CHALLENGE_RESPONSE = "device_link_challenge_response";
    private static final String SAVE_STATE_WIFI_MANUALLY = "wifi_manually";
    private static final String SAVE_STATE_DEVICE_TYPE = "device_type";
    private static final String TAG = DeviceSetupFlowActivity.class.getSimpleName();

    /**
     * Set when the bound service connects and cleared when it disconnects; every call into it
     * checks for null, so requests made before the connection are dropped.
     */
    private DeviceWifiConfigurationService wifiConfigurationService;
    private String wifiNetworkName;
    private String macAddress;
    private String deviceLinkChallenge;
    private String deviceLinkChallengeResponse;
    /**
     * Holds one listener at a time: a newly registered page replaces the previous one, and
     * broadcasts that arrive while it is null are dropped.
     */
    private WifiConfigurationListener wifiConfigurationListener;
    /**
     * Maintained by the bindService and unbindService overrides below, so onPause knows whether
     * there is a binding to release.
     */
    private boolean boundToService = false;
    /**
     * Runs the delayed service start posted in onResume; onPause clears all of its pending
     * callbacks.
     */
    private final Handler bindHandler = new Handler();
    private AuthGatewayTypeEnum deviceType;

    /**
     * When true, back walks through the page stack; when false, back opens the cancel-setup dialog
     * or, on the connect-wifi page, does nothing.
     */
    private boolean goBack;
    private boolean addMyDevice;
    private boolean pairingMode;
    private boolean wifiManually;
    /**
     * Kept so it can be dismissed on pause and whenever the back stack changes, leaving no dialog
     * over a page it no longer belongs to.
     */
    private MaterialDialog warningDialog;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The type is passed to the service on connection only if it is already known;
            // connectToConfigurationNetwork passes it again for the case where the type is picked
            // after the connection.
            wifiConfigurationService = ((DeviceWifiConfigurationService.ServiceBinder) service).getService();
            if (wifiConfigurationService != null && getDeviceType() != null) {
                wifiConfigurationService.setDeviceType(getDeviceType());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            wifiConfigurationService = null;
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w(TAG, "Received " + intent.getAction() + ": " + intent.getExtras());

            // Broadcasts are ignored until a page registers a listener; each case reads the
            // operation plus either a result or a progress extra and forwards them unchanged.
            if (wifiConfigurationListener != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.daldevio.kitchen.wifi.CONFIG_RESULT": {
                        WifiConfigurationOperation operation = (WifiConfigurationOperation) intent.getSerializableExtra("operation");
                        WifiConfigurationResult result = (WifiConfigurationResult) intent.getSerializableExtra("result");
                        wifiConfigurationListener.onWifiConfigurationResult(operation, result);
                        break;
                    }
                    case "com.daldevio.kitchen.wifi.CONFIG_PROGRESS": {
                        WifiConfigurationOperation operation = (WifiConfigurationOperation) intent.getSerializableExtra("operation");
                        WifiConfigurationProgress progress = (WifiConfigurationProgress) intent.getSerializableExtra("progress");
                        wifiConfigurationListener.onWifiConfigurationProgress(operation, progress);
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // State is restored before super.onCreate, which recreates the saved fragments, so those
        // pages find the values in place when they query the handler. Each string falls back to
        // the field's current value, which is still null at this point.
        if (savedInstanceState != null) {
            wifiNetworkName = savedInstanceState.getString(SAVE_STATE_WIFI_NETWORK_NAME, wifiNetworkName);
            macAddress = savedInstanceState.getString(SAVE_STATE_MAC_ADDRESS, macAddress);
            deviceLinkChallenge = savedInstanceState.getString(SAVE_STATE_DEVICE_LINK_CHALLENGE, deviceLinkChallenge);
            deviceLinkChallengeResponse = savedInstanceState.getString(SAVE_STATE_DEVICE_LINK_CHALLENGE_RESPONSE, deviceLinkChallengeResponse);
            wifiManually = savedInstanceState.getBoolean(SAVE_STATE_WIFI_MANUALLY, false);
            deviceType = (AuthGatewayTypeEnum) savedInstanceState.getSerializable(SAVE_STATE_DEVICE_TYPE);
        }

        super.onCreate(savedInstanceState);

        // The screen is kept on during setup; the flag is cleared in onStop and set again in
        // onRestart.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_setup_flow);

        if (getIntent() != null) {
            // addMyDevice comes from the launching intent on every creation, not from saved state.
            addMyDevice = getIntent().getBooleanExtra("add_my_device", false);
        }

        // After recreation the fragment manager restores the pages itself, so the first page is
        // loaded only on a fresh start.
        if (savedInstanceState == null) {
            loadFirstPage();
        }

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Log.w(TAG, "--- BACK STACK ENTRY COUNT: " + getSupportFragmentManager().getBackStackEntryCount());
                if (warningDialog != null) {
                    warningDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listen to broadcasts from the wifi configuration service.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.daldevio.kitchen.wifi.CONFIG_OPERATION");
        filter.addAction("com.daldevio.kitchen.wifi.CONFIG_PROGRESS");
        filter.addAction("com.daldevio.kitchen.wifi.CONFIG_RESULT");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Start the wifi configuration service.
        bindHandler.postDelayed(() -> {
            // Posted 200 ms after resume; if a pause comes first, onPause removes it, so a start
            // posted by one resume never runs after the following pause.
            Utils.startServiceActivityLifeCycle(this, new Intent(this, DeviceWifiConfigurationService.class), serviceConnection);
        }, 200);
        Log.w(TAG, "Starting and binding service...");
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (warningDialog != null) {
            warningDialog.dismiss();
        }

        // Unbinding is skipped while the delayed start has not yet run, so an early pause does not
        // unbind a connection that was never bound; that start is dropped (onResume posts it again).
        bindHandler.removeCallbacksAndMessages(null);
        if (boundToService) {
            unbindService(serviceConnection);
            Log.w(TAG, "Unbinding from service...");
        }

        // Unregistered on every pause, so broadcasts sent while the activity is paused never reach
        // the listener.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        // Leaving while on the pairing page in pairing mode, or on the connect-wifi page, resets
        // the flow: the type-selection page is shown again when the user returns.
        if ((isPairingMode() && getCurrentVisibleFragment() instanceof DeviceSetupFlowPairingFragment) || getCurrentVisibleFragment() instanceof DeviceSetupFlowConnectWifiFragment) {
            // Clear back stack first: popping after the replace would bring the old first page back
            // under the new one.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            loadFirstPage();
        }
    }

    @Override
    protected void onDestroy() {
        WifiBinder.unbindWifi(this);
        super.onDestroy();
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // The flag is set before delegating, whatever the bind call returns.
        boundToService = true;
        return super.bindService(service, conn, flags);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
        // Cleared only after the framework call returns.
        boundToService = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_STATE_WIFI_NETWORK_NAME, wifiNetworkName);
        outState.putString(SAVE_STATE_MAC_ADDRESS, macAddress);
        outState.putString(SAVE_STATE_DEVICE_LINK_CHALLENGE, deviceLinkChallenge);
        outState.putString(SAVE_STATE_DEVICE_LINK_CHALLENGE_RESPONSE, deviceLinkChallengeResponse);
        outState.putBoolean(SAVE_STATE_WIFI_MANUALLY, wifiManually);
        // The type is stored as a Serializable; a null type is written as null and read back as
        // null.
        outState.putSerializable(SAVE_STATE_DEVICE_TYPE, deviceType);
    }

    @Override
    public void onBackPressed() {
        if (isGoBack()) {
            int fragmentBackStackCount = getSupportFragmentManager().getBackStackEntryCount();
            Log.d(TAG, "back pressed, fragments: " + fragmentBackStackCount);
            // A count of 0 means the root type-selection page is showing, because loadFirstPage
            // does not add to the back stack. Back then ends the activity with RESULT_EXIT_SETUP.
            if (fragmentBackStackCount <= 0) {
                setResult(MainActivity.RESULT_EXIT_SETUP);
                finish();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        } else {
            // With goBack off, back does nothing on the connect-wifi page; on any other page it
            // asks whether to cancel setup.
            if(!(getCurrentVisibleFragment() instanceof DeviceSetupFlowConnectWifiFragment)) {
                showWarningCancelSetupDialog();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every finish, including the cancel dialog and the root back press, so the
        // flow slides out to the bottom on each exit path.
        overridePendingTransition(R.anim.nothing, R.anim.dec_slide_out_to_bottom);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void connectToConfigurationNetwork() {
        // Does nothing until the service is connected. Example: if the type is chosen after
        // binding, onServiceConnected had no type to pass, so it is set here before
        // MODE_CONNECT_TO_DEVICE is requested.
        if (wifiConfigurationService != null) {
            if (getDeviceType() != null) {
                wifiConfigurationService.setDeviceType(getDeviceType());
            }
            wifiConfigurationService.setOperation(WifiConfigurationOperation.MODE_CONNECT_TO_DEVICE);
        }
    }

    @Override
    public void disconnectFromConfigurationNetwork(boolean continueWatchingForDevice) {
        if (wifiConfigurationService != null) {
            // continueWatchingForDevice chooses between the two disconnect operations; with no
            // connected service the request is dropped.
            if(continueWatchingForDevice) {
                wifiConfigurationService.setOperation(WifiConfigurationOperation.MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING);
            } else {
                wifiConfigurationService.setOperation(WifiConfigurationOperation.MODE_DISCONNECT_FROM_DEVICE);
            }
        }
    }

    @Override
    public void setConfigurationListener(WifiConfigurationListener listener) {
        wifiConfigurationListener = listener;
    }

    @Override
    public void loadDeviceSetupPage(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Each page is pushed under its class name, so popping returns to the previous page using
        // the reverse slide pair given as the pop animations below.
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        // Animation
        fragmentTransaction.setCustomAnimations(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left,
                R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
        // Replace.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        // State loss is allowed so pages can be switched even after onSaveInstanceState, at the
        // cost that such a switch may be missing after recreation.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public String getWifiNetworkName() {
        return wifiNetworkName;
    }

    @Override
    public void setWifiNetworkName(String wifiNetworkName) {
        this.wifiNetworkName = wifiNetworkName;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public String getDeviceLinkChallenge() {
        return deviceLinkChallenge;
    }

    @Override
    public void setDeviceLinkChallenge(String deviceLinkChallenge) {
        this.deviceLinkChallenge = deviceLinkChallenge;
    }

    @Override
    public String getDeviceLinkChallengeResponse() {
        return deviceLinkChallengeResponse;
    }

    @Override
    public void setDeviceLinkChallengeResponse(String deviceLinkChallengeResponse) {
        this.deviceLinkChallengeResponse = deviceLinkChallengeResponse;
    }

    @Override
    public boolean isGoBack() {
        return goBack;
    }

    @Override
    public void setGoBack(boolean goBack) {
        this.goBack = goBack;
    }

    @Override
    public boolean isAddMyDevice() {
        return addMyDevice;
    }

    @Override
    public void setAddMyDevice(boolean addMyDevice) {
        this.addMyDevice = addMyDevice;
    }

    @Override
    public boolean isPairingMode() {
        return pairingMode;
    }

    @Override
    public void setPairingMode(boolean pairingMode) {
        this.pairingMode = pairingMode;
    }

    @Override
    public boolean isWifiManually() {
        return wifiManually;
    }

    @Override
    public void setWifiManually(boolean wifiManually) {
        this.wifiManually = wifiManually;
    }

    @Override
    public AuthGatewayTypeEnum getDeviceType() {
        return deviceType;
    }

    @Override
    public void setDeviceType(AuthGatewayTypeEnum deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * The type-selection page is the root: it replaces the container without a back stack entry,
     * so the entry count is 0 while it shows.
     */
    private void loadFirstPage() {
        DeviceSetupFlowSelectTypeFragment typeFragment = new DeviceSetupFlowSelectTypeFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Animation
        fragmentTransaction.setCustomAnimations(R.anim.nothing, R.anim.dec_slide_out_to_left);
        // Replace.
        fragmentTransaction.replace(R.id.fragment_container, typeFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Returns whichever fragment currently occupies the container, or null if it is empty.
     */
    private Fragment getCurrentVisibleFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Uses a plain commit, so this must run before the activity state is saved; with an empty
     * container an empty transaction is still committed.
     */
    public void removeCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment != null) {
            fragmentTransaction.remove(currentFragment);
        }
        fragmentTransaction.commit();
    }

    protected void showWarningCancelSetupDialog() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // The SSID is reported wrapped in double quotes, which are stripped before comparing
            // it with the configuration network name for the current device type.
            String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
            boolean isConnectedToGatewayWifi = ssid.equals(Utils.getConfigWifi(deviceType));
            // With no WifiManager nothing is shown. The reminder text is chosen only when wifi was
            // set up manually and the phone is still on the device's network; for example, manual
            // wifi while on another network gets the plain cancel text.
            warningDialog = DialogUtil.INSTANCE.openDialog(this,
                    R.string.setup_device_cancel_setup_title,
                    isWifiManually() && isConnectedToGatewayWifi ? R.string.setup_device_cancel_setup_content_remind : R.string.setup_device_cancel_setup_content,
                    R.string.dialog_yes, R.string.dialog_no,
                    view -> {
                        // On the naming and completion pages the device has already been added, so
                        // the app restarts at the main screen. Earlier pages return
                        // RESULT_EXIT_SETUP to the caller.
                        if (getCurrentVisibleFragment() instanceof DeviceSetupFlowAddNameFragment || getCurrentVisibleFragment() instanceof DeviceSetupFlowCompleteFragment) {
                            MainActivity.restartToMainActivity(this);
                        } else {
                            setResult(MainActivity.RESULT_EXIT_SETUP);
                        }
                        // Cleared on both paths before the activity finishes.
                        setWifiManually(false);
                        finish();
                    }, false
            );
            warningDialog.show();
        }
    }
}
