// Stand-in for the maker's cloud client library: a Volley request with a JSON body and a JSON answer read by Jackson.
package nl.daldevio.android.link.library.base.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends an optional JSON body and credentials as headers: the account as HTTP Basic
 * (e-mail:hashed password), or a cloud token as Bearer. Non-2xx answers reach the ErrorListener
 * as a VolleyError with networkResponse.statusCode set. Volley calls back on the main thread.
 */
public class JsonCloudRequest<T> extends Request<T> {

    /** Turns the answer (NullNode when the body is empty) into the listener's type. */
    public interface Parser<T> {
        T parse(JsonNode body) throws Exception;
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final byte[] body;
    private final Map<String, String> headers = new HashMap<>();
    private final Parser<T> parser;
    private final Response.Listener<T> listener;

    public JsonCloudRequest(int method, String url, JsonNode body, Parser<T> parser,
                            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body != null ? body.toString().getBytes(StandardCharsets.UTF_8) : null;
        this.parser = parser;
        this.listener = listener;
        headers.put("Accept", "application/json");
        // No automatic retries: a second POST would create things twice.
        setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        setShouldCache(false);
    }

    /** Account credentials as HTTP Basic (e-mail and the hashed password the app stores). */
    public JsonCloudRequest<T> withAccount(String username, String hashedPassword) {
        if (username != null && hashedPassword != null) {
            String pair = username + ":" + hashedPassword;
            headers.put("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        return this;
    }

    /** A token from requestToken, as a Bearer token. */
    public JsonCloudRequest<T> withToken(String token) {
        if (token != null) {
            headers.put("Authorization", "Bearer " + token);
        }
        return this;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            JsonNode node = response.data == null || response.data.length == 0
                    ? NullNode.getInstance()
                    : MAPPER.readTree(response.data);
            return Response.success(parser.parse(node), null);
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
