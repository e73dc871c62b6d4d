/*
 * Turns websocket broadcasts into updates of kitchen devices held in the shared data source, and
 * sends in-process broadcasts onward to the app. onReceive picks a handler by intent action and
 * then by message type, and each handler finds the device by identifier before changing it. Most
 * outgoing broadcasts go through sendActiveDeviceBroadcast, so a change is announced only for the
 * selected device. The failedToConnect flag pairs connect-failed and connected events. A revoked
 * selected device moves the selection to the first remaining device, or announces that no device
 * is left.
 */
package nl.daldevio.android.kitchen.websocket.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.fasterxml.jackson.core.JsonProcessingException
import com.github.fge.jsonpatch.JsonPatchException

import nl.daldevio.android.kitchen.application.App
import nl.daldevio.android.kitchen.websocket.message.WebSocketMessage
import nl.daldevio.android.kitchen.websocket.message.WebSocketResponse
import nl.daldevio.android.kitchen.websocket.message.device.DeviceNameMessage
import nl.daldevio.android.kitchen.websocket.message.device.DevicePatchMessage
import nl.daldevio.android.kitchen.websocket.message.device.aerofryer.AerofryerMessage
import nl.daldevio.android.kitchen.websocket.message.device.coffeemaker.CoffeemakerMessage
import nl.daldevio.android.kitchen.websocket.message.device.kettle.KettleMessage
import nl.daldevio.android.kitchen.websocket.message.subscription.UnsubscribeDeviceMessage
import nl.daldevio.android.link.library.base.LibObjectMapper
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice
import nl.daldevio.android.link.library.kitchen.device.KitchenState

class WebSocketBroadcastReceiver : BroadcastReceiver() {

    /**
     * Set by onConnectFailed and cleared by onConnected. Only the first failure in a row is
     * forwarded, and CONNECTED is forwarded only after such a failure. It lives on the instance,
     * so a new receiver starts at false.
     */
    private var failedToConnect: Boolean = false

    override fun onReceive(context: Context, intent: Intent?) {
        // Every later handler dereferences dataSource with !!, relying on this early return.
        if (dataSource == null) {
            return
        }

        if (intent == null || intent.action == null) {
            return
        }

        val appContext = App.getInstance()

        when (intent.action) {
            "com.daldevio.websocket.CONNECTED" -> {
                onConnected(appContext)
            }
            "com.daldevio.websocket.RECEIVED_MESSAGE" -> {
                // The extra must be present and must be a WebSocketMessage, otherwise this cast
                // throws.
                val message: WebSocketMessage<*> = intent.getSerializableExtra("message") as WebSocketMessage<*>
                Log.w(TAG, "onReceive, message: " + message)
                // The first matching type wins, and a message of any other type is dropped without
                // a log.
                if (message is DeviceNameMessage) {
                    onReceivedDeviceName(appContext, message)
                } else if (message is UnsubscribeDeviceMessage) {
                    onReceivedServerUnsubscribe(appContext, message)

                } else if (message is DevicePatchMessage) {
                    onReceivedDevicePatch(appContext, message)

                } else if (message is AerofryerMessage) {
                    val code = intent.getStringExtra("recipe_app_linking_key")
                    // The linking key extra must be present or !! throws. An empty key means the
                    // state broadcast is sent at once.
                    onReceivedAerofryerState(appContext, message, code!!)

                } else if (message is CoffeemakerMessage) {
                    onReceivedCoffeemakerState(appContext, message)

                } else if (message is KettleMessage) {
                    onReceivedKettleState(appContext, message)

                }
            }
            "com.daldevio.websocket.SUBSCRIBE_FAILED" -> {
                val identifier = intent.getStringExtra("device_identifier")
                val error = intent.getSerializableExtra("error") as? Throwable
                // Unlike the connect-failed branch, this cast needs a response extra, while the
                // error extra may be missing and becomes null.
                val response = intent.getSerializableExtra("response") as WebSocketResponse

                onSubscribeFailed(appContext, identifier, error, response)
            }
            "com.daldevio.websocket.CONNECT_FAILED" -> {
                val error = intent.getSerializableExtra("error") as? Throwable
                val response = intent.getSerializableExtra("response") as WebSocketResponse?

                onConnectFailed(appContext, error, response)
            }
        }
    }

    private fun onConnected(context: Context) {
        if (failedToConnect) {
            // The forwarded intent has no extras, so listeners only learn that the connection is
            // back.
            val retryIntent = Intent(ACTION_CONNECTED)

            sendBroadcast(context, retryIntent)

            failedToConnect = false
        }
    }

