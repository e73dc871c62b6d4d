// Stand-in for the maker's notification library: the push notifications enabled for one appliance ({"notifications": [...]}).
package nl.daldevio.android.notification.library.request.appliance

class NotificationsSettingsResponse {
    /** Names such as "kettle_finished_boiling"; null when the answer holds none. */
    var notifications: MutableList<String>? = null

    override fun toString(): String = "NotificationsSettingsResponse(notifications=$notifications)"
}
