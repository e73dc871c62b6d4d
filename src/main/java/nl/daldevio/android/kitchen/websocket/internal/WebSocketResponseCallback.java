package nl.daldevio.android.kitchen.websocket.internal;

import nl.daldevio.android.kitchen.websocket.message.WebSocketResponse;

/**
 * Receives the outcome of a sent message: the server's response, or an error when the message
 * could not be sent (then result is null).
 */
@FunctionalInterface
public interface WebSocketResponseCallback {

    void onResult(WebSocketResponse result, Exception error);
}
