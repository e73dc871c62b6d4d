/*
 * A foreground service that asks kettles and aerofryers over the websocket to switch into
 * keep-warm mode, handling one request at a time. onStartCommand records a KeepWarmRequest keyed
 * by its startId and posts a progress notification. startRequest then either runs that request or
 * queues its id. A run connects (authSucceeded then subscribes), subscribes, or reuses a cached
 * device state; reactToMessage caches incoming states and, for the current device, builds a patch
 * that sets the action to KeepWarm. The patch result, or a failure broadcast, replaces the
 * notification and removes the request, and nextInQueue starts the next id or schedules a delayed
 * stop.
 */
package nl.daldevio.android.kitchen.notifications

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.IOException
import nl.daldevio.android.kitchen.R
import nl.daldevio.android.kitchen.websocket.WebSocketService
import nl.daldevio.android.kitchen.websocket.internal.WebSocketResponseCallback
import nl.daldevio.android.kitchen.websocket.internal.WebSocketState
import nl.daldevio.android.kitchen.websocket.message.WebSocketMessage
import nl.daldevio.android.kitchen.websocket.message.WebSocketResponse
import nl.daldevio.android.kitchen.websocket.message.device.DevicePatchMessage
import nl.daldevio.android.kitchen.websocket.message.device.aerofryer.AerofryerMessage
import nl.daldevio.android.kitchen.websocket.message.device.kettle.KettleMessage
import nl.daldevio.android.link.library.base.LibObjectMapper
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice
import nl.daldevio.android.link.library.kitchen.device.KitchenState
import nl.daldevio.android.link.library.kitchen.device.enums.ActionAerofryerEnum
import nl.daldevio.android.link.library.kitchen.device.enums.ActionKettleEnum
import nl.daldevio.android.link.library.kitchen.device.state.AerofryerState
import nl.daldevio.android.link.library.kitchen.device.state.KettleState
import nl.daldevio.android.link.library.kitchen.device.types.Aerofryer
import nl.daldevio.android.link.library.kitchen.device.types.Kettle

class FireAndForgetWebSocketService : WebSocketService() {

    companion object {
        private const val TAG = "FireAndForgetWebSocketService"
        /**
         * Intent extra keys read by onStartCommand; a missing notification id falls back to 1 and
         * a missing device id to an empty string, which then fails the device type check.
         */
        const val EXTRA_DEVICE_ID = "device_id"
        const val EXTRA_DEVICE_NAME = "device_name"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
    }

    /**
     * requestId is the startId of the intent that created the request; notificationId and
     * channelId are reused for every later notification about it, so results replace the progress
     * notification.
     */
    data class KeepWarmRequest(val deviceId: String, val deviceName: String?, val notificationId: Int, val channelId: String, val requestId: Int) {
        fun displayName(): String {
            return deviceName ?: deviceId
        }
    }

    /**
     * Requests accepted but not yet finished; entries leave on a patch result, a failed state
     * check or a failed connect/subscribe broadcast.
     */
    var requests = mutableListOf<KeepWarmRequest>()
    /**
     * Ids waiting while another request is current, taken first-in first-out by nextInQueue.
     */
    var requestQueue = mutableListOf<Int>()
    /**
     * Id of the request in progress, or null when idle; startRequest only runs a request while
     * this is null, and the delayed stop requires it to be null.
     */
    var currentRequest: Int? = null
    /**
     * Last kettle or aerofryer message per device id, kept so a request for an already subscribed
     * device can act without waiting for a new push.
     */
    var subscribedDeviceStates = mutableMapOf<String, WebSocketMessage<*>>()
    var receiver: BroadcastReceiver? = null
    /**
     * Created once on the main looper by queueServiceTermination; startRequest clears its pending
     * callbacks.
     */
    var terminationHandler: Handler? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Defaults used when the intent is null, as on a sticky restart; an empty device id then
        // takes the invalid-type branch below.
        var deviceId = ""
        var deviceName: String? = null
        var notificationId = 1

