// Stand-in for the maker's notification library: reads and replaces the push notifications enabled per appliance.
package nl.daldevio.android.notification.library.request.base

import com.android.volley.Request
import com.android.volley.Response
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import nl.daldevio.android.link.library.base.CloudConnection
import nl.daldevio.android.link.library.base.LibObjectMapper
import nl.daldevio.android.link.library.base.request.JsonCloudRequest
import nl.daldevio.android.notification.library.main.NotificationConnection
import nl.daldevio.android.notification.library.request.appliance.NotificationsSettingsResponse

/**
 * Requests to {@code kitchen.cloud.url}/v1/notifications/appliances/<identifier>?project=..&app=..,
 * with the account as HTTP Basic. A missing account gives a 401 error.
 */
object NotificationRequestHandler {

    fun getNotificationSettingsForAppliance(
        connection: NotificationConnection?, projectId: String?, appId: String?, applianceId: String?,
        listener: Response.Listener<NotificationsSettingsResponse>?, errorListener: Response.ErrorListener?
    ) {
        CloudConnection.send(
            JsonCloudRequest<NotificationsSettingsResponse>(
                Request.Method.GET, url(projectId, appId, applianceId), null,
                JsonCloudRequest.Parser<NotificationsSettingsResponse> { body: JsonNode ->
                    LibObjectMapper.getInstance().treeToValue(body, NotificationsSettingsResponse::class.java)
                },
                listener, errorListener
            ).withAccount(connection?.username, connection?.hashedPassword)
        )
    }

    /** Replaces the appliance's enabled notifications with the given names. */
    fun editEnabledNotifications(
        connection: NotificationConnection?, projectId: String?, appId: String?, applianceId: String?,
        notifications: Array<String>?, listener: Response.Listener<Any>?, errorListener: Response.ErrorListener?
    ) {
        val body = JsonNodeFactory.instance.objectNode()
        val list = body.putArray("notifications")
        notifications?.forEach { list.add(it) }
        CloudConnection.send(
            JsonCloudRequest<Any>(
                Request.Method.PUT, url(projectId, appId, applianceId), body,
                JsonCloudRequest.Parser<Any> { answer: JsonNode -> answer },
                listener, errorListener
            ).withAccount(connection?.username, connection?.hashedPassword)
        )
    }

    private fun url(projectId: String?, appId: String?, applianceId: String?): String =
        CloudConnection.cloudUrl() + "/v1/notifications/appliances/" + CloudConnection.encodeId(applianceId) +
            "?project=" + CloudConnection.encode(projectId) + "&app=" + CloudConnection.encode(appId)
}