    private fun onConnectFailed(context: Context, error: Throwable?, response: WebSocketResponse?) {
        if (failedToConnect) {
            return
        }

        // The error and response go out unchanged under the outgoing action, and either may be
        // null.
        val retryIntent = Intent(ACTION_CONNECT_FAILED)
        retryIntent.putExtra("error", error)
        retryIntent.putExtra("response", response)

        sendBroadcast(context, retryIntent)

        failedToConnect = true
    }

    /**
     * Copies state, model, version and reachability from the message onto the cached device, then
     * sends STATE_RECEIVED with the linking key. An empty key sends it at once. A non-empty key
     * posts it 360 ms later through a Handler on the Looper of the thread running onReceive, and
     * the selected-device check runs only when the delayed post fires.
     */
    protected open fun onReceivedAerofryerState(context: Context, message: AerofryerMessage, recipeAppLinking: String) {
        val device = dataSource!!.getDevice(message.device)
        if (device != null) {
            Log.i(TAG, String.format("AerofryerMessage: Updating %s (caused by %s)", device, message))
            @Suppress("UNCHECKED_CAST")
            (device as KitchenDevice<KitchenState>).apply {
                this.state = message.getState()
                this.model = message.getModel()
                this.version = message.getVersion()
                // A null online flag becomes false, so the !! cannot throw here.
                this.isReachable = (message.isOnline() ?: false)!!
            }
            val intent = Intent(ACTION_STATE_RECEIVED)
            intent.putExtra("recipe_app_linking_key", recipeAppLinking)
            if(recipeAppLinking.isEmpty()) {
                sendActiveDeviceBroadcast(context, device, intent)
            } else  {
                Handler().postDelayed({
                    sendActiveDeviceBroadcast(context, device, intent)
                }, 360)
            }
        } else {
            Log.w(TAG, String.format("Received aerofryer update for unknown device: %s", message.getDevice()))
        }
    }

    /**
     * Same update as for the aerofryer, but the broadcast is sent at once and has no extras.
     */
    protected open fun onReceivedCoffeemakerState(context: Context, message: CoffeemakerMessage) {
        val device = dataSource!!.getDevice(message.device)
        if (device != null) {
            Log.i(TAG, String.format("CoffeemakerMessage: Updating %s (caused by %s)", device, message))
            @Suppress("UNCHECKED_CAST")
            (device as KitchenDevice<KitchenState>).apply {
                this.state = message.getState()
                this.model = message.getModel()
                this.version = message.getVersion()
                this.isReachable = (message.isOnline() ?: false)!!
            }

            sendActiveDeviceBroadcast(context, device, Intent(ACTION_STATE_RECEIVED))
        } else {
            Log.w(TAG, String.format("Received coffeemaker update for unknown device: %s", message.device))
        }
    }

    /**
     * Kettle messages expose isOnline as a property, while the other two call it as a method.
     * Otherwise the update is the same as for the coffeemaker.
     */
    protected open fun onReceivedKettleState(context: Context, message: KettleMessage) {
        val device = dataSource!!.getDevice(message.device)
        if (device != null) {
            Log.i(TAG, String.format("KettleMessage: Updating %s (caused by %s)", device, message))
            @Suppress("UNCHECKED_CAST")
            (device as KitchenDevice<KitchenState>).apply {
                this.state = message.getState()
                this.model = message.getModel()
                this.version = message.getVersion()
                this.isReachable = (message.isOnline ?: false)!!
            }

            sendActiveDeviceBroadcast(context, device, Intent(ACTION_STATE_RECEIVED))
        } else {
            Log.w(TAG, String.format("Received kettle update for unknown device: %s", message.device))
        }
    }

    /**
     * Does nothing, and logs nothing, when the device is unknown or the name is unchanged. For
     * example, a rename from "A" to "A" sends no broadcast.
     */
    private fun onReceivedDeviceName(context: Context, message: DeviceNameMessage) {

        val device = dataSource!!.getDevice(message.device)
        if (device != null && device.name != message.name) {
            device.name = message.name

            sendActiveDeviceBroadcast(context, device, Intent(ACTION_DEVICE_NAME_CHANGED))
        }
    }

