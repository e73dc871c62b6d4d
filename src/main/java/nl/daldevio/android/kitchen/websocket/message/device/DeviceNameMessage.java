/*
 * Carries a device's new name pushed by the server. Only the name field is added to the base
 * message, and equals and hashCode extend the base versions with it.
 */
package nl.daldevio.android.kitchen.websocket.message.device;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import nl.daldevio.android.kitchen.websocket.message.WebSocketMessage;

/**
 * Pushed by the server when a device got a new name.
 */
public class DeviceNameMessage extends WebSocketMessage implements Serializable {

    public static final String DEVICE_NAME_KEY = "device_name";

    @JsonProperty("name")
    private String name;

    public DeviceNameMessage() {
        super(DEVICE_NAME_KEY);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // The base equals then demands the exact same class, so a subclass is never equal to this
        // one.
        if (!(object instanceof DeviceNameMessage)) return false;
        if (!super.equals(object)) return false;

        return Objects.equals(name, ((DeviceNameMessage) object).name);
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, which agrees with equals, where two null names compare equal.
        return 31 * super.hashCode() + (name != null ? name.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "DeviceNameMessage{" +
                "device='" + device + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
