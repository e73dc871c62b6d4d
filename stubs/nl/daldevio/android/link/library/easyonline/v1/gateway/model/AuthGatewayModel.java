// Stand-in for the maker's device model library: AuthGatewayModel, an appliance on the account.
package nl.daldevio.android.link.library.easyonline.v1.gateway.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Objects;

/**
 * An appliance linked to the account, as the cloud lists it: {"identifier":"kettle/123",
 * "name":"My kettle","type":"Kettle"}. The typed appliances (KitchenDevice and its subclasses)
 * extend it; any other kind is read as a plain AuthGatewayModel.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthGatewayModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** "&lt;type&gt;/&lt;serial&gt;", unique per appliance. */
    public String identifier;

    public AuthGatewayTypeEnum type;

    private String name;

    public AuthGatewayModel() {
    }

    public AuthGatewayModel(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AuthGatewayTypeEnum getType() {
        return type;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        AuthGatewayModel rhs = (AuthGatewayModel) object;
        return Objects.equals(identifier, rhs.identifier)
                && Objects.equals(name, rhs.name)
                && type == rhs.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, name, type);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{identifier='" + identifier + "', name='" + name + "', type=" + type + "}";
    }
}
