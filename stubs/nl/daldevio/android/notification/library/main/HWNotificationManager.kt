// Stand-in for the maker's notification library: holds the push project, the app id and the account, and logs the phone out.
package nl.daldevio.android.notification.library.main

import android.os.Handler
import android.os.Looper
import com.android.volley.Request
import com.android.volley.Response
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import nl.daldevio.android.link.library.base.CloudConnection
import nl.daldevio.android.link.library.base.request.JsonCloudRequest

class HWNotificationManager {

    companion object {
        var projectId: String? = null
        var appId: String? = null

        private var current: NotificationConnection? = null

        /** The account that notification settings are read and written for. */
        fun setConnection(username: String?, hashedPassword: String?) {
            current = NotificationConnection(username, hashedPassword)
        }

        fun getConnection(): NotificationConnection? = current

        /**
         * Tells the cloud this phone no longer wants the account's pushes, then forgets the account.
         * Without an account there is nothing to tell, and the listener is called at once.
         */
        fun logout(listener: Response.Listener<Any>?, errorListener: Response.ErrorListener?) {
            val connection = current
            if (connection == null) {
                Handler(Looper.getMainLooper()).post { listener?.onResponse(Unit) }
                return
            }
            val body = JsonNodeFactory.instance.objectNode()
                .put("projectId", projectId)
                .put("appId", appId)
            CloudConnection.send(
                JsonCloudRequest<Any>(
                    Request.Method.POST, CloudConnection.cloudUrl() + "/v1/notifications/logout", body,
                    JsonCloudRequest.Parser<Any> { answer: JsonNode -> answer },
                    Response.Listener<Any> { answer ->
                        current = null
                        listener?.onResponse(answer)
                    },
                    errorListener
                ).withAccount(connection.username, connection.hashedPassword)
            )
        }
    }
}