    /**
     * Applies the message's JSON patch to the cached device, then stores the patched object back
     * through addDevice. If patching throws either caught exception, device stays the unpatched
     * object and nothing is stored, but PATCH_STATE_CHANGED is still sent.
     */
    private fun onReceivedDevicePatch(context: Context, message: DevicePatchMessage) {
        Log.v(TAG, "---Message patch: " + message.patch)
        var device = dataSource!!.getDevice(message.device)

        if (device != null) {
            Log.v(TAG, String.format("DevicePatchMessage: Updating %s (caused by %s)", device, message))

            try {
                // applyPatch returns a new object, which is cast back to a KitchenDevice before it
                // is stored.
                device = LibObjectMapper.applyPatch(device, message.patch) as KitchenDevice<*>
                dataSource.addDevice(device)
                Log.v(TAG, "Check device: " + device)

            } catch (e: JsonProcessingException) {
                e.printStackTrace()
                Log.d(TAG, "ERROR device applyPatch message: ", e)

            } catch (pe: JsonPatchException) {
                pe.printStackTrace()
                Log.d(TAG, "ERROR device applyPatch message: ", pe)

            }
            // device is non-null on both paths through the try, so this !! does not throw.
            sendActiveDeviceBroadcast(context, device!!, Intent(ACTION_PATCH_STATE_CHANGED))
        } else {
            Log.w(TAG, String.format("Received device update for unknown device: %s", message.device))
        }
    }


    /**
     * Revoking the selected device goes through onCurrentDeviceRevoked so the selection moves on.
     * Any other known device is just removed, and an unknown identifier is ignored.
     */
    private fun onReceivedServerUnsubscribe(context: Context, message: UnsubscribeDeviceMessage) {
        val device = dataSource!!.getDevice(message.device)
        if (device != null) {
            if (device.identifier == App.getInstance().selectedDeviceIdentifier) {
                onCurrentDeviceRevoked(context)
            } else {
                dataSource.removeDevice(device)
            }
        }
    }

    private fun onSubscribeFailed(context: Context, identifier: String?, error: Throwable?,
                                  response: WebSocketResponse?) {
        // Only status 403 is handled. A null response or any other status leaves the device list
        // unchanged.
        if (response != null && response.status == 403) {
            // Not allowed to subscribe
            val device = dataSource!!.getDevice(identifier)
            if (device != null) {
                if (device.identifier == App.getInstance().selectedDeviceIdentifier) {
                    onCurrentDeviceRevoked(context)
                } else {
                    dataSource.removeDevice(device)
                }
            }
        }
    }

    /**
     * Removes the device by the selected identifier, then makes the first remaining device the
     * last selected one. LAST_DEVICE_REMOVED goes out only when none remains, and this path sends
     * no other broadcast.
     */
    private fun onCurrentDeviceRevoked(context: Context) {
        dataSource!!.removeDevice(App.getInstance().selectedDeviceIdentifier)

        val lastDevice = dataSource.firstDevice
        App.getInstance().lastSelectedDevice = lastDevice

        if (lastDevice == null) {
            val intent = Intent(ACTION_LAST_DEVICE_REMOVED)

            sendBroadcast(context, intent)
        }
    }

    companion object {

        private val TAG = WebSocketBroadcastReceiver::class.java.simpleName

        /**
         * This action and CONNECT_FAILED use a different prefix from the other outgoing actions,
         * so listeners must register these exact strings.
         */
        const val ACTION_CONNECTED = "com.homewizrd.kitchen.CONNECTED"

        const val ACTION_STATE_RECEIVED = "com.daldevio.kitchen.STATE_RECEIVED"

        const val ACTION_DEVICE_NAME_CHANGED = "com.daldevio.kitchen.DEVICE_NAME_CHANGED"

        const val ACTION_PATCH_STATE_CHANGED = "com.daldevio.kitchen.PATCH_STATE_CHANGED"

        const val ACTION_CONNECT_FAILED = "com.homewizrd.kitchen.CONNECT_FAILED"

        const val ACTION_LAST_DEVICE_REMOVED = "com.daldevio.kitchen.LAST_DEVICE_REMOVED"

        /**
         * Read once when the companion object is initialized, so it keeps whatever App returned at
         * that moment.
         */
        val dataSource = App.getInstance().deviceDataSource


        /**
         * LocalBroadcastManager delivers only to receivers registered in the same process.
         */
        private fun sendBroadcast(context: Context, intent: Intent) {
            Log.v(TAG, String.format("Broadcasting: %s", intent.toString()))

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        /**
         * Sends the intent only when the device is the selected one. Changes to other devices
         * update the cache without any broadcast.
         */
        internal fun sendActiveDeviceBroadcast(context: Context, device: KitchenDevice<*>,
                                               intent: Intent) {
            if (device.identifier == App.getInstance().selectedDeviceIdentifier) {
                sendBroadcast(context, intent)
            }
        }
    }
}
