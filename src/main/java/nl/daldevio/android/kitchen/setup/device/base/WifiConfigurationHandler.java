/*
 * Host-side control of the configuration Wi-Fi network. Setup fragments register as its listener
 * when they attach, to hear how connecting turns out.
 */
package nl.daldevio.android.kitchen.setup.device.base;

public interface WifiConfigurationHandler
{
    void setConfigurationListener(WifiConfigurationListener wifiConfigurationListener);
    void connectToConfigurationNetwork();
    void disconnectFromConfigurationNetwork(boolean continueWatchingForDevice);
}
