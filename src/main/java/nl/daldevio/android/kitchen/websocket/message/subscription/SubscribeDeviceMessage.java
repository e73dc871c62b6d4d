/*
 * Websocket request that names one device under SUBSCRIBE_KEY; the optional constructor argument
 * sets the inherited device field. equals and hashCode extend the base class's versions with the
 * device name. Two messages match only when the base comparison passes and their devices are equal
 * or both null.
 */
package nl.daldevio.android.kitchen.websocket.message.subscription;

import java.io.Serializable;

import nl.daldevio.android.kitchen.websocket.message.WebSocketMessage;

public class SubscribeDeviceMessage extends WebSocketMessage implements Serializable {

    public static final String SUBSCRIBE_KEY = "subscribe_device";

    public SubscribeDeviceMessage() {
        super(SUBSCRIBE_KEY);
    }

    public SubscribeDeviceMessage(String device) {
        super(SUBSCRIBE_KEY);
        this.device = device;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof SubscribeDeviceMessage)) return false;
        // The base comparison runs first, so any fields it compares must also match before the
        // device is looked at.
        if (!super.equals(object)) return false;

        final SubscribeDeviceMessage rhs = (SubscribeDeviceMessage) object;
        // The null-safe comparison means a null device matches only another null device.
        return this.getDevice() != null ? this.getDevice().equals(rhs.getDevice()) : rhs.getDevice() == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the usual multiply-by-31 combine. A null device adds 0, which keeps equal messages
        // at equal hashes.
        return 31 * result + (getDevice() != null ? getDevice().hashCode() : 0);
    }

    @Override
    public String toString() {
        return "SubscribeDeviceMessage{" +
                "device='" + device + '\'' +
                '}';
    }
}
