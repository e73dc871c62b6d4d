/*
 * Turns kitchen appliance push messages into notification content. fillBuilder picks wording by
 * messageIdentifier. For aerofryer, coffeemaker and kettle messages, the message data decides
 * between keep-warm-started and finished text. setText applies that text to the builder. Finished
 * aerofryer and kettle messages also get a keep-warm action button that broadcasts to
 * ButtonBroadcastReceiver. Any other identifier is handled by the base class, and all data keys
 * except "identifier" come from the DataKey enum.
 */
package nl.daldevio.android.kitchen.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage

import kotlin.math.roundToInt

import nl.daldevio.android.kitchen.R
import nl.daldevio.android.link.library.kitchen.device.enums.TemperatureUnitEnum
import nl.daldevio.android.notifications.service.BaseAppRemoteMessage

class KitchenRemoteMessage(message: RemoteMessage, notificationIdentifier: Int) : BaseAppRemoteMessage(message, notificationIdentifier) {

    override fun fillBuilder(builder: NotificationCompat.Builder, context: Context) {
        when (messageIdentifier) {
            "aerofryer_finished_cooking_title" -> {
                val deviceName = getDataString(DataKey.DeviceName.value)
                // String?.toBoolean() is true only for "true" in any letter case, so a missing or
                // other value selects the finished wording. The aerofryer reads enable_keep_warm,
                // while the coffeemaker and kettle read keep_warm_enabled.
                if(message.data[DataKey.EnableKeepWarm.value].toBoolean()) {
                    val title = context.getString(R.string.aerofryer_started_keeping_warm_title, deviceName)
                    val text = context.getString(R.string.aerofryer_started_keeping_warm_message, getDataString(DataKey.KeepWarmTime.value))
                    setText(builder, title, text)
                }
                else {
                    val title = context.getString(R.string.aerofryer_finished_cooking_title, deviceName)
                    val text = context.getString(R.string.aerofryer_finished_cooking_message)
                    setText(builder, title, text)

                    // The button is offered only when keep-warm did not start by itself.
                    addKeepWarmButton(context, builder)
                }
            }

            "coffeemaker_finished_brewing_title" -> {
                val deviceName = getDataString(DataKey.DeviceName.value)
                if(message.data[DataKey.KeepWarmEnabled.value].toBoolean()) {
                    val title = context.getString(R.string.coffeemaker_started_keeping_warm_title, deviceName)
                    val text = context.getString(R.string.coffeemaker_started_keeping_warm_message,getDataString(DataKey.KeepWarmSetTime.value))
                    setText(builder, title, text)
                }
                else {
                    val title = context.getString(R.string.coffeemaker_finished_brewing_title, deviceName)
                    val text = context.getString(R.string.coffeemaker_finished_brewing_message)
                    setText(builder, title, text)
                }
            }

            "kettle_finished_heating_to_target_title",
            "kettle_finished_cooling_to_target_title" -> {
                // Both kettle identifiers share this branch, so heating and cooling produce the
                // same texts.
                val deviceName = getDataString(DataKey.DeviceName.value)
                if(message.data[DataKey.KeepWarmEnabled.value].toBoolean()) {
                    val title = context.getString(R.string.kettle_started_keeping_warm_title, deviceName)
                    val text = context.getString(R.string.kettle_started_keeping_warm_message, getTemperatureString(context), getDataString(DataKey.KeepWarmSetTime.value))
                    setText(builder, title, text)
                }
                else {
                    val title = context.getString(R.string.kettle_finished_boiling_title, deviceName)
                    val text = context.getString(R.string.kettle_finished_boiling_message, getTemperatureString(context))
                    setText(builder, title, text)
                    addKeepWarmButton(context, builder)
                }
            }

            else -> {
                super.fillBuilder(builder, context)
            }
        }
    }

    private fun setText(builder: NotificationCompat.Builder, title: String, text: String) {
        builder.setContentTitle(title)
        builder.setContentText(text)
        // BigTextStyle lets the whole message show when the notification is expanded, not just the
        // single collapsed line.
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
    }

    /**
     * The received target temperature is treated as Celsius and is converted only for display.
     */
    private fun getTemperatureString(context: Context): String {
        val temperature = getDataString(DataKey.TargetTemperature.value)
        val unit = TemperatureUnitEnum.fromString(getDataString(DataKey.TemperatureUnit.value))

        return when(unit) {
            TemperatureUnitEnum.Celsius -> "$temperature°C"
            // For example, "100" gives 100 * 1.8 + 32 = 212.0, which rounds to "212°F". toInt()
            // throws NumberFormatException on non-integer text such as "92.5".
            TemperatureUnitEnum.Fahrenheit -> "${(temperature.toInt() * 1.8 + 32).roundToInt()}°F"
            // With an unknown unit, the localized "target temperature" phrase is put in lowercase
            // so it fits mid-sentence in place of a number.
            TemperatureUnitEnum.Unknown -> context.getString(R.string.target_temperature).lowercase()
        }
    }

    private fun addKeepWarmButton(context: Context, builder: NotificationCompat.Builder) {
        val keepWarmIntent = Intent(context, ButtonBroadcastReceiver::class.java)
        keepWarmIntent.action = "ACTION_KEEP_WARM"
        // The receiver needs these extras to know which notification and device the tap refers to.
        keepWarmIntent.putExtra("notification_id", notificationIdentifier)
        keepWarmIntent.putExtra("device_id", getDataString("identifier"))
        keepWarmIntent.putExtra("device_name", getDataString(DataKey.DeviceName.value))
        // FLAG_IMMUTABLE only exists from API 23 (M), so older versions get FLAG_ONE_SHOT alone.
        // FLAG_ONE_SHOT lets the intent be sent once.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT else PendingIntent.FLAG_ONE_SHOT
        // Using the notification id as the request code keeps the pending intents of separate
        // notifications apart. Otherwise intents with the same action and receiver would match and
        // be reused.
        val keepWarmPendingIntent = PendingIntent.getBroadcast(context, notificationIdentifier, keepWarmIntent, flags)
        builder.addAction(R.drawable.image_app_icon, context.getString(R.string.status_keep_warm), keepWarmPendingIntent)
    }

    private enum class DataKey(val value: String) {
        EnableKeepWarm("enable_keep_warm"),
        KeepWarmEnabled("keep_warm_enabled"),
        KeepWarmTime("keep_warm_time"),
        KeepWarmSetTime("keep_warm_set_time"),
        TargetTemperature("target_temperature"),
        /**
         * The device name comes from the first title localization argument, not a named field.
         */
        DeviceName("title-loc-arg.0"),
        TemperatureUnit("temperature_unit");
    }
}
