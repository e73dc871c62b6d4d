package nl.daldevio.android.kitchen.websocket.message.device;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.fge.jsonpatch.JsonPatch;

import java.io.Serializable;

import nl.daldevio.android.kitchen.websocket.message.WebSocketMessage;

/**
 * A JSON patch (RFC 6902) on a device, paths relative to the device's JSON. Sent by the app to
 * change a device, and pushed by the server when a device changed.
 */
public class DevicePatchMessage extends WebSocketMessage implements Serializable {

    public static final String DEVICE_PATCH_KEY = "device_patch";

    @JsonProperty("patch")
    private JsonPatch patch;

    /**
     * For Jackson.
     */
    public DevicePatchMessage() {
        super(DEVICE_PATCH_KEY);
    }

    public DevicePatchMessage(String device, JsonPatch patch) {
        super(DEVICE_PATCH_KEY);
        this.device = device;
        this.patch = patch;
    }

    public JsonPatch getPatch() {
        return patch;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof DevicePatchMessage)) return false;
        if (!super.equals(object)) return false;

        // JsonPatch has no equals of its own; its text form lists the operations.
        return String.valueOf(patch).equals(String.valueOf(((DevicePatchMessage) object).patch));
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + String.valueOf(patch).hashCode();
    }

    @Override
    public String toString() {
        return "DevicePatchMessage{" +
                "device='" + device + '\'' +
                ", patch=" + patch +
                '}';
    }
}
