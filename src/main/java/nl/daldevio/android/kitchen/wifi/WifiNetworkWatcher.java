package nl.daldevio.android.kitchen.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

/**
 * Watches which Wi-Fi network the phone is connected to and reports each change. It listens to the
 * system's Wi-Fi network state and connectivity broadcasts and reads the WifiManager's connection
 * info. Network names are reported without quotes; null means no Wi-Fi network.
 */
public class WifiNetworkWatcher {
    private static final String TAG = WifiNetworkWatcher.class.getSimpleName();

    /**
     * What WifiInfo reports when the SSID is not known.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    /**
     * Receives the network changes.
     */
    public interface Listener {
        /**
         * The connected Wi-Fi network changed.
         *
         * @param from the network connected before, null if none
         * @param to the network connected now, null if none
         */
        void onWifiNetworkChanged(String from, String to);
    }

    private final Context context;
    private final WifiManager wifiManager;
    private final WifiConfigurationHelper helper;

    private Listener listener;
    private String currentNetwork;
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String to = readCurrentNetwork(intent);
            String from = currentNetwork;
            if (TextUtils.equals(from, to)) {
                return;
            }
            currentNetwork = to;
            Log.d(TAG, "Wi-Fi network changed: " + from + " -> " + to);
            if (listener != null) {
                listener.onWifiNetworkChanged(from, to);
            }
        }
    };

    public WifiNetworkWatcher(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.helper = new WifiConfigurationHelper(this.context);
    }

    /**
     * Starts reporting changes to the listener. The network connected now is the starting point;
     * it is not reported itself.
     */
    public void startWatching(Listener listener) {
        this.listener = listener;
        currentNetwork = readCurrentNetwork(null);

        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // System broadcasts, so the receiver is exported where a flag is asked for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            registered = true;
        }
    }

    /**
     * Stops reporting changes.
     */
    public void stopWatching() {
        listener = null;
        if (registered) {
            registered = false;
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Receiver was not registered: " + e);
            }
        }
    }

    /**
     * @param intent the broadcast that triggered the read, or null
     * @return the unquoted SSID of the connected Wi-Fi network, or null when there is none
     */
    @SuppressWarnings("deprecation")
    private String readCurrentNetwork(Intent intent) {
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return null;
        }
        if (intent != null) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null && !info.isConnected()) {
                    return null;
                }
            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                return null;
            }
        }
        String ssid = helper.getCurrentNetworkSSID();
        if (TextUtils.isEmpty(ssid) || UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        return ssid;
    }
}
