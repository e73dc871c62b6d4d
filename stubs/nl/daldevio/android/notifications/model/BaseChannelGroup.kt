// Stand-in for the maker's notifications library (nl.daldevio.android.notifications): a group of notification channels.
package nl.daldevio.android.notifications.model

/**
 * A notification channel group, as created by ChannelManager for the channels that name it.
 */
interface BaseChannelGroup {
    /**
     * The group id.
     */
    val identifier: String

    /**
     * String resource of the group's name in the system settings.
     */
    val nameRes: Int
}
