/*
 * Moves the phone's Wi-Fi onto a kitchen appliance's setup access point and back off it, and
 * broadcasts each step locally. A bound client sets the device type, then calls setOperation.
 * MODE_CONNECT_TO_DEVICE remembers the current network, scans on a main-looper handler until the
 * setup SSID appears or SCAN_TIMEOUT_MS passes, then asks WifiUtils to connect. Success is decided
 * by WifiNetworkWatcher callbacks into onWifiNetworkChanged, and the disconnect modes restore the
 * remembered network. operation and progress are shared by all callbacks and gate what each one
 * does, and setResult feeds back into setOperation.
 */
package nl.daldevio.android.kitchen.wifi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiScan.ScanResultsListener;

import java.util.List;

import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

/**
 * Bound service to configure Kitchen device Wi-Fi.
 * This service must be bound for the operations it provides to work.
 */
public class DeviceWifiConfigurationService extends Service implements WifiNetworkWatcher.Listener, ScanResultsListener {
    private static final String TAG = DeviceWifiConfigurationService.class.getSimpleName();

    /**
     * Application WiFi manager
     */
    private WifiManager manager;
    /**
     * Logic class to watch WiFi status changes (broadcast receiver)
     */
    private WifiNetworkWatcher watcher;
    /**
     * Service binder
     */
    private Binder binder = new ServiceBinder();

    /**
     * In this class, the SSID that is compared comes from Utils.getConfigWifi(deviceType), and the
     * password passed to connect comes from Utils.getConfigPassword().
     */
    public static final String CONFIG_WIFI_SSID_KETTLE = "KettleSetup";
    public static final String CONFIG_WIFI_SSID_COFFEEMAKER = "CoffeemakerSetup";
    public static final String CONFIG_WIFI_SSID_AEROFRYER = "AerofryerSetup";
    public static final String CONFIG_WIFI_PASSWORD = "SetupPass";

    /**
     * OPERATION is sent with EXTRA_OPERATION on every setOperation call. PROGRESS is sent with
     * operation and progress on every setProgress call. RESULT is sent with operation and result
     * on every setResult call.
     */
    public static final String ACTION_CONFIG_OPERATION = "com.daldevio.kitchen.wifi.CONFIG_OPERATION";
    public static final String ACTION_CONFIG_PROGRESS = "com.daldevio.kitchen.wifi.CONFIG_PROGRESS";
    public static final String ACTION_CONFIG_RESULT = "com.daldevio.kitchen.wifi.CONFIG_RESULT";

    public static final String EXTRA_OPERATION = "operation";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_RESULT = "result";

    /**
     * LocalBroadcastManager delivers only to receivers registered inside this app's process.
     */
    private LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

    /**
     * Scan timeout in milliseconds.
     * Reference value is 30000 (30 seconds).
     */
    private static final int SCAN_TIMEOUT_MS = 30 * 1000;

    /**
     * Connection timeout in milliseconds.
     * Reference value is 30000 (30 seconds).
     */
    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;

    /**
     * Helper methods for Wifi
     */
    private WifiConfigurationHelper helper;

    /**
     * The scan runnable, the rescans and the scan timeout are all posted here, so
     * removeCallbacksAndMessages(null) cancels every one of them.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Handler handler;

    /**
     * Current operation
     */
    private WifiConfigurationOperation operation = WifiConfigurationOperation.IDLE;
    /**
     * Current progress
     */
    private WifiConfigurationProgress progress = WifiConfigurationProgress.IDLE;
    /**
     * Initial network name
     */
    private String originalNetworkName;

