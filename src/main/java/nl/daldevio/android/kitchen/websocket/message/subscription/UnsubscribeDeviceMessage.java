/*
 * Websocket request that names one device under UNSUBSCRIBE_KEY; the optional constructor argument
 * sets the inherited device field. equals and hashCode build on the base class's versions and add
 * the device name. Two messages are equal only when the base check passes and their devices are
 * equal or both null.
 */
package nl.daldevio.android.kitchen.websocket.message.subscription;

import nl.daldevio.android.kitchen.websocket.message.WebSocketMessage;

public class UnsubscribeDeviceMessage extends WebSocketMessage {

    public static final String UNSUBSCRIBE_KEY = "unsubscribe_device";

    public UnsubscribeDeviceMessage() {
        super(UNSUBSCRIBE_KEY);
    }

    public UnsubscribeDeviceMessage(String device) {
        super(UNSUBSCRIBE_KEY);
        this.device = device;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof UnsubscribeDeviceMessage)) return false;
        // The base equality must hold before the device names are compared.
        if (!super.equals(object)) return false;

        final UnsubscribeDeviceMessage rhs = (UnsubscribeDeviceMessage) object;
        // A null device matches only another null device.
        return this.getDevice() != null ? this.getDevice().equals(rhs.getDevice()) : rhs.getDevice() == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null device contributes 0, so hashCode stays consistent with equals.
        return 31 * result + (getDevice() != null ? getDevice().hashCode() : 0);
    }

    @Override
    public String toString() {
        return "UnsubscribeDeviceMessage{" +
                "device='" + device + '\'' +
                '}';
    }
}