        intent?.let {
            notificationId = it.getIntExtra(EXTRA_NOTIFICATION_ID, 1)
            deviceId = it.getStringExtra(EXTRA_DEVICE_ID) ?: ""
            deviceName = it.getStringExtra(EXTRA_DEVICE_NAME)
        }
        var message: String = ""
        var appChannel: AppChannel? = null
        // The device type is the id's part before the first "/", and an id without a slash is
        // compared whole.
        when (deviceId.substringBefore("/")) {
            AuthGatewayTypeEnum.Aerofryer.type -> {
                message = getString(R.string.aerofryer_starting_keep_warm_message)
                appChannel = AppChannel.Aerofryer
            }
            AuthGatewayTypeEnum.Kettle.type -> {
                message = getString(R.string.kettle_starting_keep_warm_message)
                appChannel = AppChannel.Kettle
            }
            else -> {
                Log.w(TAG, "Invalid device type received: $deviceId. Aborting operation.")
                // Only a delayed stop is scheduled; it is skipped if another request is current or
                // queued when the delay ends.
                queueServiceTermination()
                return START_NOT_STICKY
            }
        }

        val notification = NotificationCompat.Builder(this, appChannel.identifier)
            .setSmallIcon(R.mipmap.ic_hw_notification)
            .setColor(ContextCompat.getColor(this, R.color.red))
            .setContentTitle(message)
            .setProgress(0, 0, true)
            .setOngoing(true)
            .build()
        // The first pending request promotes the service to the foreground with its notification;
        // later ones post their own notification under their own id.
        if (requests.isEmpty()) {
            startForeground(notificationId, notification)
        } else {
            updateNotification(notificationId, notification)
        }

        // Each intent gets its own request because startId differs per call, even for the same
        // device.
        requests.add(KeepWarmRequest(deviceId, deviceName, notificationId, appChannel.identifier, startId))

        // The failure receiver is registered once and reused for every request.
        createConnectionReceiver()
        // Runs the request now if none is current, otherwise appends its id to requestQueue.
        startRequest(startId)

