// Stand-in for the maker's cloud client library: the answer to linking an appliance ({"identifier", "name", "token"}).
package nl.daldevio.android.link.library.easyonline.v1.gateway.model;

public class AuthGatewayTokenModel {

    private String identifier;
    private String name;
    private String token;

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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        // The token is left out: the app logs this object.
        return "AuthGatewayTokenModel{identifier='" + identifier + "', name='" + name + "'}";
    }
}
