// Stand-in for the maker's notifications library (nl.daldevio.android.notifications): turns pushes into notifications.
package nl.daldevio.android.notifications.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Shows each push as a notification on the channel (ChannelManager) whose types hold the push's
 * type. The app supplies the message class, icon, click intent and accent colour.
 */
abstract class BaseFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Wraps the push in the app's message class.
     */
    abstract fun buildNotificationMessage(message: RemoteMessage): BaseAppRemoteMessage

    /**
     * Drawable resource of the notification's small icon.
     */
    abstract fun smallIcon(message: BaseAppRemoteMessage, context: Context): Int

    /**
     * The activity intent started when the notification is tapped.
     */
    abstract fun clickIntent(message: BaseAppRemoteMessage, context: Context): Intent

    /**
     * Colour resource of the notification's accent colour, or null for none.
     */
    abstract fun accentColor(message: BaseAppRemoteMessage, context: Context): Int?

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val appMessage = buildNotificationMessage(message)
        val type = appMessage.messageIdentifier
        val channel = ChannelManager.channelForType(type)
        if (channel == null) {
            Log.w(TAG, "No notification channel for message type $type, not shown.")
            return
        }

        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val contentIntent = PendingIntent.getActivity(
            this, appMessage.notificationIdentifier, clickIntent(appMessage, this), flags
        )

        val builder = NotificationCompat.Builder(this, channel.identifier)
            .setSmallIcon(smallIcon(appMessage, this))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
        accentColor(appMessage, this)?.let { builder.setColor(ContextCompat.getColor(this, it)) }
        type?.let { channel.ttl(it) }?.let { builder.setTimeoutAfter(it) }

        appMessage.fillBuilder(builder, this)

        NotificationManagerCompat.from(this).notify(appMessage.notificationIdentifier, builder.build())
    }

    private companion object {
        const val TAG = "BaseFirebaseMessaging"
    }
}
