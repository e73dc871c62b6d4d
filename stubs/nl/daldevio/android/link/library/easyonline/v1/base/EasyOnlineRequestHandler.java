// Stand-in for the maker's cloud client library: the account, URL and appliance-link calls of the cloud REST API.
package nl.daldevio.android.link.library.easyonline.v1.base;

import com.android.volley.Request;
import com.android.volley.Response;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Locale;

import nl.daldevio.android.link.library.base.CloudConnection;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.base.request.JsonCloudRequest;
import nl.daldevio.android.link.library.easyonline.v1.authentication.account.response.EasyOnlineAccountInformationResponse;
import nl.daldevio.android.link.library.easyonline.v1.authentication.linksetup.response.DevicePackage;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.response.EasyOnlineTokenResponse;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTokenModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.easyonline.v1.gateway.response.EasyOnlineDevicesResponse;
import nl.daldevio.android.link.library.easyonline.v1.shop.response.UrlResponse;
import nl.daldevio.android.link.library.kitchen.device.types.Aerofryer;
import nl.daldevio.android.link.library.kitchen.device.types.Coffeemaker;
import nl.daldevio.android.link.library.kitchen.device.types.Kettle;

/**
 * Every call is one Volley request to {@code kitchen.cloud.url}. Account calls send the e-mail and
 * hashed password as HTTP Basic. Failures arrive as VolleyError; HTTP failures carry the status in
 * networkResponse.statusCode (401 wrong credentials, 404 unknown, 409 exists, 503 appliance not
 * online).
 */
public final class EasyOnlineRequestHandler {

    private EasyOnlineRequestHandler() {
    }

    // --- Account ---

    /** 2xx when an account with this e-mail exists, 404 when not. */
    public static void checkWhetherAccountExists(String email, Response.Listener<Void> listener,
                                                 Response.ErrorListener errorListener) {
        send(new JsonCloudRequest<>(Request.Method.GET, url("/v1/accounts/exists?email=" + encode(email)), null,
                body -> null, listener, errorListener));
    }

    /** Creates the account; 409 when the e-mail is taken. Log in afterwards with requestToken. */
    public static void createAccount(String email, String hashedPassword, String name,
                                     Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        ObjectNode body = JsonNodeFactory.instance.objectNode()
                .put("email", email).put("hashedPassword", hashedPassword).put("name", name);
        send(new JsonCloudRequest<>(Request.Method.POST, url("/v1/accounts"), body,
                answer -> null, listener, errorListener));
    }

    /** Log-in: a token for the account; 401 on a wrong e-mail or password. */
    public static void requestToken(String username, String hashedPassword,
                                    Response.Listener<EasyOnlineTokenResponse> listener,
                                    Response.ErrorListener errorListener) {
        send(new JsonCloudRequest<>(Request.Method.POST, url("/v1/token"), null,
                body -> read(body, EasyOnlineTokenResponse.class), listener, errorListener)
                .withAccount(username, hashedPassword));
    }

    public static void getAccountInformation(String username, String hashedPassword,
                                             Response.Listener<EasyOnlineAccountInformationResponse> listener,
                                             Response.ErrorListener errorListener) {
        send(new JsonCloudRequest<>(Request.Method.GET, url("/v1/account"), null,
                body -> read(body, EasyOnlineAccountInformationResponse.class), listener, errorListener)
                .withAccount(username, hashedPassword));
    }

    /** Changes the account's person name; the answer is the account information as a JsonNode. */
    public static void editAccountInformation(String username, String hashedPassword, String name,
                                              Response.Listener<Object> listener,
                                              Response.ErrorListener errorListener) {
        ObjectNode body = JsonNodeFactory.instance.objectNode().put("name", name);
        send(new JsonCloudRequest<>(Request.Method.PUT, url("/v1/account"), body,
                answer -> answer, listener, errorListener)
                .withAccount(username, hashedPassword));
    }

    /** Asks the cloud to mail a password reset; 404 for an unknown e-mail. */
    public static void recoverUserPassword(String email, Response.Listener<Object> listener,
                                           Response.ErrorListener errorListener) {
        ObjectNode body = JsonNodeFactory.instance.objectNode().put("email", email);
        send(new JsonCloudRequest<>(Request.Method.POST, url("/v1/accounts/recover"), body,
                answer -> answer, listener, errorListener));
    }

    // --- Web pages ---

    public static void getPrivacyStatementUrl(String target, Locale locale, Response.Listener<UrlResponse> listener,
                                              Response.ErrorListener errorListener) {
        send(new JsonCloudRequest<>(Request.Method.GET,
                url("/v1/urls/privacy?target=" + encode(target) + "&locale=" + encode(locale.getLanguage())), null,
                body -> read(body, UrlResponse.class), listener, errorListener));
    }

