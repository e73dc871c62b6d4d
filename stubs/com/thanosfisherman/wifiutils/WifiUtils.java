// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils): Wi-Fi scanning and connecting through WifiManager.
package com.thanosfisherman.wifiutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiScan.ScanResultsListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for one Wi-Fi job, started with {@link #start()}:
 * <ul>
 * <li>{@code withContext(c).scanWifi(listener).start()} scans and hands the networks found to the
 * listener;</li>
 * <li>{@code withContext(c).connectWith(ssid, password).setTimeout(ms).onConnectionResult(listener).start()}
 * adds (or reuses) the network's configuration, enables it, and reports success as soon as the
 * connection info shows that SSID, or failure when the timeout passes first.</li>
 * </ul>
 * Callbacks run on the main thread.
 */
public final class WifiUtils {
    private static final String TAG = "WifiUtils";

    /**
     * Connection timeout when none is set.
     */
    private static final long DEFAULT_CONNECT_TIMEOUT_MS = 30 * 1000;
    /**
     * How often the connection info is checked while connecting.
     */
    private static final long CONNECT_POLL_INTERVAL_MS = 500;
    /**
     * How long a scan waits for the system's results broadcast before handing over the results
     * known so far.
     */
    private static final long SCAN_WAIT_MS = 10 * 1000;

    private final Context context;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ScanResultsListener scanResultsListener;
    private String ssid;
    private String password;
    private long timeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;
    private ConnectionSuccessListener connectionSuccessListener;

    private WifiUtils(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    /**
     * Makes {@link #start()} scan for networks.
     */
    public WifiUtils scanWifi(ScanResultsListener scanResultsListener) {
        this.scanResultsListener = scanResultsListener;
        return this;
    }

    /**
     * Makes {@link #start()} connect to a network.
     *
     * @param ssid the network's name, without quotes
     * @param password its WPA password; null or empty for an open network
     */
    public WifiUtils connectWith(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        return this;
    }

    /**
     * @param timeoutMs how long a connection attempt may take, in milliseconds
     */
    public WifiUtils setTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionSuccessListener connectionSuccessListener) {
        this.connectionSuccessListener = connectionSuccessListener;
        return this;
    }

    /**
     * Runs what was asked for: a scan, a connection, or both.
     */
    public void start() {
        if (scanResultsListener != null) {
            new ScanRequest(scanResultsListener).begin();
        }
        if (ssid != null) {
            new ConnectRequest(ssid, password, timeoutMs, connectionSuccessListener).begin();
        }
    }

    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // A system broadcast, so the receiver is exported where a flag is asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private static String quoted(String text) {
        return "\"" + text + "\"";
    }

    private static String unquoted(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * One scan: asks the system for a scan and hands over its results once the results broadcast
     * arrives. If the scan cannot be started (the system throttles scans) or no broadcast comes in
     * time, the results the system already has are handed over.
     */
    private final class ScanRequest extends BroadcastReceiver implements Runnable {
        private final ScanResultsListener listener;
        private boolean finished = false;

        ScanRequest(ScanResultsListener listener) {
            this.listener = listener;
        }

        @SuppressWarnings("deprecation")
        void begin() {
            if (wifiManager == null) {
                handler.post(this);
                return;
            }
            registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            boolean started;
            try {
                started = wifiManager.startScan();
            } catch (SecurityException e) {
                Log.w(TAG, "Scan not allowed: " + e);
                started = false;
            }
            if (started) {
                handler.postDelayed(this, SCAN_WAIT_MS);
            } else {
                handler.post(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }

        @Override
        public void run() {
            finish();
        }

        private void finish() {
            if (finished) {
                return;
            }
            finished = true;
            handler.removeCallbacks(this);
            if (wifiManager != null) {
                try {
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    // Not registered.
                }
            }
            listener.onScanResults(scanResults());
        }

        private List<ScanResult> scanResults() {
            List<ScanResult> results = null;
            if (wifiManager != null) {
                try {
                    results = wifiManager.getScanResults();
                } catch (SecurityException e) {
                    Log.w(TAG, "Scan results not allowed: " + e);
                }
            }
            return results != null ? new ArrayList<>(results) : new ArrayList<ScanResult>();
        }
    }

    /**
     * One connection attempt, checked on the main looper until the phone is on the network or the
     * timeout has passed.
     */
    private final class ConnectRequest implements Runnable {
        private final String ssid;
        private final String password;
        private final long timeoutMs;
        private final ConnectionSuccessListener listener;
        private long deadline;

        ConnectRequest(String ssid, String password, long timeoutMs, ConnectionSuccessListener listener) {
            this.ssid = ssid;
            this.password = password;
            this.timeoutMs = timeoutMs;
            this.listener = listener;
        }

        @SuppressWarnings("deprecation")
        void begin() {
            deadline = SystemClock.uptimeMillis() + Math.max(0, timeoutMs);
            if (wifiManager == null) {
                Log.e(TAG, "No WifiManager, cannot connect to " + ssid);
                handler.post(() -> report(false));
                return;
            }
            try {
                int networkId = findOrAddNetwork();
                if (networkId == -1) {
                    Log.w(TAG, "Could not add a configuration for " + ssid);
                } else if (!wifiManager.enableNetwork(networkId, true)) {
                    Log.w(TAG, "Could not enable the network " + ssid);
                } else {
                    wifiManager.reconnect();
                }
            } catch (SecurityException e) {
                Log.w(TAG, "Not allowed to configure " + ssid + ": " + e);
            }
            // Whatever happened above, the phone may still join the network (for example by
            // hand), so the connection info decides.
            handler.post(this);
        }

        @SuppressWarnings("deprecation")
        private int findOrAddNetwork() {
            String quotedSsid = quoted(ssid);
            List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
            if (configurations != null) {
                for (WifiConfiguration configuration : configurations) {
                    if (configuration != null && quotedSsid.equals(configuration.SSID)) {
                        return configuration.networkId;
                    }
                }
            }
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = quotedSsid;
            if (password == null || password.isEmpty()) {
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                configuration.preSharedKey = quoted(password);
            }
            return wifiManager.addNetwork(configuration);
        }

        @Override
        public void run() {
            if (isConnected()) {
                report(true);
            } else if (SystemClock.uptimeMillis() >= deadline) {
                Log.w(TAG, "Timed out connecting to " + ssid);
                report(false);
            } else {
                handler.postDelayed(this, CONNECT_POLL_INTERVAL_MS);
            }
        }

        private boolean isConnected() {
            WifiInfo info = wifiManager.getConnectionInfo();
            return info != null && ssid.equals(unquoted(info.getSSID()));
        }

        private void report(boolean success) {
            if (listener != null) {
                listener.isSuccessful(success);
            }
        }
    }
}
