package nl.daldevio.android.kitchen.websocket.internal;

import java.util.HashMap;
import java.util.Map;

import nl.daldevio.android.kitchen.websocket.message.WebSocketResponse;

/**
 * Matches responses to the callbacks of the messages they answer, by message id. Registration
 * happens on the sending thread and responses arrive on the socket's thread, so access is
 * synchronized. Each callback is called at most once.
 */
public class WebSocketResultHandler {

    private final Map<Integer, WebSocketResponseCallback> callbacks = new HashMap<>();

    public void register(int messageId, WebSocketResponseCallback callback) {
        synchronized (callbacks) {
            callbacks.put(messageId, callback);
        }
    }

    /**
     * Hands the response (or error) to the callback registered for messageId and forgets it.
     * Responses for unknown ids are ignored.
     */
    public void response(int messageId, WebSocketResponse response, Exception error) {
        WebSocketResponseCallback callback;
        synchronized (callbacks) {
            callback = callbacks.remove(messageId);
        }
        // Called outside the lock, so the callback may send (and register) again.
        if (callback != null) {
            callback.onResult(response, error);
        }
    }
}