        // With START_STICKY the system may restart the service with a null intent, which ends in
        // the invalid-type branch.
        return START_STICKY
    }

    /**
     * The receiver fails the current request when a connect or subscribe failure is broadcast,
     * then moves on to the next queued id.
     */
    fun createConnectionReceiver() {
        if (receiver == null) {
            receiver = object: BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    when (intent?.action) {
                        "com.daldevio.websocket.SUBSCRIBE_FAILED", "com.daldevio.websocket.CONNECT_FAILED" -> {
                            Log.w(TAG, "Failed subscribing")
                            // The response extra may be absent; the notification text then falls
                            // back to the "error" extra.
                            val response = intent.getSerializableExtra("response") as WebSocketResponse?
                            requests.firstOrNull { it.requestId == currentRequest }?.let {
                                val notification = NotificationCompat.Builder(context!!, it.channelId)
                                    .setSmallIcon(R.mipmap.ic_hw_notification)
                                    .setColor(ContextCompat.getColor(context, R.color.red))
                                    .setContentTitle("Failed to keep warm on ${it.displayName()}")
                                    .setContentText("Server message: ${response?.getDetails() ?: intent.getSerializableExtra("error")}")
                                    .setTimeoutAfter(5000)
                                    .setOngoing(false)
                                    .build()
                                updateNotification(it.notificationId, notification)
                                requests.remove(it)
                            }
                            // Cleared even when no matching request exists, so the queue still
                            // advances.
                            currentRequest = null
                            nextInQueue()
                        }
                    }
                }
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver!!, IntentFilter().apply {
                addAction("com.daldevio.websocket.SUBSCRIBE_FAILED")
                addAction("com.daldevio.websocket.CONNECT_FAILED")
            })
        }
    }

    /**
     * Example: startIds 1 and 2 arrive together; 1 becomes current and 2 is appended to
     * requestQueue; once 1 ends, nextInQueue removes 2 and calls startRequest(2).
     */
    fun startRequest(requestId: Int) {
        if (currentRequest == null) {
            // Cancels any delayed stop outright, since work is starting again.
            terminationHandler?.removeCallbacksAndMessages(null)
            // Drops the id from the queue if present; ids from nextInQueue were already removed
            // there.
            requestQueue.remove(requestId)
            currentRequest = requestId
            // When not connected, connect is called and the subscription happens later in
            // authSucceeded, using currentRequest.
            if (state != WebSocketState.Connected && state != WebSocketState.Authenticated) {
                connect()
            } else {
                requests.first() { it.requestId == requestId }.let {
                    Log.d(TAG, "Handle request: " + it)
                    // When already subscribed, the cached state is handled directly instead of
                    // subscribing again.
                    if (subscriptions.contains(it.deviceId)) {
                        val message = subscribedDeviceStates[it.deviceId] as WebSocketMessage<KitchenState>
                        handleWebSocketMessage(message)
                    } else {
                        subscribe(it.deviceId)
                    }
                }
            }
        } else {
            requestQueue.add(requestId)
        }
    }

    /**
     * Continues a request started while disconnected by subscribing to the current request's
     * device.
     */
    override fun authSucceeded() {
        super.authSucceeded()

        Log.d(TAG, "Succeeded authentication")

        subscribe(deviceIdForCurrentRequest())
    }

    override fun reactToMessage(message: WebSocketMessage<KitchenState>, text: String) {
        super.reactToMessage(message, text)

        Log.d(TAG, "Received message " + message)
        Log.d(TAG, "Received text " + text)

        try {
            // The text is parsed again so the message has its concrete kettle or aerofryer subtype
            // for the checks below.
            val decodedMessage = objectMapper.readValue(text, WebSocketMessage::class.java)

            if (decodedMessage is KettleMessage || decodedMessage is AerofryerMessage) {
                Log.d(TAG, "Saving message " + decodedMessage)
                // Cached for any device, current or not, so later requests for that device can use
                // it.
                subscribedDeviceStates[decodedMessage.device] = decodedMessage
                // Only the state of the current request's device is acted on (not the pushes that
                // follow the patch, nor other devices).
                if (decodedMessage.device == deviceIdForCurrentRequest()) {
                    handleWebSocketMessage(decodedMessage)
                }
            } else {
                Log.d(TAG, "Ignoring message")
            }
        } catch (e: IOException) {
            // A message that fails to parse is dropped; the current request stays pending until
            // another message or broadcast arrives.
            Log.e(TAG, "Failed to parse message: " + text + ": " + e.message)
        }
    }

    private fun handleWebSocketMessage(message: WebSocketMessage<*>) {
        Log.d(TAG, "Handle message: " + message)

        // Other message subtypes fall through without action.
        when (message) {
            is AerofryerMessage -> {
                onReceivedAerofryerState(message.state)
            }
            is KettleMessage -> {
                onReceivedKettleState(message.state)
            }
        }
    }

    /**
     * Builds an original and a target device that differ only in the action, so the patch carries
     * just that change.
     */
    private fun onReceivedAerofryerState(state: AerofryerState) {
        val original = Aerofryer().apply {
            this.state = state
            identifier = deviceIdForCurrentRequest()
        }
        // The target is a deep clone so setting its action leaves the original untouched; with a
        // shared object the two would not differ.
        val target = Aerofryer.deepClone(original).apply {
            this.state!!.action = ActionAerofryerEnum.KeepWarm
        }

        // Without a status, no patch is sent: the request ends as failed and the next queued
        // request is tried.
        if (target.state != null && target.state!!.status != null) {
            sendDevicePatch(original, target)
        } else {
            failCurrentRequest()
            nextInQueue()
        }
    }

    /**
     * Same steps as onReceivedAerofryerState, for a kettle.
     */
    private fun onReceivedKettleState(state: KettleState) {
        val original = Kettle().apply {
            this.state = state
            identifier = deviceIdForCurrentRequest()
        }
        val target = Kettle.deepClone(original).apply {
            this.state!!.action = ActionKettleEnum.KeepWarm
        }

        if (target.state != null && target.state!!.status != null) {
            sendDevicePatch(original, target)
        } else {
            failCurrentRequest()
            nextInQueue()
        }
    }

    /**
     * Ends the current request without a patch: its progress notification becomes a failed one.
     */
    private fun failCurrentRequest() {
        requests.firstOrNull { it.requestId == currentRequest }?.let {
            requests.remove(it)
            val notification = NotificationCompat.Builder(this, it.channelId)
                .setSmallIcon(R.mipmap.ic_hw_notification)
                .setColor(ContextCompat.getColor(this, R.color.red))
                .setContentTitle("Failed to keep warm on ${it.displayName()}")
                .setOngoing(false)
                .build()
            updateNotification(it.notificationId, notification)
        }
        // Cleared whether or not a request was found; callers start the next queued id afterwards.
        currentRequest = null
    }

    private fun sendDevicePatch(device: KitchenDevice<*>, devicePatch: KitchenDevice<*>) {
        // The patch holds the differences between the two devices, here the KeepWarm action.
        val patch = LibObjectMapper.createPatch(device, devicePatch)
        val devicePatchMessage = DevicePatchMessage(device.identifier, patch)
        // The callback completes the request, whatever the outcome, and advances the queue.
        send(devicePatchMessage, object: WebSocketResponseCallback {
            override fun onResult(response: WebSocketResponse?, error: java.lang.Exception?) {
                Log.d(TAG, "Request result = $response")
                Log.d(TAG, "Request error  = $error")

                // The request is found by device id, not requestId. The first request for this
                // device is the one completed; none is left when a second patch for it answers.
                requests.firstOrNull { it.deviceId == device.identifier }?.let {
                    requests.remove(it)
                    currentRequest = null

                    val builder = NotificationCompat.Builder(this@FireAndForgetWebSocketService, it.channelId)
                        .setSmallIcon(R.mipmap.ic_hw_notification)
                        .setColor(ContextCompat.getColor(this@FireAndForgetWebSocketService, R.color.red))
                        .setContentTitle("Now keeping warm on ${it.displayName()}")
                        .setOngoing(false)
                    // A missing or unsuccessful response turns the title into a failure, with
                    // details from the response or else the error.
                    if (response == null || !response.isSuccess) {
                        builder.setContentTitle("Failed to keep warm on ${it.displayName()}")
                            .setContentText("Server message: ${response?.getDetails() ?: error}")
                    }
                    // Uses the request's own notification id, replacing its progress notification.
                    updateNotification(it.notificationId, builder.build())

                    nextInQueue()
                }

            }
        })
    }

    fun nextInQueue() {
        try {
            // removeAt(0) throws on an empty queue; the catch treats that, and any Throwable from
            // startRequest, as the end of the queue.
            val nextRequestId = requestQueue.removeAt(0)
            startRequest(nextRequestId)
        } catch (e: Throwable) {
            // No more requests: schedule the service to stop.
            queueServiceTermination()
        }
    }

    /**
     * Falls back to an empty id when no request is current.
     */
    private fun deviceIdForCurrentRequest(): String {
        return requests.firstOrNull { it.requestId == currentRequest }?.deviceId ?: ""
    }

    private fun updateNotification(id: Int, notification: Notification) {
        with(NotificationManagerCompat.from(this)) {
            // Posting with an id already shown replaces that notification.
            notify(id, notification)
        }
    }

    /**
     * Each call posts another 5-second check on the main looper; the service stops only if a check
     * finds nothing queued or current.
     */
    private fun queueServiceTermination() {
        if (terminationHandler == null) {
            terminationHandler = Handler(mainLooper)
        }
        terminationHandler?.postDelayed({
            // Checked only when the delay ends: a request queued or under way in the meantime keeps
            // the service running.
            if (requestQueue.isEmpty() && currentRequest == null) {
                Log.d(TAG, "All requests handled. Stopping service now.")
                if (receiver != null) {
                    // Unregistered and nulled so a later start creates and registers a fresh
                    // receiver.
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver!!)
                    receiver = null
                }
                // Leaves the foreground state and removes its notification before stopping the
                // service.
                stopForeground(true)
                stopSelf()
            } else {
                Log.d(TAG, "Working on a new request. Aborting termination.")
            }
        }, 5000)
    }
}
