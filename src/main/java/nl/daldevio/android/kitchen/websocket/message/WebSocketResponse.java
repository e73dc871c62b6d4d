/*
 * Holds the server's reply to a client request. Jackson picks this class for a frame whose type is
 * the response key, and the inherited message id ties the reply to the request that carried the
 * same id.
 */
package nl.daldevio.android.kitchen.websocket.message;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * The server's answer to a request, carrying the request's message id.
 */
public class WebSocketResponse extends WebSocketMessage implements Serializable {

    /**
     * This one constant is both the type value handed to the base constructor and the subtype name
     * the base class maps to this class, so the two cannot drift apart.
     */
    public static final String RESPONSE_KEY = "response";

    @JsonProperty("success")
    private boolean success;

    @JsonProperty("status")
    private int status;

    @JsonProperty("details")
    private String details;

    /**
     * Jackson builds the object through this constructor and then fills the fields from the frame.
     */
    public WebSocketResponse() {
        super(RESPONSE_KEY);
    }

    public boolean isSuccess() {
        return success;
    }

    public int getStatus() {
        return status;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // instanceof lets a subclass through, but the base equals compares exact classes, so a
        // subclass still compares unequal.
        if (!(object instanceof WebSocketResponse)) return false;
        if (!super.equals(object)) return false;

        final WebSocketResponse rhs = (WebSocketResponse) object;
        return success == rhs.success && status == rhs.status && Objects.equals(details, rhs.details);
    }

    @Override
    public int hashCode() {
        // The base hash covers the type, the message id, the device and the other common fields,
        // so this hash agrees with equals.
        return 31 * super.hashCode() + Objects.hash(success, status, details);
    }

    @Override
    public String toString() {
        return "WebSocketResponse{" +
                "messageId=" + getMessageId() +
                ", success=" + success +
                ", status=" + status +
                ", details='" + details + '\'' +
                '}';
    }
}
