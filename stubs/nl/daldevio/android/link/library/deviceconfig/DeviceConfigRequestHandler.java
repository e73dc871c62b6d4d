// Stand-in for the maker's cloud client library: the setup calls to an appliance on its own Wi-Fi (network list, Wi-Fi configuration).
package nl.daldevio.android.link.library.deviceconfig;

import com.android.volley.Request;
import com.android.volley.Response;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import nl.daldevio.android.link.library.base.CloudConnection;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.base.request.JsonCloudRequest;
import nl.daldevio.android.link.library.deviceconfig.wifi.WifiConfigurationResponse;
import nl.daldevio.android.link.library.deviceconfig.wifi.WifiNetwork;

/**
 * Talks to the appliance at {@code kitchen.appliance.url} (its setup address while the phone is on
 * the appliance's Wi-Fi), through the secondary queue. Failures arrive as VolleyError (HTTP ones
 * with networkResponse.statusCode; 404 = network not in range).
 */
public final class DeviceConfigRequestHandler {

    private DeviceConfigRequestHandler() {
    }

    /** The Wi-Fi networks the appliance can see. */
    public static void requestWifiNetworks(Response.Listener<WifiNetwork[]> listener,
                                           Response.ErrorListener errorListener) {
        CloudConnection.sendSecondary(new JsonCloudRequest<>(Request.Method.GET,
                CloudConnection.applianceUrl() + "/wifi/networks", null,
                body -> LibObjectMapper.getInstance().treeToValue(body, WifiNetwork[].class),
                listener, errorListener));
    }

    /**
     * Gives the appliance the home network and its password, plus the link challenge from
     * EasyOnlineRequestHandler.requestDevices. The appliance answers with its MAC address and its
     * challenge response, then joins that network; pass both to linkApplianceToAccountWithChallenge.
     */
    public static void configureWifi(String ssid, String password, String challenge,
                                     Response.Listener<WifiConfigurationResponse> listener,
                                     Response.ErrorListener errorListener) {
        JsonNode body = JsonNodeFactory.instance.objectNode()
                .put("ssid", ssid).put("password", password).put("challenge", challenge);
        CloudConnection.sendSecondary(new JsonCloudRequest<>(Request.Method.POST,
                CloudConnection.applianceUrl() + "/wifi/config", body,
                answer -> LibObjectMapper.getInstance().treeToValue(answer, WifiConfigurationResponse.class),
                listener, errorListener));
    }
}
