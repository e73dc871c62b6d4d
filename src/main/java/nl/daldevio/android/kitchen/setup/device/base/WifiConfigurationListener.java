/*
 * Callbacks a WifiConfigurationHandler sends to its registered listener: progress and results for
 * each operation, plus a timeout. BaseDeviceSetupFlowFragment ignores progress, turns error
 * results into dialogs and shows a toast on timeout.
 */
package nl.daldevio.android.kitchen.setup.device.base;

import nl.daldevio.android.kitchen.wifi.WifiConfigurationOperation;
import nl.daldevio.android.kitchen.wifi.WifiConfigurationProgress;
import nl.daldevio.android.kitchen.wifi.WifiConfigurationResult;

public interface WifiConfigurationListener
{
    void onWifiConfigurationProgress(WifiConfigurationOperation operation,
                                     WifiConfigurationProgress progress);

    void onWifiConfigurationResult(WifiConfigurationOperation operation,
                                   WifiConfigurationResult result);

    void onWifiConfigurationTimeout();
}
