// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils): the scan result callback.
package com.thanosfisherman.wifiutils.wifiScan;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Receives the networks found by a scan, on the main thread.
 */
public interface ScanResultsListener {
    /**
     * @param scanResults the networks found; empty, never null, when nothing was found
     */
    void onScanResults(List<ScanResult> scanResults);
}
