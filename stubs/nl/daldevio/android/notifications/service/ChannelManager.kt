// Stand-in for the maker's notifications library (nl.daldevio.android.notifications): keeps the app's notification channels.
package nl.daldevio.android.notifications.service

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import nl.daldevio.android.notifications.model.BaseChannel

/**
 * Holds the app's channels, creates them in the system and finds the channel of a push type.
 */
object ChannelManager {
    private const val TAG = "ChannelManager"

    @Volatile
    private var channels: List<BaseChannel> = emptyList()

    /**
     * Sets the app's channels. Call before removeOldNotificationChannelsAndGroups.
     */
    fun setNotificationChannels(channels: List<BaseChannel>) {
        this.channels = channels.toList()
    }

    /**
     * @return the channel whose types hold the given push type, or null
     */
    fun channelForType(type: String?): BaseChannel? {
        if (type == null) {
            return null
        }
        return channels.firstOrNull { type in it.types }
    }

    /**
     * Creates (or updates) the channels and their groups in the system, and deletes the channels
     * and groups that are not among them any more. Does nothing before Android O.
     */
    fun removeOldNotificationChannelsAndGroups(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val current = channels

        val groups = current.mapNotNull { it.group }.distinctBy { it.identifier }
        for (group in groups) {
            manager.createNotificationChannelGroup(
                NotificationChannelGroup(group.identifier, context.getString(group.nameRes))
            )
        }

        for (channel in current) {
            val notificationChannel = NotificationChannel(
                channel.identifier,
                context.getString(channel.nameRes),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel.description = context.getString(channel.descriptionRes)
            channel.group?.let { notificationChannel.group = it.identifier }
            manager.createNotificationChannel(notificationChannel)
        }

        val channelIds = current.map { it.identifier }.toSet()
        for (old in manager.notificationChannels) {
            if (old.id !in channelIds && old.id != NotificationChannel.DEFAULT_CHANNEL_ID) {
                Log.i(TAG, "Deleting old notification channel ${old.id}")
                manager.deleteNotificationChannel(old.id)
            }
        }

        val groupIds = groups.map { it.identifier }.toSet()
        for (old in manager.notificationChannelGroups) {
            if (old.id !in groupIds) {
                Log.i(TAG, "Deleting old notification channel group ${old.id}")
                manager.deleteNotificationChannelGroup(old.id)
            }
        }
    }
}
