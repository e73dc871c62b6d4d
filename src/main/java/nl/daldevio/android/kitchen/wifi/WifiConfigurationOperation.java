package nl.daldevio.android.kitchen.wifi;

/**
 * The possible Wi-Fi configuration operations.
 */
public enum WifiConfigurationOperation {
    /**
     * Idle state. Don't do anything.
     */
    IDLE,
    /**
     * Start configuration by connecting to the device.
     * The service will connect and start the maintain connectivity operation.
     */
    MODE_CONNECT_TO_DEVICE,
    /**
     * Start configuration by maintaining our connection to the device.
     * The service handling this operation type will listen to connectivity changes.
     */
    MODE_MAINTAIN_CONNECTIVITY,
    /**
     * Disconnect operation. Remove configuration network and switch back to user's ISP.
     * Once disconnected, service will set itself to IDLE mode.
     */
    MODE_DISCONNECT_FROM_DEVICE,
    /**
     * Disconnect operation.
     * Remove configuration network and switch back to user's ISP.
     * A reappearing configuration network signals failure, causes end of operation.
     */
    MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING,

}
