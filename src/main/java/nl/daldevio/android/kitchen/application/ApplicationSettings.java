/*
 * Keeps an in-memory copy of account, gateway and flag values backed by SharedPreferences. The
 * constructor that takes preferences loads every value at once. Setters change only memory until
 * storeSettings writes all fields together with a synchronous commit. The clear and logout helpers
 * reset a subset of fields and then store. The no-argument constructor leaves preferences null, so
 * hasUserName and storeSettings need the other constructor.
 */
package nl.daldevio.android.kitchen.application;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class ApplicationSettings {
    public static final String TAG = ApplicationSettings.class.getSimpleName();
    private SharedPreferences preferences;
    private String username = null;
    private String name = null;
    private String hashedPassword = null;
    private String gatewayIdentifier = null;
    private String gatewayName = null;
    private boolean userDismissedNotificationsPopup;
    private boolean gcmSentTokenToServer;
    private boolean userLoggedOut;
    /**
     * Toggle states saved as one JSON string under the "safetyToggleStorage" preference key.
     */
    private safetyToggleStorage safetyToggleStorage = new safetyToggleStorage();

    public ApplicationSettings() {
    }

    public ApplicationSettings(final SharedPreferences preferences) {
        this.preferences = preferences;
        Log.d(TAG, "test");
        loadSettings();
    }

    /**
     * Reads the stored preference rather than the username field, so a value only given to
     * setUsername and not yet stored is not seen here.
     */
    public boolean hasUserName() {
        return preferences.contains("username") && preferences.getString("username", null) != null && preferences.getString("username", null).length() > 0;
    }

    /**
     * True only when both username and hashed password are non-null and non-empty.
     */
    public boolean hasAccountCredentials() {
        return (username != null && username.length() > 0) &&
               (hashedPassword != null && hashedPassword.length() > 0);
    }

    /**
     * Adds a non-empty gateway identifier to the credential check; the gateway name is not
     * required.
     */
    public boolean hasAccountAndGatewayDetails() {
        return (username != null && username.length() > 0) &&
               (hashedPassword != null && hashedPassword.length() > 0) &&
               (gatewayIdentifier != null && gatewayIdentifier.length() > 0);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    public void setHashedPassword(final String hashedPassword) {
        this.hashedPassword = hashedPassword;
    }

    public boolean isGcmSentTokenToServer() {
        return gcmSentTokenToServer;
    }

    public void setGcmSentTokenToServer(boolean sentTokenToServer) {
        this.gcmSentTokenToServer = sentTokenToServer;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(final String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public boolean isUserLoggedOut() {
        return userLoggedOut;
    }

    public void setUserLoggedOut(final boolean userLoggedOut) {
        this.userLoggedOut = userLoggedOut;
    }

    public String getGatewayIdentifier() {
        return gatewayIdentifier;
    }

    public void setGatewayIdentifier(final String gatewayIdentifier) {
        this.gatewayIdentifier = gatewayIdentifier;
    }

    private void loadSettings() {
        Log.d(ApplicationSettings.TAG, "Loading settings");

        //Log sharedPreferences keys (values may hold credentials)
        Map<String,?> keys = preferences.getAll();
        for(Map.Entry<String,?> entry : keys.entrySet()) {
            Log.d(ApplicationSettings.TAG,
                    "Preference :: " + entry.getKey());
        }

        // Missing keys default to null for strings and false for flags.
        username = preferences.getString("username", null);
        name = preferences.getString("name", null);
        hashedPassword = preferences.getString("hashedPassword", null);
        gatewayName = preferences.getString("gatewayName", null);
        userDismissedNotificationsPopup = preferences.getBoolean("notificationsPopupDismissed", false);
        userLoggedOut = preferences.getBoolean("userLoggedOut", false);
        gatewayIdentifier = preferences.getString("gatewayIdentifier", null);
        gcmSentTokenToServer = preferences.getBoolean("gcmSentTokenToServer", false);
        // When the key is absent the string is null and the toggle storage keeps its current,
        // initially empty, map.
        safetyToggleStorage.addSafetyToggleDataFromJSONMapObject(preferences.getString("safetyToggleStorage", null));
    }

    public void storeSettings() {
        SharedPreferences.Editor editor = preferences.edit();

        // Per the SharedPreferences.Editor contract, putting a null string removes the key, so
        // cleared fields vanish from storage rather than being saved as text.
        editor.putString("username", username);
        editor.putString("name", name);
        editor.putString("hashedPassword", hashedPassword);
        editor.putString("gatewayIdentifier", gatewayIdentifier);
        editor.putString("gatewayName", gatewayName);
        // This flag has no accessor here, but it is written back as loaded so storing does not
        // lose it.
        editor.putBoolean("notificationsPopupDismissed", userDismissedNotificationsPopup);
        editor.putBoolean("userLoggedOut", userLoggedOut);
        editor.putBoolean("gcmSentTokenToServer", gcmSentTokenToServer);
        editor.putString("safetyToggleStorage", safetyToggleStorage.safetyToggleMapToJSONString());

        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }

    /**
     * Clears credentials and gateway and marks the user logged out, but keeps name and the other
     * flags.
     */
    public void clearSettings() {
        setUsername(null);
        setHashedPassword(null);
        setGatewayIdentifier(null);
        setGatewayName(null);
        setUserLoggedOut(true);

        storeSettings();
    }

    /**
     * Keeps the username and the logged-out flag, dropping only the password and gateway details.
     */
    public void clearPasswordAndGateway() {
        setHashedPassword(null);
        setGatewayIdentifier(null);
        setGatewayName(null);

        storeSettings();
    }

    /**
     * Only sets the flag; the stored credentials remain.
     */
    public void logOut() {
        setUserLoggedOut(true);
        storeSettings();
    }

    public nl.daldevio.android.kitchen.application.safetyToggleStorage getSafetyToggleStorage() {
        return safetyToggleStorage;
    }

    public void setSafetyToggleStorage(nl.daldevio.android.kitchen.application.safetyToggleStorage safetyToggleStorage) {
        this.safetyToggleStorage = safetyToggleStorage;
    }
}
