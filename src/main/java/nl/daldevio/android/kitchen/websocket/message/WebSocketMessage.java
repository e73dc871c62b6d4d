package nl.daldevio.android.kitchen.websocket.message;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Objects;

import nl.daldevio.android.kitchen.websocket.message.device.DeviceNameMessage;
import nl.daldevio.android.kitchen.websocket.message.device.DevicePatchMessage;
import nl.daldevio.android.kitchen.websocket.message.device.aerofryer.AerofryerMessage;
import nl.daldevio.android.kitchen.websocket.message.device.coffeemaker.CoffeemakerMessage;
import nl.daldevio.android.kitchen.websocket.message.device.kettle.KettleMessage;
import nl.daldevio.android.kitchen.websocket.message.subscription.SubscribeDeviceMessage;
import nl.daldevio.android.kitchen.websocket.message.subscription.UnsubscribeDeviceMessage;
import nl.daldevio.android.link.library.kitchen.device.KitchenState;

/**
 * Base of every message on the web socket, both ways.
 * <p>
 * JSON (one text frame = one object; fields are (de)serialized from the fields below, null fields
 * are left out, unknown fields are ignored):
 * <ul>
 * <li>{@code "type"}: the message kind, picks the class: hello, response, subscribe_device,
 * unsubscribe_device, device_patch, device_name, aerofryer, coffeemaker, kettle.</li>
 * <li>{@code "message_id"}: int &gt; 0 on every client request; the server's {@code response}
 * echoes it. Left out (0) on server pushes.</li>
 * <li>common: {@code "device"} ("&lt;type&gt;/&lt;id&gt;"), {@code "state"} (the device state
 * object), {@code "online"} (boolean), {@code "model"}, {@code "version"} (strings).</li>
 * <li>hello: {@code "os", "source", "version", "token"} (strings), {@code "compatibility"} (int).</li>
 * <li>response: {@code "success"} (boolean), {@code "status"} (int, HTTP-like), {@code "details"}
 * (string).</li>
 * <li>device_patch: {@code "device"}, {@code "patch"} (RFC 6902 array);
 * device_name: {@code "device"}, {@code "name"}.</li>
 * </ul>
 * Examples:
 * <pre>
 * {"type":"hello","message_id":1,"version":"1.4.4","os":"android","source":"kitchen","token":"t","compatibility":2}
 * {"type":"subscribe_device","message_id":2,"device":"kettle/ab12"}
 * {"type":"response","message_id":2,"success":true,"status":200,"details":"OK"}
 * {"type":"kettle","device":"kettle/ab12","state":{...},"online":true,"model":"K1","version":"1.0"}
 * {"type":"device_patch","message_id":3,"device":"kettle/ab12","patch":[{"op":"replace","path":"/state/action","value":"start"}]}
 * {"type":"device_name","device":"kettle/ab12","name":"Kitchen kettle"}
 * </pre>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = HelloMessage.class, name = HelloMessage.HELLO_KEY),
        @JsonSubTypes.Type(value = WebSocketResponse.class, name = WebSocketResponse.RESPONSE_KEY),
        @JsonSubTypes.Type(value = SubscribeDeviceMessage.class, name = SubscribeDeviceMessage.SUBSCRIBE_KEY),
        @JsonSubTypes.Type(value = UnsubscribeDeviceMessage.class, name = UnsubscribeDeviceMessage.UNSUBSCRIBE_KEY),
        @JsonSubTypes.Type(value = DevicePatchMessage.class, name = DevicePatchMessage.DEVICE_PATCH_KEY),
        @JsonSubTypes.Type(value = DeviceNameMessage.class, name = DeviceNameMessage.DEVICE_NAME_KEY),
        @JsonSubTypes.Type(value = AerofryerMessage.class, name = AerofryerMessage.AEROFRYER_KEY),
        @JsonSubTypes.Type(value = CoffeemakerMessage.class, name = CoffeemakerMessage.COFFEEMAKER_KEY),
        @JsonSubTypes.Type(value = KettleMessage.class, name = KettleMessage.KETTLE_KEY)
})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class WebSocketMessage<T extends KitchenState> implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("type")
    private String type;

    @JsonProperty("message_id")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private int messageId;

    @JsonProperty("device")
    protected String device;

    @JsonProperty("state")
    protected T state;

    @JsonProperty("online")
    protected Boolean online;

    @JsonProperty("model")
    protected String model;

    @JsonProperty("version")
    protected String version;

    public WebSocketMessage(String typeKey) {
        this.type = typeKey;
    }

    public String getType() {
        return type;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getDevice() {
        return device;
    }

    public T getState() {
        return state;
    }

    /**
     * @return whether the server reported the device online; false when it did not say
     */
    public boolean isOnline() {
        return online != null && online;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        final WebSocketMessage<?> rhs = (WebSocketMessage<?>) object;
        return messageId == rhs.messageId
                && Objects.equals(type, rhs.type)
                && Objects.equals(device, rhs.device)
                && Objects.equals(state, rhs.state)
                && Objects.equals(online, rhs.online)
                && Objects.equals(model, rhs.model)
                && Objects.equals(version, rhs.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, messageId, device, state, online, model, version);
    }
}
