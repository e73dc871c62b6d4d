package nl.daldevio.android.kitchen.websocket.internal;

/**
 * Options for WebSocketService.send.
 */
public enum WebSocketSendOption {
    /**
     * May be sent while only Connected (before authentication), as the hello message.
     */
    Unauthenticated,
    /**
     * Kept in the queue and sent after authentication instead of failing with NotConnected.
     */
    QueueWhenNotConnected
}
