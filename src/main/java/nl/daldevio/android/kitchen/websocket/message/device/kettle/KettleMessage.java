/*
 * Websocket message type for a kettle. Both constructors hand KETTLE_KEY to the WebSocketMessage
 * base. The second constructor also fills the inherited device name and the KettleState payload.
 * toString prints the inherited device, state, online, model and version fields.
 */
package nl.daldevio.android.kitchen.websocket.message.device.kettle;

import java.io.Serializable;

import nl.daldevio.android.kitchen.websocket.message.WebSocketMessage;
import nl.daldevio.android.link.library.kitchen.device.state.KettleState;

public class KettleMessage extends WebSocketMessage<KettleState> implements Serializable {

    public static final String KETTLE_KEY = "kettle";

    /**
     * Only the key is set here; device and state are left for later assignment.
     */
    public KettleMessage() {
        super(KETTLE_KEY);
    }

    public KettleMessage(String device, KettleState state) {
        super(KETTLE_KEY);
        this.device = device;
        this.state = state;
    }


    @Override
    public String toString() {
        return "KettleMessage{" +
                "device='" + device + '\'' +
                ", state=" + state +
                ", online=" + online +
                ", model=" + model +
                ", version=" + version +
                '}';
    }
}
