package nl.daldevio.android.kitchen.wifi;

/**
 * The possible progress events for Wi-Fi configuration operations.
 */
public enum WifiConfigurationProgress {
    /**
     * Idle state. Nothing is happening.
     */
    IDLE,
    /**
     * Currently scanning for access points.
     */
    CONNECT_SCANNING,
    /**
     * Connecting to the device's Wi-Fi access point.
     */
    CONNECT_CONNECTING,
    /**
     * Connected to the device's Wi-Fi access point.
     */
    CONNECT_CONNECTED,
    /**
     * Disconnecting from device's Wi-Fi access point.
     */
    DISCONNECT_DISCONNECTING,
    /**
     * Reconnecting to the default user's Wi-Fi access point.
     */
    DISCONNECT_RECONNECTING,
    /**
     * Reconnected to the default user's Wi-Fi access point.
     */
    DISCONNECT_RECONNECTED,
}
