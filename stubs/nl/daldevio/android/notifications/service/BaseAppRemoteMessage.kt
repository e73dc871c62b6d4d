// Stand-in for the maker's notifications library (nl.daldevio.android.notifications): a push message turned into a notification.
package nl.daldevio.android.notifications.service

import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage

/**
 * Data key that holds the push type. Its values are the types of the app's channels, which are
 * also the names of the string resources of the notification titles.
 */
private const val KEY_MESSAGE_IDENTIFIER = "title-loc-key"

/**
 * A push message (an FCM data message) and the id its notification gets. Subclasses override
 * fillBuilder to set the texts for their types.
 *
 * Data keys read here: `title-loc-key` (the type), and for the default texts `title` / `body`, or
 * `title-loc-key` / `body-loc-key` naming string resources formatted with `title-loc-arg.0`,
 * `title-loc-arg.1`, ... / `body-loc-arg.0`, ...
 */
open class BaseAppRemoteMessage(val message: RemoteMessage, val notificationIdentifier: Int) {

    /**
     * The push type, matched against the channels' types; null if the push has none.
     */
    val messageIdentifier: String? = message.data[KEY_MESSAGE_IDENTIFIER]

    /**
     * @return the data value for the key, or "" when it is missing
     */
    fun getDataString(key: String): String = message.data[key] ?: ""

    /**
     * Sets the notification's title and text from the data.
     */
    open fun fillBuilder(builder: NotificationCompat.Builder, context: Context) {
        text(context, "title", "title-loc-key", "title-loc-arg")?.let {
            builder.setContentTitle(it)
        }
        text(context, "body", "body-loc-key", "body-loc-arg")?.let {
            builder.setContentText(it)
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(it))
        }
    }

    /**
     * A plain text under plainKey, else the string resource named under locKey formatted with the
     * arguments argPrefix.0, argPrefix.1, ...; null if neither is there.
     */
    private fun text(context: Context, plainKey: String, locKey: String, argPrefix: String): String? {
        val plain = message.data[plainKey]
        if (!plain.isNullOrEmpty()) {
            return plain
        }
        val name = message.data[locKey]
        if (name.isNullOrEmpty()) {
            return null
        }
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        if (id == 0) {
            return null
        }
        val args = generateSequence(0) { it + 1 }
            .map { message.data["$argPrefix.$it"] }
            .takeWhile { it != null }
            .filterNotNull()
            .toList()
        return context.getString(id, *args.toTypedArray())
    }
}
