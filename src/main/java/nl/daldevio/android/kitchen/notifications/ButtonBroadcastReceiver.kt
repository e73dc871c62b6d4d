/*
 * Forwards each received broadcast's extras to FireAndForgetWebSocketService; if the context is
 * null, nothing starts.
 */
package nl.daldevio.android.kitchen.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ButtonBroadcastReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context?, intent: Intent) {

		val serviceIntent = Intent(context, FireAndForgetWebSocketService::class.java)
		serviceIntent.putExtras(intent)
		context?.startService(serviceIntent)
	}
}
