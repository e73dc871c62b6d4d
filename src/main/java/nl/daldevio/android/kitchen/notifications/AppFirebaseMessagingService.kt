/*
 * Fills in the app-specific hooks of the base Firebase messaging service. Each incoming
 * RemoteMessage is wrapped as a KitchenRemoteMessage. The service also supplies the small icon,
 * the accent colour and an intent that opens MainActivity when the notification is tapped.
 */
package nl.daldevio.android.kitchen.notifications

import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import java.util.Random
import nl.daldevio.android.kitchen.R
import nl.daldevio.android.kitchen.main.MainActivity
import nl.daldevio.android.notifications.service.BaseAppRemoteMessage
import nl.daldevio.android.notifications.service.BaseFirebaseMessagingService

class AppFirebaseMessagingService : BaseFirebaseMessagingService() {
	/**
	 * A new Random is built per call, and nextInt(999999) yields an id from 0 to 999998.
	 */
	override fun buildNotificationMessage(message: RemoteMessage): BaseAppRemoteMessage {
		// Random notification id
		return KitchenRemoteMessage(message, notificationIdentifier = Random().nextInt(999999))
	}

	override fun smallIcon(message: BaseAppRemoteMessage, context: Context): Int = R.mipmap.ic_hw_notification

	override fun clickIntent(message: BaseAppRemoteMessage, context: Context): Intent {
		return Intent(context, MainActivity::class.java).apply {
			// CLEAR_TOP closes any activities sitting above an existing MainActivity in the task.
			addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		}
	}

	/**
	 * This is a colour resource id, not a resolved ARGB value.
	 */
	override fun accentColor(message: BaseAppRemoteMessage, context: Context): Int? = R.color.red
}
