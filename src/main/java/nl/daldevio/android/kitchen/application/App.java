/*
 * Sets up the process-wide application state when the app starts. On creation it publishes itself
 * as a static singleton and loads stored settings, which must happen before the gateway connection
 * is built from those settings. It then reads the supported language list, sets the request
 * queues, starts Firebase and Crashlytics, registers a local receiver for websocket events and
 * prepares notification channels. The instance holds the selected device identifier, the device
 * data source and the gateway connection, and setLastSelectedDevice keeps these, the settings and
 * the stored preferences in step.
 */
package nl.daldevio.android.kitchen.application;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import nl.daldevio.android.kitchen.BuildConfig;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.data.DeviceDataSource;
import nl.daldevio.android.kitchen.notifications.AppChannel;
import nl.daldevio.android.kitchen.websocket.receiver.WebSocketBroadcastReceiver;
import nl.daldevio.android.link.library.base.CloudConnection;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.base.request.AppRequestQueue;
import nl.daldevio.android.link.library.base.request.SecondaryRequestQueue;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.notification.library.main.HWNotificationManager;
import nl.daldevio.android.notifications.service.ChannelManager;

public class App extends Application {
    private static final String TAG = App.class.getSimpleName();
    public static final String animationBuiltInVersion = "0.3.1";
    public static final String ANIMATION_DIRECTORY = "animation";
    public static final String GATEWAY_CONNECTION_UPDATED_BROADCAST_KEY = "GATEWAY_CONNECTION_UPDATED";
    private ApplicationSettings settings;
    /**
     * Set in onCreate, so it is null until the framework has created the application.
     */
    private static App instance;
    private GatewayConnection gatewayConnection;
    private DeviceDataSource deviceDataSource = new DeviceDataSource();
    private String selectedDeviceIdentifier;
    /**
     * Filled from resources in onCreate; supportsLanguage and getLocale depend on it being set.
     */
    private static String[] supportedLanguages;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because the static helpers, including the getInstance call a few lines
        // down, read this field.
        instance = this;

        // Must run before the GatewayConnection constructor, since getSettings returns null until
        // settings are loaded.
        reloadPreferences();

        gatewayConnection = new GatewayConnection(getSettings().getUsername(), getSettings().getHashedPassword(), getSettings().getGatewayIdentifier(), getSettings().getGatewayName(), null, null);
        supportedLanguages = getInstance().getResources().getStringArray(R.array.supportedLanguages);

        CloudConnection.setRequestQueue(AppRequestQueue.getInstance(this));
        CloudConnection.setSecondaryRequestQueue(SecondaryRequestQueue.getInstance(this));

        // Guarded so initialization runs only when no FirebaseApp exists yet for this context.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Register Broadcastreceiver
        IntentFilter filter = new IntentFilter();
        // Message received on socket, handle in broadcastreceiver
        filter.addAction("com.daldevio.websocket.RECEIVED_MESSAGE");
        // Subscribing with provided token failed
        filter.addAction("com.daldevio.websocket.SUBSCRIBE_FAILED");
        // Cannot connect to socket, handle in broadcastreceiver
        filter.addAction("com.daldevio.websocket.CONNECT_FAILED");
        // Connection to websocket has been established
        filter.addAction("com.daldevio.websocket.CONNECTED");

        // Registered through LocalBroadcastManager, so only broadcasts sent through the same
        // in-process manager with one of the four actions above reach this receiver.
        final WebSocketBroadcastReceiver webSocketBroadcastReceiver = new WebSocketBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(webSocketBroadcastReceiver, filter);

        HWNotificationManager.Companion.setProjectId(BuildConfig.HW_NOTIFICATIONS_PROJECT_ID);
        HWNotificationManager.Companion.setAppId(BuildConfig.APPLICATION_ID);

        // Passes a copy of every AppChannel value as the channel list.
        ChannelManager.INSTANCE.setNotificationChannels(Arrays.asList(AppChannel.values().clone()));

        // Notification channels exist only from API 26 (Android O), so cleanup of old channels and
        // groups runs only there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            ChannelManager.INSTANCE.removeOldNotificationChannelsAndGroups(this);
        }

    }

    public ApplicationSettings getSettings() {
        return settings;
    }

    public void setSettings(final ApplicationSettings settings) {
        this.settings = settings;
    }

    /**
     * Replaces the settings object with a fresh one read from the default preferences; an
     * ApplicationSettings reference taken earlier from getSettings no longer reflects later
     * changes, and the gateway connection is not rebuilt.
     */
    public void reloadPreferences() {
        settings = new ApplicationSettings(PreferenceManager.getDefaultSharedPreferences(this));
    }

    public GatewayConnection getGatewayConnection() {
        return gatewayConnection;
    }

    public void setGatewayConnection(GatewayConnection gatewayConnection) {
        this.gatewayConnection = gatewayConnection;
    }

    /**
     * Selects a device, or clears the selection on null, by updating the selected identifier, the
     * gateway connection's name and identifier, and the stored gateway fields together. The auth
     * token is cleared in both cases, and storeSettings persists the change. It needs onCreate to
     * have run, because gatewayConnection and settings are dereferenced.
     */
    public void setLastSelectedDevice(KitchenDevice activeDevice) {

        Log.w(App.TAG, "Check activeDevice: " + activeDevice);

        // Set currently active gateway name and identifier
        if (activeDevice == null) {
            setSelectedDeviceIdentifier(null);
            gatewayConnection.setName(null);
            gatewayConnection.setIdentifier(null);
            settings.setGatewayName(null);
            settings.setGatewayIdentifier(null);
        } else {
            setSelectedDeviceIdentifier(activeDevice.identifier);
            gatewayConnection.setName(activeDevice.getName());
            gatewayConnection.setIdentifier(activeDevice.getIdentifier());
            settings.setGatewayName(activeDevice.getName());
            settings.setGatewayIdentifier(activeDevice.getIdentifier());
        }

        // Clear authentication token
        gatewayConnection.setAuthToken(null);
        settings.storeSettings();
    }

    public DeviceDataSource getDeviceDataSource() {
        return deviceDataSource;
    }

    public String getSelectedDeviceIdentifier() {
        return selectedDeviceIdentifier;
    }

    public void setSelectedDeviceIdentifier(String selectedDeviceIdentifier) {
        this.selectedDeviceIdentifier = selectedDeviceIdentifier;
    }

    /**
     * Resolves the current device by looking up the stored identifier in the device data source.
     */
    public KitchenDevice getLastSelectedDevice() {
        return deviceDataSource.getDevice(getSelectedDeviceIdentifier());
    }

    /**
     * Compares each supported entry ignoring case, so "NL" matches an entry "nl"; false when
     * nothing matches.
     */
    public static boolean supportsLanguage(String language) {
        for (String lang : App.supportedLanguages) {
            if (lang.equalsIgnoreCase(language)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the configuration locale when its language is supported, otherwise falls back to
     * Locale.ENGLISH.
     */
    public static Locale getLocale() {
        Locale locale = getInstance().getResources().getConfiguration().locale;
        if (!App.supportsLanguage(locale.getLanguage())) {
            locale = Locale.ENGLISH;
        }
        return locale;
    }

    public static boolean hasAnimationFile() {
        // Builds the path as the app-private file path of the animation directory plus
        // "/index.html"; only that file's existence counts, not the directory's.
        File index = new File(App.getInstance().getFileStreamPath(App.ANIMATION_DIRECTORY) + "/index.html");
        return index.exists();
    }
}