    /** A web address for the account (shop, recipes, support, ...), logged in with the connection's account. */
    public static void getShopLoginUrlLocale(GatewayConnection connection, String appKey, String target, Locale locale,
                                             Response.Listener<UrlResponse> listener,
                                             Response.ErrorListener errorListener) {
        send(new JsonCloudRequest<>(Request.Method.GET,
                url("/v1/urls/shop?app=" + encode(appKey) + "&target=" + encode(target)
                        + "&locale=" + encode(locale.getLanguage())), null,
                body -> read(body, UrlResponse.class), listener, errorListener)
                .withAccount(connection.getUsername(), connection.getHashedPassword()));
    }

    // --- Appliances ---

    /** The account's appliances (typed) and a fresh challenge for linking a new one. */
    public static void requestDevices(String username, String hashedPassword,
                                      Response.Listener<EasyOnlineDevicesResponse> listener,
                                      Response.ErrorListener errorListener) {
        send(new JsonCloudRequest<>(Request.Method.GET, url("/v1/devices"), null, body -> {
            JsonNode list = body.path("devices");
            AuthGatewayModel[] devices = new AuthGatewayModel[list.size()];
            for (int i = 0; i < devices.length; i++) {
                devices[i] = readDevice(list.get(i));
            }
            return new EasyOnlineDevicesResponse(devices, body.path("deviceLinkChallenge").asText(null));
        }, listener, errorListener).withAccount(username, hashedPassword));
    }

    /**
     * Adds the appliance that was just given the home Wi-Fi (with the challenge from requestDevices
     * and the appliance's MAC address and challenge response). 404/503 while the appliance is not
     * online yet, 403 when the challenge response does not match.
     */
    public static void linkApplianceToAccountWithChallenge(String username, String hashedPassword,
                                                           AuthGatewayTypeEnum type, String macAddress,
                                                           String challenge, String challengeResponse,
                                                           Response.Listener<AuthGatewayTokenModel> listener,
                                                           Response.ErrorListener errorListener) {
        ObjectNode body = JsonNodeFactory.instance.objectNode()
                .put("type", type != null ? type.name() : null)
                .put("macAddress", macAddress)
                .put("challenge", challenge)
                .put("challengeResponse", challengeResponse);
        send(new JsonCloudRequest<>(Request.Method.POST, url("/v1/devices/link"), body,
                answer -> read(answer, AuthGatewayTokenModel.class), listener, errorListener)
                .withAccount(username, hashedPassword));
    }

    /** Renames the connection's appliance; the answer is the appliance as stored. */
    public static void renameAppliance(GatewayConnection connection, String name,
                                       Response.Listener<AuthGatewayModel> listener,
                                       Response.ErrorListener errorListener) {
        ObjectNode body = JsonNodeFactory.instance.objectNode().put("name", name);
        send(new JsonCloudRequest<>(Request.Method.PUT, url("/v1/devices/" + encodeId(connection.getIdentifier())),
                body, EasyOnlineRequestHandler::readDevice, listener, errorListener)
                .withAccount(connection.getUsername(), connection.getHashedPassword()));
    }

    public static void unlinkApplianceFromAccount(GatewayConnection connection, String identifier,
                                                  Response.Listener<DevicePackage> listener,
                                                  Response.ErrorListener errorListener) {
        send(new JsonCloudRequest<>(Request.Method.DELETE, url("/v1/devices/" + encodeId(identifier)), null,
                body -> read(body, DevicePackage.class), listener, errorListener)
                .withAccount(connection.getUsername(), connection.getHashedPassword()));
    }

    // --- Helpers ---

    /** Reads one appliance into its typed class by its "type"; other types stay AuthGatewayModel. */
    private static AuthGatewayModel readDevice(JsonNode node) throws Exception {
        Class<? extends AuthGatewayModel> type;
        switch (node.path("type").asText("")) {
            case "Aerofryer":
                type = Aerofryer.class;
                break;
            case "Coffeemaker":
                type = Coffeemaker.class;
                break;
            case "Kettle":
                type = Kettle.class;
                break;
            default:
                type = AuthGatewayModel.class;
                break;
        }
        return LibObjectMapper.getInstance().treeToValue(node, type);
    }

    private static <T> T read(JsonNode body, Class<T> type) throws Exception {
        return LibObjectMapper.getInstance().treeToValue(body, type);
    }

    private static void send(Request<?> request) {
        CloudConnection.send(request);
    }

    private static String url(String path) {
        return CloudConnection.cloudUrl() + path;
    }

    private static String encode(String value) {
        return CloudConnection.encode(value);
    }

    private static String encodeId(String identifier) {
        return CloudConnection.encodeId(identifier);
    }
}
