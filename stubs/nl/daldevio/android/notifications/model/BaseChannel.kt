// Stand-in for the maker's notifications library (nl.daldevio.android.notifications): one notification channel of the app.
package nl.daldevio.android.notifications.model

/**
 * A notification channel and the push types shown on it. Implemented by the app (an enum), so it
 * declares no `name`.
 */
interface BaseChannel {
    /**
     * The push types (BaseAppRemoteMessage.messageIdentifier) that are shown on this channel.
     */
    val types: List<String>

    /**
     * How long a notification of the given type stays, in milliseconds; null to keep it.
     */
    fun ttl(type: String): Long?

    /**
     * String resource of the channel's description in the system settings.
     */
    val descriptionRes: Int

    /**
     * The group the channel belongs to, or null.
     */
    val group: BaseChannelGroup?

    /**
     * The channel id.
     */
    val identifier: String

    /**
     * String resource of the channel's name in the system settings.
     */
    val nameRes: Int
}
