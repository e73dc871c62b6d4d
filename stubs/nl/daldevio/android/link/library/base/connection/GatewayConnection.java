// Stand-in for the maker's cloud client library: the account credentials plus the selected appliance and its cloud token.
package nl.daldevio.android.link.library.base.connection;

import java.io.Serializable;

/**
 * Username is the account e-mail; hashedPassword is what the app stores and sends instead of the
 * password. identifier/name/endpoint describe one appliance, authToken is a token from
 * EasyOnlineRequestHandler.requestToken (null = request handlers fetch one first).
 */
public class GatewayConnection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private String hashedPassword;
    private String identifier;
    private String name;
    private String endpoint;
    private String authToken;

    public GatewayConnection() {
    }

    public GatewayConnection(String username, String hashedPassword, String identifier, String name,
                             String endpoint, String authToken) {
        this.username = username;
        this.hashedPassword = hashedPassword;
        this.identifier = identifier;
        this.name = name;
        this.endpoint = endpoint;
        this.authToken = authToken;
    }

    public GatewayConnection(String username, String hashedPassword, String identifier, String endpoint,
                             String authToken) {
        this(username, hashedPassword, identifier, null, endpoint, authToken);
    }

    /** True when both the e-mail and the hashed password are set. */
    public boolean haveAccount() {
        return username != null && !username.isEmpty() && hashedPassword != null && !hashedPassword.isEmpty();
    }

    /** True when an account, an appliance and a token for it are all known. */
    public boolean hasValidHandshake() {
        return haveAccount() && identifier != null && authToken != null;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    public void setHashedPassword(String hashedPassword) {
        this.hashedPassword = hashedPassword;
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

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
