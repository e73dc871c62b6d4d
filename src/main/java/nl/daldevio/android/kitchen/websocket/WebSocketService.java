package nl.daldevio.android.kitchen.websocket;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.websocket.internal.Sequencer;
import nl.daldevio.android.kitchen.websocket.internal.WebSocketError;
import nl.daldevio.android.kitchen.websocket.internal.WebSocketOperation;
import nl.daldevio.android.kitchen.websocket.internal.WebSocketResponseCallback;
import nl.daldevio.android.kitchen.websocket.internal.WebSocketResultHandler;
import nl.daldevio.android.kitchen.websocket.internal.WebSocketSendOption;
import nl.daldevio.android.kitchen.websocket.internal.WebSocketState;
import nl.daldevio.android.kitchen.websocket.message.HelloMessage;
import nl.daldevio.android.kitchen.websocket.message.WebSocketMessage;
import nl.daldevio.android.kitchen.websocket.message.WebSocketResponse;
import nl.daldevio.android.kitchen.websocket.message.device.aerofryer.AerofryerMessage;
import nl.daldevio.android.kitchen.websocket.message.subscription.SubscribeDeviceMessage;
import nl.daldevio.android.kitchen.websocket.message.subscription.UnsubscribeDeviceMessage;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.response.EasyOnlineTokenResponse;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Maintains the web socket connection, authenticates with the server, keeps track of device
 * subscriptions and broadcasts received messages locally.
 * <p>
 * Binding to this service opens the connection. When no activity/fragment is bound any more, the
 * connection is closed after {@link #UNBOUND_TIMEOUT} milliseconds unless something binds again.
 */
public class WebSocketService extends Service {
    public static final String TAG = "WebSocketService";
    public static final String WEB_SOCKET_URL = "wss://app-ws.vendor.example/ws";

    /**
     * 60 * 1000 ms = 60 seconds of being unbound before disconnect.
     */
    public static final int UNBOUND_TIMEOUT = 60 * 1000;

    /**
     * Sends a ping to the server to keep the web socket connection alive in given interval
     * (seconds).
     */
    public static final int PING_INTERVAL = 10;

    protected LocalBroadcastManager broadcastManager;
    protected List<String> subscriptions = new ArrayList<>();
    protected Listener listener = new Listener();
    protected ObjectMapper objectMapper;

    private static final String ACTION_PREFIX = "com.daldevio.websocket.";
    public static final String ACTION_CONNECTED = ACTION_PREFIX + "CONNECTED";
    public static final String ACTION_CONNECT_FAILED = ACTION_PREFIX + "CONNECT_FAILED";
    public static final String ACTION_DISCONNECTED = ACTION_PREFIX + "DISCONNECTED";
    public static final String ACTION_SUBSCRIBED = ACTION_PREFIX + "SUBSCRIBED";
    public static final String ACTION_SUBSCRIBE_FAILED = ACTION_PREFIX + "SUBSCRIBE_FAILED";
    public static final String ACTION_UNSUBSCRIBED = ACTION_PREFIX + "UNSUBSCRIBED";
    public static final String ACTION_UNSUBSCRIBE_FAILED = ACTION_PREFIX + "UNSUBSCRIBE_FAILED";
    public static final String ACTION_RECEIVED_MESSAGE = ACTION_PREFIX + "RECEIVED_MESSAGE";

    /**
     * Broadcasted extra fields.
     */
    public static final String EXTRA_DEVICE_IDENTIFIER = "device_identifier";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_RESPONSE = "response";

    /**
     * Sent in the hello message as the protocol compatibility level.
     */
    private static final int COMPATIBILITY = 2;

    private WebSocketState state = WebSocketState.Disconnected;
    private OkHttpClient client;
    private WebSocket socket;
    private Request request;
    private List<WebSocketOperation> operations = new ArrayList<>();
    private WebSocketResultHandler resultHandler = new WebSocketResultHandler();
    private Sequencer sequencer = new Sequencer();
    private Random random = new Random();
    private GatewayConnection gatewayConnection;
    private Handler cleanupHandler = new Handler(Looper.getMainLooper());

    // this is the object that receives interactions from clients
    private final IBinder binder = new ServiceBinder();

    private String recipeAppLinking = "";

    @Override
    public void onCreate() {
        Log.i(TAG, "Creating web socket service: " + WEB_SOCKET_URL);
        objectMapper = new ObjectMapper();
        // Unknown fields from the server are ignored instead of failing the whole message.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Enums are written and read through toString(), so their toString values must match the
        // server's strings.
        objectMapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
        objectMapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
        broadcastManager = LocalBroadcastManager.getInstance(App.getInstance());

        client = new OkHttpClient.Builder()
                .pingInterval(PING_INTERVAL, TimeUnit.SECONDS)
                .build();

        request = new Request.Builder()
                .url(System.getProperty("kitchen.websocket.url", WEB_SOCKET_URL))
                .build();

        registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            disconnect();
            connect();
        }
    };

    /**
     * BINDING (COMMUNICATION WITH INTERACTING CLASSES)
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Bound to first activity/fragment. Web socket state: " + getState());
        connect();
        return binder;
    }

    /**
     * When this service is being destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "Service is being destroyed. Goodbye!");
        disconnect();
        // Unregistered after disconnect() so the receiver can't call connect() on a destroyed
        // service. A pending automatic reconnect or idle disconnect is dropped for the same reason.
        unregisterReceiver(connectivityChangeReceiver);
        cleanupHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called when the service is bound again after all clients had unbound
     */
    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "Reconnected to an activity/fragment. Web socket state: " + getState());
        connect();
    }

    /**
     * Other side stops listening (detaches). Disconnects after the unbound timeout unless
     * something connects again before that.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.w(TAG, "Lost last activity/fragment. Web socket state: " + getState());
        // connect() removes this pending run, so binding again within the timeout keeps the
        // connection open.
        cleanupHandler.postDelayed(this::stopIdleService, UNBOUND_TIMEOUT);
        return true; // true means that onRebind will be called when Activity/Fragment calls bindService again
    }

    /**
     * Runs after the unbound timeout unless cancelled by a new connect().
     */
    private void stopIdleService() {
        Log.w(TAG, "Not attached to any activity or fragment for " + UNBOUND_TIMEOUT + "ms. Disconnecting...");
        disconnect();
    }

    @Override
    public boolean stopService(Intent name) {
        Log.w(TAG, "Received stop request. Web socket state: " + getState());
        disconnect();
        return super.stopService(name);
    }

    /**
     * @param state set to new state
     */
    private void setState(WebSocketState state) {
        Log.i(TAG, "Web socket state change: " + this.state + " -> " + state);
        this.state = state;
    }

    public WebSocketState getState() {
        return state;
    }


    /**
     * Connection/disconnection
     */
    public synchronized void connect() {
        gatewayConnection = App.getInstance().getGatewayConnection();
        if (gatewayConnection != null && gatewayConnection.haveAccount()) {
            // Cancels the stopIdleService run posted by onUnbind, and a pending automatic
            // reconnect (this call does its work). This handler carries nothing else, so clearing
            // all its callbacks is enough. It only happens when an account exists.
            this.cleanupHandler.removeCallbacksAndMessages(null);

            // A new socket is opened from Disconnected, or from Disconnecting while the old socket
            // closes (its close is then ignored). Calls while Connecting, Connected or
            // Authenticated leave the current socket alone.
            if (state == WebSocketState.Disconnected || state == WebSocketState.Disconnecting) {
                setState(WebSocketState.Connecting);
                socket = client.newWebSocket(request, listener);
            }
        }
    }

    /**
     * Marks the connection as disconnecting and closes the socket; the Listener then skips the
     * automatic reconnect.
     */
    public void disconnect() {
        // don't attempt again when already disconnected
        if (state != WebSocketState.Disconnected) {
            // The state stays Disconnecting until the Listener reports the close and sets
            // Disconnected, unless connect() opens a new socket first.
            setState(WebSocketState.Disconnecting);
            if(socket != null) {
                // 1000 is the WebSocket "normal closure" code.
                socket.close(1000, null);
            }
            Log.v(TAG, "----disconnect(), WebSocket: " + socket);
        }
    }

    /**
     * Identifies with the server using the given token, retrying up to attemptLeft times.
     */
    private void sayHello(String token, int attemptLeft) {
        HelloMessage helloMessage = new HelloMessage();
        helloMessage.setOs("android");
        helloMessage.setSource("kitchen");
        helloMessage.setVersion("1.4.4");
        helloMessage.setToken(token);
        helloMessage.setCompatibility(COMPATIBILITY);
        // Hello must go out before authentication. The Unauthenticated option lets send() accept
        // it while the state is only Connected.
        send(helloMessage, EnumSet.of(WebSocketSendOption.Unauthenticated), (result, error) -> {
            if (result != null) {
                if (result.isSuccess()) {
                    authSucceeded();
                } else {
                    // Any status except 401 and 424: try again while attempts are left.
                    if (result.getStatus() != 401 && result.getStatus() != 424 && attemptLeft != 0) {
                        Log.w(TAG, String.format("Failed to identify with server: %s, retrying...", result.toString()));
                        // The retry is posted to the main looper instead of being called directly
                        // inside the result callback. attemptLeft drops by one each time.
                        new Handler(Looper.getMainLooper()).post(() -> sayHello(token, attemptLeft - 1));
                    } else { // the server won't accept the token, or no attempts are left
                        Log.e(TAG, String.format("Failed to identify with server: %s", result.toString()));

                        Intent intent = new Intent(ACTION_CONNECT_FAILED);
                        intent.putExtra(EXTRA_RESPONSE, result);
                        broadcastManager.sendBroadcast(intent);

                        disconnect();
                    }
                }
            } else { // this is an exception on the request...
                Intent intent = new Intent(ACTION_CONNECT_FAILED);
                intent.putExtra(EXTRA_ERROR, error);
                broadcastManager.sendBroadcast(intent);

                disconnect();
            }
        });
    }

    /**
     * Authentication succeeded: subscribe back to topics and send out waiting messages
     */
    protected void authSucceeded() {
        setState(WebSocketState.Authenticated);

        // restore subscriptions
        List<String> toSubscribe = new ArrayList<>(subscriptions);
        subscriptions.clear();
        for (String deviceIdentifier : toSubscribe) {
            subscribe(deviceIdentifier);
        }

        // process any unsent operations
        flushOperationsQueue();

        // CONNECTED is broadcast only after authentication, not when the socket opens.
        broadcastManager.sendBroadcast(new Intent(ACTION_CONNECTED));
    }




    /**
     * MESSAGE LISTENER
     */
    public class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // connect() only opens a socket after checking that gatewayConnection is non-null and
            // has an account.
            String username = gatewayConnection.getUsername();
            String hashedPassword = gatewayConnection.getHashedPassword();
            Log.i(TAG, "Connected. Getting authentication token for " + username + "...");
            setState(WebSocketState.Connected);

            // identify with server
            EasyOnlineRequestHandler.requestToken(username, hashedPassword, (EasyOnlineTokenResponse tokenResponse) -> {
                // Allows 3 retries, so hello is sent at most 4 times (attemptLeft 3, 2, 1, 0).
                sayHello(tokenResponse.getToken(), 3);
            }, (VolleyError error) -> {
                Log.e(TAG, String.format("Failed to get authentication token: %s", error));
                Intent intent = new Intent(ACTION_CONNECT_FAILED);
                intent.putExtra(EXTRA_ERROR, error);
                broadcastManager.sendBroadcast(intent);
                disconnect();
            });
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.e(TAG, "Closed the connection: " + code);
            onDisconnect(webSocket, null);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            onDisconnect(webSocket, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.e(TAG, "Socket connection lost: " + t.getClass() + ": " + t.getMessage());
            onDisconnect(webSocket, t);
        }

        /**
         * If not disconnecting on purpose, reconnect after a random delay of 1 to 3 seconds
         */
        private void onDisconnect(WebSocket webSocket, Throwable t) {
            // nextInt(3) gives 0 to 2, so the delay is 1 to 3 seconds (1000 to 3000 ms). This
            // spreads reconnects out.
            int delay = 1 + random.nextInt(3);
            // A refused connection can be reported before connect() has stored the new socket: wait
            // for connect() to finish, so the check below sees it.
            synchronized (WebSocketService.this) {
            }
            // Only events from the current socket count. Events from a replaced socket are ignored
            // so they can't reset the state of a newer connection. onClosing and onClosed both
            // arrive here, and the second call is dropped because socket is nulled below.
            if (socket == webSocket) {
                WebSocketState oldState = state;
                setState(WebSocketState.Disconnected);

                // notify listeners
                Intent intent = new Intent();
                intent.putExtra(EXTRA_ERROR, t);

                // Still Connecting means the socket never opened. Once onOpen has run the state is
                // Connected or later, so losing the socket during authentication is reported as
                // DISCONNECTED instead.
                if (oldState == WebSocketState.Connecting) {
                    intent.setAction(ACTION_CONNECT_FAILED);
                } else {
                    intent.setAction(ACTION_DISCONNECTED);
                }

                broadcastManager.sendBroadcast(intent);

                // attempt automatic reconnect in delay seconds.
                if (oldState != WebSocketState.Disconnecting) {
                    cleanupHandler.postDelayed(() -> connect(), delay * 1000);
                    Log.i(TAG, String.format("Automatic reconnect in %ds.", delay));
                }

                // Clearing the reference makes any further callback for this socket fail the
                // identity check above.
                socket = null;
            }
        }

        /**
         * Responses are handed to the resultHandler; any other message is broadcast and passed
         * to {@link #reactToMessage(WebSocketMessage, String)}.
         */
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Log.v(TAG, "Received: " + text);
            try {
                WebSocketMessage message = objectMapper.readValue(text, WebSocketMessage.class);
                // Responses are matched by message id to the callback registered in send(). Other
                // messages are pushed to local receivers.
                if (message instanceof WebSocketResponse) {
                    resultHandler.response(message.getMessageId(), (WebSocketResponse) message, null);
                } else {
                    Intent intent = new Intent(ACTION_RECEIVED_MESSAGE);
                    intent.putExtra(EXTRA_MESSAGE, message);

                    // Receivers read the current recipe linking value under this key. It is the
                    // empty string unless setRecipeAppLinking was called. It goes with the next
                    // aerofryer state only, so the recipe is applied once.
                    intent.putExtra("recipe_app_linking_key", getRecipeAppLinking());
                    if (message instanceof AerofryerMessage) {
                        setRecipeAppLinking("");
                    }
                    broadcastManager.sendBroadcast(intent);

                    // After broadcast, let subclasses react
                    reactToMessage(message, text);

                    Log.v(TAG, "Broadcasting: " + intent.toString() + ", " + intent.getExtras());
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to parse message: " + text + ": " + e.getMessage());
            }
        }

    }

    /**
     * Override and implement
     */
    protected void reactToMessage(WebSocketMessage message, String text) {

    }

    /**
     * WebSocket Commands
     */
    public boolean isSubscribed(String deviceIdentifier) {
        return subscriptions.contains(deviceIdentifier);
    }

    public boolean subscribe(final String deviceIdentifier) {
        // Returns false for a duplicate. True means the identifier was recorded, even if nothing
        // is sent until authentication.
        if (isSubscribed(deviceIdentifier)) {
            Log.w(TAG, "not subscribing");
            return false; // comply with idempotency. Don't subscribe again if we were already :)
        }

        // add to list of subscriptions (to flush after connection drop)
        Log.w(TAG, "subscribing");
        // Recorded before the server confirms, so authSucceeded can restore it after a reconnect.
        // It is removed again on failure.
        subscriptions.add(deviceIdentifier);

        // if we are authenticated, issue a real subscription
        if (state == WebSocketState.Authenticated) {
            Log.w(TAG, "sending subscribe message");
            send(new SubscribeDeviceMessage(deviceIdentifier), (result, error) -> {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_IDENTIFIER, deviceIdentifier);
                intent.putExtra(EXTRA_RESPONSE, result);
                intent.putExtra(EXTRA_ERROR, error);

                if (result != null && result.isSuccess()) {
                    Log.d(TAG, String.format("Subscribed to %s", deviceIdentifier));
                    intent.setAction(ACTION_SUBSCRIBED);
                } else {
                    // A rejected subscription is dropped, so isSubscribed reports false and it is
                    // not restored on reconnect.
                    subscriptions.remove(deviceIdentifier);
                    Log.e(TAG, String.format("Failed to subscribe to %s", deviceIdentifier) + " " + String.valueOf(result));
                    Log.e(TAG, String.format("Failed to subscribe to %s", deviceIdentifier));
                    intent.setAction(ACTION_SUBSCRIBE_FAILED);
                }

                broadcastManager.sendBroadcast(intent);
            });
        }
        return true;
    }

    public boolean unsubscribe(final String deviceIdentifier) {
        if (!isSubscribed(deviceIdentifier)) {
            return false; // May feel that this is a supported state, as we were intending to unsubscribe. Let's enforce this so we are on the same page.
        }

        // remove from list of subscriptions to re-subscribe later
        subscriptions.remove(deviceIdentifier);

        // if we are authenticated, issue a real unsubscription
        if (state == WebSocketState.Authenticated) {
            send(new UnsubscribeDeviceMessage(deviceIdentifier), (result, error) -> {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_IDENTIFIER, deviceIdentifier);
                intent.putExtra(EXTRA_RESPONSE, result);
                intent.putExtra(EXTRA_ERROR, error);

                if (result != null && result.isSuccess()) {
                    Log.i(TAG, String.format("Unsubscribed from %s", deviceIdentifier));
                    intent.setAction(ACTION_UNSUBSCRIBED);
                } else {
                    Log.e(TAG, String.format("Failed to unsubscribe from %s", deviceIdentifier));
                    intent.setAction(ACTION_UNSUBSCRIBE_FAILED);
                }

                broadcastManager.sendBroadcast(intent);
            });
        }
        return true;
    }

    public void send(final WebSocketMessage message, final WebSocketResponseCallback callback) {
        send(message, EnumSet.noneOf(WebSocketSendOption.class), callback);
    }

    public void send(final WebSocketMessage message, EnumSet<WebSocketSendOption> options, final WebSocketResponseCallback callback) {
        // either authenticated or unauthenticated but that's allowed under these conditions
        if (state == WebSocketState.Authenticated || (state == WebSocketState.Connected && options.contains(WebSocketSendOption.Unauthenticated))) {
            // The id is assigned and the callback registered before sending, so a fast response
            // can find its callback.
            final int messageId = sequencer.next();
            message.setMessageId(messageId);
            resultHandler.register(messageId, callback);
            try {
                String json = objectMapper.writeValueAsString(message);
                Log.v(TAG, "Sending: " + json);
                socket.send(json);
            } catch (Exception e) {
                // Serialization or send errors reach the caller through the callback, with a null
                // result.
                callback.onResult(null, e);
            }
        }else if (options.contains(WebSocketSendOption.QueueWhenNotConnected)) // send later
        {
            appendOperation(new WebSocketOperation(WebSocketOperation.Type.Send, message, callback));
        } else {
            // Without QueueWhenNotConnected the caller gets a NotConnected error at once and
            // nothing is kept.
            callback.onResult(null, new WebSocketError.NotConnected());
        }
    }

    private void appendOperation(WebSocketOperation operation) {
        synchronized (operations) {
            operations.add(operation);
        }
    }

    private void flushOperationsQueue() {
        // Snapshot then clear. Each replay uses QueueWhenNotConnected, so anything that still
        // can't be sent is appended afresh instead of being lost or looped over.
        List<WebSocketOperation> toExecute;
        synchronized (operations) {
            toExecute = new ArrayList<>(operations);
            operations.clear();
        }
        for (WebSocketOperation operation : toExecute) {
            switch (operation.getType()) {
                case Send:
                    send(operation.getMessage(), EnumSet.of(WebSocketSendOption.QueueWhenNotConnected), operation.getCallback());
                    break;
            }
        }
    }

    /**
     * Binder handed to bound clients
     */
    public final class ServiceBinder extends Binder {
        public WebSocketService getService() {
            // Return this instance of WebSocketService so clients can call public methods
            return WebSocketService.this;
        }
    }

    public String getRecipeAppLinking() {
        return recipeAppLinking;
    }

    public void setRecipeAppLinking(String recipeAppLinking) {
        this.recipeAppLinking = recipeAppLinking;
    }
}
