package nl.daldevio.android.kitchen.websocket.internal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out the message ids for outgoing web socket messages. Ids start at 1 and only go up, so 0
 * never names a request (messages pushed by the server carry no id).
 */
public class Sequencer {

    private final AtomicInteger current = new AtomicInteger(0);

    /**
     * @return the next id; safe to call from any thread
     */
    public int next() {
        return current.incrementAndGet();
    }
}
