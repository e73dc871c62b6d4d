package nl.daldevio.android.kitchen.websocket.internal;

/**
 * Errors raised by the web socket layer itself (as opposed to errors reported by the server in a
 * response).
 */
public class WebSocketError extends Exception {

    public WebSocketError(String message) {
        super(message);
    }

    /**
     * A message was sent while the socket was not (yet) authenticated and it was not allowed to
     * wait in the queue.
     */
    public static class NotConnected extends WebSocketError {

        public NotConnected() {
            super("Not connected to the web socket server");
        }
    }
}
