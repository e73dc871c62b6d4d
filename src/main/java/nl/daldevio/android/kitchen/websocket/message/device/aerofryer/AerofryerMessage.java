package nl.daldevio.android.kitchen.websocket.message.device.aerofryer;

import java.io.Serializable;

import nl.daldevio.android.kitchen.websocket.message.WebSocketMessage;
import nl.daldevio.android.link.library.kitchen.device.state.AerofryerState;

/**
 * WebSocket message carrying an aerofryer's state. Both constructors pass AEROFRYER_KEY to the
 * superclass, so the key is the same however the message is built.
 */
public class AerofryerMessage extends WebSocketMessage<AerofryerState> implements Serializable {

    public static final String AEROFRYER_KEY = "aerofryer";

    /**
     * Leaves device and state unset.
     */
    public AerofryerMessage() {
        super(AEROFRYER_KEY);
    }

    public AerofryerMessage(String device, AerofryerState state) {
        super(AEROFRYER_KEY);
        this.device = device;
        this.state = state;
    }


    @Override
    public String toString() {
        return "AerofryerMessage{" +
                "device='" + device + '\'' +
                ", state=" + state +
                ", online=" + online +
                ", model=" + model +
                ", version=" + version +
                '}';
    }
}
