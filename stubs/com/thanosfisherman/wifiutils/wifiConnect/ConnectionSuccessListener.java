// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils): the connection result callback.
package com.thanosfisherman.wifiutils.wifiConnect;

/**
 * Receives the outcome of a connection attempt, on the main thread.
 */
public interface ConnectionSuccessListener {
    /**
     * @param isSuccess true if the phone got connected to the network before the timeout
     */
    void isSuccessful(boolean isSuccess);
}
