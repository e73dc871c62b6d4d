/*
 * Websocket message type for a coffeemaker. Both constructors pass COFFEEMAKER_KEY to the
 * WebSocketMessage base. The second constructor also fills the inherited device name and the
 * CoffeemakerState payload. toString prints the inherited device, state, online, model and version
 * fields.
 */
package nl.daldevio.android.kitchen.websocket.message.device.coffeemaker;

import java.io.Serializable;

import nl.daldevio.android.kitchen.websocket.message.WebSocketMessage;
import nl.daldevio.android.link.library.kitchen.device.state.CoffeemakerState;

public class CoffeemakerMessage extends WebSocketMessage<CoffeemakerState> implements Serializable {

    public static final String COFFEEMAKER_KEY = "coffeemaker";

    /**
     * Only the key is set here; device and state stay unassigned until code sets them later.
     */
    public CoffeemakerMessage() {
        super(COFFEEMAKER_KEY);
    }

    /**
     * Builds a message for one named device carrying that device's current coffeemaker state.
     */
    public CoffeemakerMessage(String device, CoffeemakerState state) {
        super(COFFEEMAKER_KEY);
        this.device = device;
        this.state = state;
    }


    @Override
    public String toString() {
        return "CoffeemakerMessage{" +
                "device='" + device + '\'' +
                ", state=" + state +
                ", online=" + online +
                ", model=" + model +
                ", version=" + version +
                '}';
    }
}
