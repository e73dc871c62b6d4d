/*
 * Declares three fixed notification channels as entries of one enum implementing BaseChannel. Each
 * entry supplies its own list of message type keys, a string identifier, and name and description
 * string resources. Every entry reports no channel group and the same one-hour ttl.
 */
package nl.daldevio.android.kitchen.notifications

import android.text.format.DateUtils
import nl.daldevio.android.kitchen.R
import nl.daldevio.android.notifications.model.BaseChannel
import nl.daldevio.android.notifications.model.BaseChannelGroup

enum class AppChannel : BaseChannel {

	Aerofryer {
		// Type keys belonging to this channel; Aerofryer lists three, CoffeeMaker two and Kettle
		// three.
		override val types = listOf(
			"aerofryer_finished_cooking_title",
			"aerofryer_finished_keeping_warm_title",
			"aerofryer_shake_reminder_title"
		)

		// The type argument is ignored, so every key gets DateUtils.HOUR_IN_MILLIS, which is
		// 3,600,000 ms.
		override fun ttl(type: String): Long? = DateUtils.HOUR_IN_MILLIS

		override val descriptionRes = R.string.notification_channel_aerofryer_description
		// A getter returning null, so no entry is placed in a BaseChannelGroup.
		override val group: BaseChannelGroup? get() = null
		// Each entry returns a different literal.
		override val identifier get() = "channel_aerofryer"

		override val nameRes = R.string.notification_channel_aerofryer
	},

	CoffeeMaker {
		override val types = listOf(
			"coffeemaker_finished_brewing_title",
			"coffeemaker_finished_keeping_warm_title",
		)

		override fun ttl(type: String): Long? = DateUtils.HOUR_IN_MILLIS

		override val descriptionRes = R.string.notification_channel_coffeemaker_description
		override val group: BaseChannelGroup? get() = null
		override val identifier get() = "channel_coffeemaker"
		override val nameRes = R.string.notification_channel_coffeemaker
	},

	Kettle {
		override val types = listOf(
			"kettle_finished_heating_to_target_title",
			"kettle_finished_cooling_to_target_title",
			"kettle_finished_keeping_warm_title",
		)

		override fun ttl(type: String): Long? = DateUtils.HOUR_IN_MILLIS

		override val descriptionRes = R.string.notification_channel_kettle_description
		override val group: BaseChannelGroup? get() = null
		override val identifier get() = "channel_kettle"
		override val nameRes = R.string.notification_channel_kettle
	},

}
