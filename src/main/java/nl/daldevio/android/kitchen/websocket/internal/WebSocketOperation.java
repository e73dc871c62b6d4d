/*
 * Holds one deferred operation as an unchangeable set of kind, message and callback. Send is the
 * only kind, and each getter returns what the constructor got.
 */
package nl.daldevio.android.kitchen.websocket.internal;

import nl.daldevio.android.kitchen.websocket.message.WebSocketMessage;

/**
 * An operation kept aside while the socket is not authenticated, replayed once it is.
 */
public class WebSocketOperation {

    public enum Type {
        Send
    }

    private final Type type;
    private final WebSocketMessage message;
    /**
     * Stored as given; nothing here checks it for null.
     */
    private final WebSocketResponseCallback callback;

    public WebSocketOperation(Type type, WebSocketMessage message, WebSocketResponseCallback callback) {
        this.type = type;
        this.message = message;
        this.callback = callback;
    }

    public Type getType() {
        return type;
    }

    public WebSocketMessage getMessage() {
        return message;
    }

    public WebSocketResponseCallback getCallback() {
        return callback;
    }
}
