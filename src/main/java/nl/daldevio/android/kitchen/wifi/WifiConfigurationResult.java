package nl.daldevio.android.kitchen.wifi;

/**
 * The results of a Wi-Fi configuration operation, broadcast by DeviceWifiConfigurationService in
 * ACTION_CONFIG_RESULT.
 */
public enum WifiConfigurationResult {
    /**
     * Connected to the appliance's configuration network.
     */
    CONNECTED,
    /**
     * Left the configuration network and connected to another network.
     */
    DISCONNECTED,
    /**
     * Wi-Fi is switched off.
     */
    ERROR_WIFI_NOT_ENABLED,
    /**
     * The phone is not connected to any Wi-Fi network, so there is no network to return to.
     */
    ERROR_WIFI_NOT_CONNECTED,
    /**
     * The phone is already connected to the configuration network.
     */
    ERROR_WIFI_CONNECTED_TO_DEVICE,
    /**
     * The configuration network was not found before the scan timed out.
     */
    ERROR_NETWORK_NOT_FOUND,
    /**
     * Connecting to the configuration network failed.
     */
    ERROR_FAILED_TO_CONNECT,
    /**
     * The connection to the configuration network was lost while connecting or configuring.
     */
    ERROR_DISCONNECTED_FROM_DEVICE,
    /**
     * The configuration network appeared again after the phone had left it: the appliance did not
     * take the configuration.
     */
    ERROR_NETWORK_REAPPEARED,
}
