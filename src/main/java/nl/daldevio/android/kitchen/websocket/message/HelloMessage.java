/*
 * Setters fill the hello fields, and Jackson writes each one under its JSON name. Equality and the
 * hash cover these fields together with the parent's.
 */
package nl.daldevio.android.kitchen.websocket.message;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * First message after the socket opens: identifies the app and carries the account's token. The
 * app version goes in the common "version" field.
 */
public class HelloMessage extends WebSocketMessage implements Serializable {

    /**
     * Passed to the parent constructor as the message key.
     */
    public static final String HELLO_KEY = "hello";

    @JsonProperty("os")
    private String os;

    @JsonProperty("source")
    private String source;

    @JsonProperty("token")
    private String token;

    /**
     * Boxed, so it stays null until setCompatibility is called.
     */
    @JsonProperty("compatibility")
    private Integer compatibility;

    public HelloMessage() {
        super(HELLO_KEY);
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Writes the version field inherited from the parent.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCompatibility(int compatibility) {
        this.compatibility = compatibility;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof HelloMessage)) return false;
        // The parent's fields must match before this class's own fields are compared.
        if (!super.equals(object)) return false;

        final HelloMessage rhs = (HelloMessage) object;
        // The token takes part in equality even though toString leaves it out.
        return Objects.equals(os, rhs.os) && Objects.equals(source, rhs.source)
                && Objects.equals(token, rhs.token) && Objects.equals(compatibility, rhs.compatibility);
    }

    @Override
    public int hashCode() {
        // Mixes the parent's hash with this class's own fields, in step with equals.
        return 31 * super.hashCode() + Objects.hash(os, source, token, compatibility);
    }

    @Override
    public String toString() {
        // The token is left out so it does not end up in logs.
        return "HelloMessage{" +
                "os='" + os + '\'' +
                ", source='" + source + '\'' +
                ", version='" + version + '\'' +
                ", compatibility=" + compatibility +
                '}';
    }
}
