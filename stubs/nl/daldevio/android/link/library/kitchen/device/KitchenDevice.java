// Stand-in for the maker's device model library: KitchenDevice, an appliance with its live state.
package nl.daldevio.android.link.library.kitchen.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Objects;

import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

/**
 * An appliance of the account with what it last reported. JSON (bean properties, nulls left out):
 * <pre>
 * {"identifier":"kettle/123","name":"My kettle","type":"Kettle","endpoint":"...","model":"...",
 *  "version":"...","reachable":true,"state":{...}}
 * </pre>
 * Patches (RFC 6902) address this form, e.g. "/state/action". The typed subclasses (Aerofryer,
 * Coffeemaker, Kettle) fix the state class.
 *
 * @param <S> the state class of this kind of appliance
 */
@JsonPropertyOrder({"identifier", "name", "type", "endpoint", "model", "version", "reachable", "state"})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class KitchenDevice<S extends KitchenState> extends AuthGatewayModel implements Comparable<KitchenDevice<?>> {

    private static final long serialVersionUID = 1L;

    /** Where the appliance's own REST calls go. */
    @JsonProperty("endpoint")
    private String endpoint;

    private String model;

    private String version;

    /** Whether the appliance is online. */
    private boolean reachable;

    private S state;

    public KitchenDevice() {
    }

    /**
     * An appliance known only by identifier and name (e.g. one just linked). Its type is taken from
     * the identifier's prefix ("kettle/123" is a Kettle), Unknown when the prefix is not a known one.
     */
    public KitchenDevice(String identifier, String name) {
        super(identifier, name);
        this.type = typeOf(identifier);
    }

    public String getEndpoint() {
        return endpoint;
    }

    public S getState() {
        return state;
    }

    public void setState(S state) {
        this.state = state;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isReachable() {
        return reachable;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /**
     * @return whether the appliance is online, so that commands can reach it
     */
    public boolean deviceIsReachable() {
        return reachable;
    }

    /**
     * A deep copy of the device, of the same class, with a state of its own; null gives null.
     */
    public static KitchenDevice<?> deepClone(KitchenDevice<?> device) {
        if (device == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(device);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (KitchenDevice<?>) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy " + device.getIdentifier(), e);
        }
    }

    /** Orders by identifier, as the app lists its devices. */
    @Override
    public int compareTo(KitchenDevice<?> other) {
        String left = identifier != null ? identifier : "";
        String right = other.identifier != null ? other.identifier : "";
        return left.compareTo(right);
    }

    @Override
    public boolean equals(Object object) {
        if (!super.equals(object)) return false;

        KitchenDevice<?> rhs = (KitchenDevice<?>) object;
        return reachable == rhs.reachable
                && Objects.equals(endpoint, rhs.endpoint)
                && Objects.equals(model, rhs.model)
                && Objects.equals(version, rhs.version)
                && Objects.equals(state, rhs.state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), endpoint, model, version, reachable, state);
    }

    @Override
    public String toString() {
        try {
            return getClass().getSimpleName() + LibObjectMapper.getInstance().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return super.toString();
        }
    }

    private static AuthGatewayTypeEnum typeOf(String identifier) {
        if (identifier != null) {
            String prefix = identifier.substring(0, Math.max(identifier.indexOf('/'), 0));
            for (AuthGatewayTypeEnum type : AuthGatewayTypeEnum.values()) {
                if (type != AuthGatewayTypeEnum.Unknown && type.getType().equals(prefix)) {
                    return type;
                }
            }
        }
        return AuthGatewayTypeEnum.Unknown;
    }
}