    /**
     * Device type
     */
    private AuthGatewayTypeEnum deviceType;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "Service created; starting...");
        manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        //noinspection ConstantConditions
        watcher = new WifiNetworkWatcher(this);
        helper = new WifiConfigurationHelper(this);
        handler = new Handler(Looper.getMainLooper());

        // Watching starts when the service is created and runs until onDestroy, so network changes
        // arrive even while operation is IDLE.
        watcher.startWatching(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "Unbinding in operation " + operation + ", with progress " + progress);

        // Pending scans and the timeout are dropped first, so none of them fires after the client
        // has left.
        handler.removeCallbacksAndMessages(null);

        // Cleanup
        if (operation != WifiConfigurationOperation.IDLE) {
            // IDLE is broadcast first. Then the setup network is removed and the saved networks
            // are re-enabled toward the remembered one.
            setOperation(WifiConfigurationOperation.IDLE);
            disconnectFromNetwork();
        }

        Log.d(TAG, "Stopping service...");
        stopSelf();
        // Returning false means onRebind is not called for later binds; the service stops itself
        // on each unbind.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "Service is being destroyed...");
        watcher.stopWatching();
    }

    /***
     * Set operation
     * @param operation
     */
    public void setOperation(WifiConfigurationOperation operation) {
        // The new operation is stored and broadcast before the switch acts on it, so receivers see
        // the operation change ahead of the progress broadcasts that follow.
        Log.w(TAG, "---onSetOperation, deviceType: " + getDeviceType());
        this.operation = operation;
        Log.i(TAG, "Operation operation set: " + operation);

        Intent operationIntent = new Intent(ACTION_CONFIG_OPERATION);
        operationIntent.putExtra(EXTRA_OPERATION, operation);
        broadcastManager.sendBroadcast(operationIntent);

        switch (operation) {
            // Connecting always restarts from progress IDLE with a fresh scan. Calling it again
            // during a scan cancels and restarts the timeout.
            case MODE_CONNECT_TO_DEVICE:
                setProgress(WifiConfigurationProgress.IDLE);
                startByScanning();
                break;
            case MODE_DISCONNECT_FROM_DEVICE:
                /*
                 * Fall through to MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING.
                 */
            case MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING:
                /*
                 * Only disconnect here.
                 * The network state watcher will update the progress.
                 */
                disconnectFromNetwork();
                // Progress is set after disconnectFromNetwork returns. The watcher callbacks later
                // move it to DISCONNECT_RECONNECTING and DISCONNECT_RECONNECTED.
                setProgress(WifiConfigurationProgress.DISCONNECT_DISCONNECTING);
                break;
            case IDLE:
                setProgress(WifiConfigurationProgress.IDLE);
                break;
            // MODE_MAINTAIN_CONNECTIVITY lands here. Only the operation broadcast goes out, and
            // progress keeps its value, for example CONNECT_CONNECTED right after a successful
            // connect.
            default:
                break;
        }
    }
    /***
     * get operation
     * @return
     */
    public WifiConfigurationOperation getOperation() {
        return operation;
    }

    private void setProgress(WifiConfigurationProgress progress) {
        // Each progress change is broadcast together with the operation current at that moment.
        Log.d(TAG, "Progress change: " + progress);
        this.progress = progress;

        Intent progressIntent = new Intent(ACTION_CONFIG_PROGRESS);
        progressIntent.putExtra(EXTRA_OPERATION, operation);
        progressIntent.putExtra(EXTRA_PROGRESS, progress);
        broadcastManager.sendBroadcast(progressIntent);
    }

    public WifiConfigurationProgress getProgress() {
        return progress;
    }

    private void setResult(WifiConfigurationResult result) {
        // The result is broadcast while operation is still unchanged. Only then is it mapped to a
        // follow-up operation, which sends its own broadcasts.
        Log.d(TAG, "Result: " + result);

        Intent resultIntent = new Intent(ACTION_CONFIG_RESULT);
        resultIntent.putExtra(EXTRA_OPERATION, operation);
        resultIntent.putExtra(EXTRA_RESULT, result);
        broadcastManager.sendBroadcast(resultIntent);

        switch (result) {
            case CONNECTED:
                // After a connect, later network changes are read as losing the device, since this
                // is the operation they see.
                setOperation(WifiConfigurationOperation.MODE_MAINTAIN_CONNECTIVITY);
                break;
            case DISCONNECTED:
                // DISCONNECTED ends only MODE_DISCONNECT_FROM_DEVICE.
                // MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING stays active, so a reappearing setup
                // network can still be reported.
                switch (operation) {
                    case MODE_DISCONNECT_FROM_DEVICE:
                        setOperation(WifiConfigurationOperation.IDLE);
                        break;
                }
                break;
            default:
                // Every error result resets to IDLE, which also broadcasts progress IDLE.
                setOperation(WifiConfigurationOperation.IDLE);
                break;
        }
    }

    /**
     * Start configuration by scanning for networks.
     */
    private void startByScanning() {
        // A setup network saved by an earlier attempt is removed first, even when a check below
        // then aborts.
        removeConfigurationNetwork();

        if (!manager.isWifiEnabled()) {
            Log.e(TAG, "Wifi is not enabled, aborting...");
            setResult(WifiConfigurationResult.ERROR_WIFI_NOT_ENABLED);
            return;
        }

        /*
         * Store the original network
         */
        originalNetworkName = helper.getCurrentNetworkSSID();

        // The SSID read just above is what disconnectFromNetwork later restores. The helper
        // returns null when no Wi-Fi connection is active.
        if (originalNetworkName == null) {
            Log.e(TAG, "Wifi is not connected, aborting...");
            setResult(WifiConfigurationResult.ERROR_WIFI_NOT_CONNECTED);
            return;
        }
        //noinspection ConstantConditions
        if (Utils.getConfigWifi(deviceType).equals(originalNetworkName)) {
            // Here the remembered network would be the setup SSID itself, so the attempt is
            // refused.
            Log.e(TAG, "Wifi is already connected to " + Utils.getConfigWifi(deviceType) + ", aborting...");
            setResult(WifiConfigurationResult.ERROR_WIFI_CONNECTED_TO_DEVICE);
            return;
        }


        Log.i(TAG, "Stored original network name: " + originalNetworkName);
        //noinspection ConstantConditions
        Log.i(TAG, "Scanning for network, want to find " + Utils.getConfigWifi(deviceType));
        // onConfigurationNetworkFound requires CONNECT_SCANNING before it will connect.
        setProgress(WifiConfigurationProgress.CONNECT_SCANNING);

        /*
         * Start the scan timeout, dropping the timeout and queued scan of an earlier attempt.
         */
        handler.removeCallbacksAndMessages(null);
        // If the setup network is still unfound after 30 s and the operation is still
        // MODE_CONNECT_TO_DEVICE, ERROR_NETWORK_NOT_FOUND is reported.
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
        /*
         * Start scanning for networks.
         */
        handler.post(scanForNetworks);
    }

    /**
     * Runnable to execute scanning for networks.
     */
    private Runnable scanForNetworks = () -> {
        // A scan still queued after the operation went IDLE, for example after a timeout, does
        // nothing.
        if (operation != WifiConfigurationOperation.IDLE) {
            WifiUtils.withContext(getApplicationContext())
                    .scanWifi(DeviceWifiConfigurationService.this)
                    .start();
        }
    };

    /**
     * Runnable to execute the scan timeout.
     */
    private Runnable scanTimeout = () -> {
        // Only MODE_CONNECT_TO_DEVICE reports the timeout, because any other operation has already
        // moved on.
        if (operation == WifiConfigurationOperation.MODE_CONNECT_TO_DEVICE) {
            Log.e(TAG, "WiFi scan timed out. Failed to connect.");
            setResult(WifiConfigurationResult.ERROR_NETWORK_NOT_FOUND);
        }
    };

    @Override
    public void onScanResults(List<ScanResult> results) {
        Log.d(TAG, "Scan result: " + results);

        // Look for the configuration network in the results
        for (ScanResult result : results) {
            //noinspection ConstantConditions
            if (Utils.getConfigWifi(deviceType).equals(result.SSID) && operation != WifiConfigurationOperation.IDLE) {
                // The first match ends the loop. Whether it leads to connecting or to an error is
                // decided by operation and progress.
                onConfigurationNetworkFound();
                return;
            }
        }
        // Rescans continue only while connecting: after 4000 ms when the scan returned nothing,
        // and after 500 ms when it returned networks without the setup SSID. A match has already
        // returned, so no rescan follows a find.
        if (operation == WifiConfigurationOperation.MODE_CONNECT_TO_DEVICE) {
            // If no network is found, scan again.
            if (results.isEmpty()) {
                handler.postDelayed(scanForNetworks, 4000);
            } else {
                handler.postDelayed(scanForNetworks, 500);
            }
        }
    }

    /**
     * Handle the configuration network being found.
     */
    private void onConfigurationNetworkFound() {
        switch (operation) {
            case MODE_CONNECT_TO_DEVICE:
                // Only a sighting during CONNECT_SCANNING starts a connection, so a repeated
                // sighting cannot start a second one.
                if (progress == WifiConfigurationProgress.CONNECT_SCANNING) {
                    // From here, CONNECT_TIMEOUT_MS inside WifiUtils bounds the attempt instead of
                    // the scan timeout.
                    handler.removeCallbacks(scanTimeout);

                    setProgress(WifiConfigurationProgress.CONNECT_CONNECTING);
                    Log.i(TAG, "Found configuration network, going to connect...");

                    // The connect callback is used only to report failure. Success is detected
                    // when onWifiNetworkChanged sees the setup SSID as the new network.
                    WifiUtils.withContext(getApplicationContext())
                            //noinspection ConstantConditions
                            .connectWith(Utils.getConfigWifi(deviceType), Utils.getConfigPassword())
                            .setTimeout(CONNECT_TIMEOUT_MS)
                            .onConnectionResult(this::onConfigurationNetworkConnectionResult)
                            .start();
                }
                break;
            case MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING:
                // In keep-watching mode, the setup network showing up after the phone has
                // reconnected elsewhere ends the operation with an error and returns to IDLE.
                if (progress == WifiConfigurationProgress.DISCONNECT_RECONNECTED) {
                    Log.w(TAG, "Found configuration network, configuration failed.");
                    setResult(WifiConfigurationResult.ERROR_NETWORK_REAPPEARED);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onWifiNetworkChanged(String from, String to) {
        // Two checks run independently. The first handles joining or leaving the setup SSID, and
        // the second handles any non-null target other than it. Example: going from the setup SSID
        // to a home network calls onDisconnectedFromConfigurationNetwork and then
        // onConnectedToOtherNetwork with the home network.
        Log.e(TAG, "Active network changed: " + from + " -> " + to);
        //noinspection ConstantConditions
        if (Utils.getConfigWifi(deviceType).equals(to)) {
            Log.i(TAG, "Connected to configuration wifi. Operation: " + operation);
            onConnectedToConfigurationNetwork();
        } else if (Utils.getConfigWifi(deviceType).equals(from)) {
            Log.i(TAG, "Moving away from configuration wifi. Operation: " + operation);
            onDisconnectedFromConfigurationNetwork();
        }

        //noinspection ConstantConditions
        if (!Utils.getConfigWifi(deviceType).equals(to) && to != null) {
            // This is skipped for a null target. Losing Wi-Fi altogether therefore only runs the
            // disconnect branch, and only when the phone was leaving the setup network.
            onConnectedToOtherNetwork(to);
        }
    }

    /**
     * Handle connecting to the network.
     */
    private void onConnectedToConfigurationNetwork() {
        switch (operation) {
            case MODE_CONNECT_TO_DEVICE:
                // CONNECT_CONNECTED is broadcast before the CONNECTED result, which then switches
                // to MODE_MAINTAIN_CONNECTIVITY.
                setProgress(WifiConfigurationProgress.CONNECT_CONNECTED);
                setResult(WifiConfigurationResult.CONNECTED);
                Log.i(TAG, "Successfully connected to configuration network!");

                break;
            case MODE_DISCONNECT_FROM_DEVICE:
                Log.w(TAG, "Connected to configuration network while trying to disconnect from it?!");
                break;
            case MODE_MAINTAIN_CONNECTIVITY:
                // We're not going to do anything; we're in the middle of another operation.
                Log.w(TAG, "Connected to configuration network while already configuring?!");
                break;
            // IDLE and MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING ignore joining the setup network.
            default:
                break;
        }
    }

    /**
     * Handle disconnecting from the device's network.
     */
    private void onDisconnectedFromConfigurationNetwork() {
        Log.e(TAG, "Disconnected. Restoring original network configuration: " + originalNetworkName);
        // Restoring runs first for every operation, IDLE included, before the switch decides what
        // to report.
        disconnectFromNetwork();

        switch (operation) {
            case MODE_CONNECT_TO_DEVICE:
                /*
                 * Fall through to MODE_MAINTAIN_CONNECTIVITY.
                 */
            case MODE_MAINTAIN_CONNECTIVITY:
                Log.w(TAG, "Warning: Lost connection to device while trying to connect or while configuring!");
                // The error resets the operation to IDLE, so an onConnectedToOtherNetwork call in
                // the same change falls to its default case.
                setResult(WifiConfigurationResult.ERROR_DISCONNECTED_FROM_DEVICE);
                break;
            case MODE_DISCONNECT_FROM_DEVICE:
                /*
                 * Fall through to MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING.
                 */
            case MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING:
                Log.i(TAG, "Disconnected from device. We'll hopefully connect to a network soon.");
                // The progress stays at reconnecting until a non-null other network is reported.
                setProgress(WifiConfigurationProgress.DISCONNECT_RECONNECTING);
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Handle connecting to some other network.
     * @param ssid network we just connected to
     */
    private void onConnectedToOtherNetwork(String ssid) {
        // The setup network entry is removed on every move to another network, whatever the
        // operation.
        removeConfigurationNetwork();

        switch (operation) {
            case MODE_CONNECT_TO_DEVICE:
                /*
                 * Fall through to MODE_MAINTAIN_CONNECTIVITY.
                 */
            case MODE_MAINTAIN_CONNECTIVITY:
                Log.w(TAG, "Connected to other network while trying to connect or while configuring! Aborting...");
                setResult(WifiConfigurationResult.ERROR_DISCONNECTED_FROM_DEVICE);
                break;
            case MODE_DISCONNECT_FROM_DEVICE:
                /*
                 * Fall through to MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING.
                 */
            case MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING:
                Log.i(TAG, "Successfully connected to other network!");
                // This progress must be set before the result. In keep-watching mode the operation
                // stays active, and onConfigurationNetworkFound checks for this progress.
                setProgress(WifiConfigurationProgress.DISCONNECT_RECONNECTED);
                setResult(WifiConfigurationResult.DISCONNECTED);
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Handle result of attempt to connect to the configuration network.
     * @param success true if the connection attempt succeeded
     */
    private void onConfigurationNetworkConnectionResult(boolean success) {
        // A failure arriving after progress has left CONNECT_CONNECTING is ignored, for example
        // once the watcher has already reported the setup SSID as joined.
        if (!success && progress == WifiConfigurationProgress.CONNECT_CONNECTING) {
            Log.e(TAG, "Failed to connect to configuration network.");
            setResult(WifiConfigurationResult.ERROR_FAILED_TO_CONNECT);
        }
    }

    /**
     * Restore Wi-Fi networks and disable the configuration network.
     */
    private void disconnectFromNetwork() {
        // Removal comes first, so the setup network is not among the networks re-enabled.
        removeConfigurationNetwork();
        // Every saved network is re-enabled, and only the one matching originalNetworkName gets
        // true as the second enableNetwork argument. When originalNetworkName is null, the
        // comparison name is empty and none gets true.
        helper.restoreNetworks(originalNetworkName);
    }

    /**
     * Remove the configuration network.
     */
    private void removeConfigurationNetwork() {
        // After a removal, the entry is looked up again to confirm it is gone. A failed removal is
        // only logged and never becomes a result.
        WifiConfiguration configuration = helper.getWifiConfiguration(Utils.getConfigWifi(deviceType));
        if (configuration != null) {
            //noinspection ConstantConditions
            Log.i(TAG, "Found network for " + Utils.getConfigWifi(deviceType) + ", cleaning up...");
            boolean removed = helper.removeNetwork(configuration);
            if (removed) {
                configuration = helper.getWifiConfiguration(Utils.getConfigWifi(deviceType));
            }
            if (!removed || configuration != null) {
                Log.w(TAG, "Failed to remove the network: " + configuration);
            } else {
                Log.i(TAG, "Successfully removed old network.");
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Binder class for communication with activities.
     */
    public final class ServiceBinder extends Binder {
        /**
         * Hands a bound client this very instance, so the client calls setDeviceType, setOperation
         * and the getters on it directly.
         */
        public DeviceWifiConfigurationService getService() {
            return DeviceWifiConfigurationService.this;
        }
    }

    public AuthGatewayTypeEnum getDeviceType() {
        return deviceType;
    }

    /**
     * Every Utils.getConfigWifi call reads this value, so it should be set before
     * MODE_CONNECT_TO_DEVICE is requested.
     */
    public void setDeviceType(AuthGatewayTypeEnum deviceType) {
        this.deviceType = deviceType;
    }
}
