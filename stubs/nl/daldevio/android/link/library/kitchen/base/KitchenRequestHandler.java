// Stand-in for the maker's cloud client library: the per-appliance kitchen calls (schedules, time zone, firmware).
package nl.daldevio.android.link.library.kitchen.base;

import com.android.volley.Request;
import com.android.volley.Response;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import org.joda.time.DateTimeZone;

import nl.daldevio.android.link.library.base.CloudConnection;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.base.request.JsonCloudRequest;
import nl.daldevio.android.link.library.cleaner.timezone.response.TimeZoneResponse;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.kitchen.device.DeviceSettings;
import nl.daldevio.android.link.library.kitchen.device.version.KitchenVersion;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskModel;

/**
 * Calls under {@code kitchen.cloud.url}/v1/kitchen/<identifier>/..., authorised with the
 * connection's cloud token (Bearer). A connection without a token first gets one with the
 * account's credentials (EasyOnlineRequestHandler.requestToken) and keeps it. The appliance type
 * is part of the identifier ("kettle/123"), so the type arguments need not be sent.
 */
public final class KitchenRequestHandler {

    private KitchenRequestHandler() {
    }

    /** The appliance's schedule tasks ([] when it has none). */
    public static void getScheduleTasksAllDevices(String identifier, AuthGatewayTypeEnum type, GatewayConnection connection,
                                                  Response.Listener<ScheduleTaskModel[]> listener,
                                                  Response.ErrorListener errorListener) {
        withToken(connection, errorListener, token -> CloudConnection.send(new JsonCloudRequest<>(Request.Method.GET,
                url(identifier, "/schedules"), null,
                body -> LibObjectMapper.getInstance().treeToValue(body, ScheduleTaskModel[].class),
                listener, errorListener).withToken(token)));
    }

    /** Stores a new task; the answer is the task with the id the cloud gave it. */
    public static void createScheduleTask(AuthGatewayTypeEnum type, GatewayConnection connection, ScheduleTaskModel task,
                                          Response.Listener<ScheduleTaskModel> listener,
                                          Response.ErrorListener errorListener) {
        JsonNode body = LibObjectMapper.getInstance().valueToTree(task);
        withToken(connection, errorListener, token -> CloudConnection.send(new JsonCloudRequest<>(Request.Method.POST,
                url(connection.getIdentifier(), "/schedules"), body, KitchenRequestHandler::readTask,
                listener, errorListener).withToken(token)));
    }

    /** Replaces the task with the same id. */
    public static void editScheduleTask(AuthGatewayTypeEnum type, GatewayConnection connection, ScheduleTaskModel task,
                                        Response.Listener<ScheduleTaskModel> listener,
                                        Response.ErrorListener errorListener) {
        JsonNode body = LibObjectMapper.getInstance().valueToTree(task);
        String taskId = CloudConnection.encode(task.getId());
        withToken(connection, errorListener, token -> CloudConnection.send(new JsonCloudRequest<>(Request.Method.PUT,
                url(connection.getIdentifier(), "/schedules/" + taskId), body, KitchenRequestHandler::readTask,
                listener, errorListener).withToken(token)));
    }

    public static void deleteScheduleTask(AuthGatewayTypeEnum type, GatewayConnection connection, String taskId,
                                          Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        String id = CloudConnection.encode(taskId);
        withToken(connection, errorListener, token -> CloudConnection.send(new JsonCloudRequest<>(Request.Method.DELETE,
                url(connection.getIdentifier(), "/schedules/" + id), null, body -> body,
                listener, errorListener).withToken(token)));
    }

    public static void getTimezoneSettings(GatewayConnection connection, Response.Listener<DeviceSettings> listener,
                                           Response.ErrorListener errorListener) {
        withToken(connection, errorListener, token -> CloudConnection.send(new JsonCloudRequest<>(Request.Method.GET,
                url(connection.getIdentifier(), "/settings"), null,
                body -> LibObjectMapper.getInstance().treeToValue(body, DeviceSettings.class),
                listener, errorListener).withToken(token)));
    }

    /** Sets the appliance's time zone; the answer holds the zone the appliance now uses. */
    public static void setTimezoneSettings(GatewayConnection connection, DateTimeZone timeZone,
                                           Response.Listener<TimeZoneResponse> listener,
                                           Response.ErrorListener errorListener) {
        JsonNode body = JsonNodeFactory.instance.objectNode().put("timezone", timeZone.getID());
        withToken(connection, errorListener, token -> CloudConnection.send(new JsonCloudRequest<>(Request.Method.PUT,
                url(connection.getIdentifier(), "/settings/timezone"), body,
                answer -> LibObjectMapper.getInstance().treeToValue(answer, TimeZoneResponse.class),
                listener, errorListener).withToken(token)));
    }

    public static void getFirmwareVersion(GatewayConnection connection, Response.Listener<KitchenVersion> listener,
                                          Response.ErrorListener errorListener) {
        withToken(connection, errorListener, token -> CloudConnection.send(new JsonCloudRequest<>(Request.Method.GET,
                url(connection.getIdentifier(), "/version"), null,
                body -> LibObjectMapper.getInstance().treeToValue(body, KitchenVersion.class),
                listener, errorListener).withToken(token)));
    }

    // --- Helpers ---

    private interface TokenAction {
        void run(String token);
    }

    /** Runs the action with the connection's token, fetching (and keeping) one first when it has none. */
    private static void withToken(GatewayConnection connection, Response.ErrorListener errorListener, TokenAction action) {
        if (connection.getAuthToken() != null) {
            action.run(connection.getAuthToken());
            return;
        }
        EasyOnlineRequestHandler.requestToken(connection.getUsername(), connection.getHashedPassword(), response -> {
            connection.setAuthToken(response.getToken());
            action.run(response.getToken());
        }, errorListener);
    }

    private static ScheduleTaskModel readTask(JsonNode body) throws Exception {
        return LibObjectMapper.getInstance().treeToValue(body, ScheduleTaskModel.class);
    }

    private static String url(String identifier, String path) {
        return CloudConnection.cloudUrl() + "/v1/kitchen/" + CloudConnection.encodeId(identifier) + path;
    }
}
