// Stand-in for the maker's cloud client library: holds the Volley queues and the cloud's base URL for all handlers.
package nl.daldevio.android.link.library.base;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The app hands its two queues over at start-up (App.onCreate). Cloud requests go through the
 * first one; requests to an appliance in setup mode go through the secondary one.
 */
public final class CloudConnection {

    private static RequestQueue requestQueue;
    private static RequestQueue secondaryRequestQueue;

    private CloudConnection() {
    }

    public static void setRequestQueue(RequestQueue queue) {
        requestQueue = queue;
    }

    public static void setSecondaryRequestQueue(RequestQueue queue) {
        secondaryRequestQueue = queue;
    }

    /** Base URL of the cloud REST API, without a trailing slash. */
    public static String cloudUrl() {
        return trimSlash(System.getProperty("kitchen.cloud.url", "https://api.vendor.example"));
    }

    /** Base URL of an appliance in setup mode (the phone is on the appliance's own Wi-Fi). */
    public static String applianceUrl() {
        return trimSlash(System.getProperty("kitchen.appliance.url", "http://192.168.4.1"));
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static void send(Request<?> request) {
        if (requestQueue == null) {
            throw new IllegalStateException("CloudConnection.setRequestQueue was not called");
        }
        requestQueue.add(request);
    }

    public static void sendSecondary(Request<?> request) {
        RequestQueue queue = secondaryRequestQueue != null ? secondaryRequestQueue : requestQueue;
        if (queue == null) {
            throw new IllegalStateException("CloudConnection.setSecondaryRequestQueue was not called");
        }
        queue.add(request);
    }

    /** URL-encodes a query value (null becomes empty). */
    public static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** An appliance identifier as a path: "kettle/123" stays two segments, each encoded. */
    public static String encodeId(String identifier) {
        StringBuilder path = new StringBuilder();
        for (String segment : String.valueOf(identifier).split("/")) {
            if (path.length() > 0) {
                path.append('/');
            }
            path.append(encode(segment));
        }
        return path.toString();
    }
}
