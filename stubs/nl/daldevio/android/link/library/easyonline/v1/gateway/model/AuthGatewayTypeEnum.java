// Stand-in for the maker's device model library: AuthGatewayTypeEnum, the kinds of appliance on an account.
package nl.daldevio.android.link.library.easyonline.v1.gateway.model;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The kind of an appliance. In JSON (an appliance's "type") it is the constant's name, e.g.
 * "Kettle"; a name this library does not know reads as Unknown. {@link #getType()} is the prefix
 * of the appliance identifiers of this kind: an identifier is "&lt;type&gt;/&lt;serial&gt;", e.g.
 * "kettle/123".
 */
public enum AuthGatewayTypeEnum {
    Aerofryer("aerofryer"),
    Coffeemaker("coffeemaker"),
    Kettle("kettle"),
    Unknown("unknown");

    private final String type;

    AuthGatewayTypeEnum(String type) {
        this.type = type;
    }

    /**
     * @return the identifier prefix of this kind, the part before the "/"
     */
    public String getType() {
        return type;
    }

    @JsonCreator
    static AuthGatewayTypeEnum fromValue(String value) {
        for (AuthGatewayTypeEnum constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return Unknown;
    }
}
