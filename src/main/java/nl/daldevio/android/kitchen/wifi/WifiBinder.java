/*
 * Keeps one process-wide Wi-Fi binding in static fields. bindToWifi asks ConnectivityManager for a
 * network with the Wi-Fi transport and binds the whole process to the first one reported
 * available. unbindWifi drops that request and clears the binding. Both methods do nothing below
 * Android M.
 */
package nl.daldevio.android.kitchen.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

/**
 * Binds the process to an available Wi-Fi network and releases that binding again.
 */
public class WifiBinder {
    private static final String TAG = WifiBinder.class.getSimpleName();
    /**
     * These fields are static, so a bind made by one caller is released by an unbindWifi call from
     * any other caller.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Only the first onAvailable binds the process. Later networks offered to the same callback
     * are ignored until unbindWifi resets this flag.
     */
    private static boolean isBindWifi = false;

    public static void bindToWifi(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            if(connectivityManager != null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        if (!isBindWifi) {
                            connectivityManager.bindProcessToNetwork(network);
                            isBindWifi = true;
                            Log.w(TAG, "** Bind wifi -- A network is available!");
                        }
                    }
                };
                // The request stays registered until its callback is unregistered, and unbindWifi
                // is the code here that does that.
                connectivityManager.requestNetwork(builder.build(), networkCallback);
            }
        }
    }

    public static void unbindWifi(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Releases the request of bindToWifi, whether or not a network came; nothing without one.
            if (networkCallback != null && connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
                // Passing null clears the process binding, so traffic follows the default network
                // again.
                connectivityManager.bindProcessToNetwork(null);
                isBindWifi = false;
                Log.w(TAG,"-- Unbind Wifi");
            }
        }
    }

}
