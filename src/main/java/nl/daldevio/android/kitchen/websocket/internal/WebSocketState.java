package nl.daldevio.android.kitchen.websocket.internal;

/**
 * Connection state of the web socket service.
 */
public enum WebSocketState {
    Disconnected,
    Connecting,
    Connected,
    Authenticated,
    Disconnecting
}
