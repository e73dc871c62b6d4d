package nl.daldevio.android.kitchen.util;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.wifi.DeviceWifiConfigurationService;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

/**
 * Static helpers shared by the screens and services.
 */
public final class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    private Utils() {
    }

    /**
     * Whether the phone has a connected network, read from the ConnectivityManager's active
     * network. Safe to call from a worker thread.
     *
     * @return true if there is an active, connected network; false otherwise or before App exists
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        App app = App.getInstance();
        if (app == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Compares dotted version strings part by part as numbers, so "0.10.0" is higher than "0.9.9".
     * Missing parts count as 0 and a part's non-digit tail is ignored ("1.2-beta" reads as 1.2).
     *
     * @param candidate version to test; null is never higher
     * @param reference version to compare with; null counts as "0"
     * @return true only if candidate is strictly higher than reference
     */
    public static boolean isHigherVersion(String candidate, String reference) {
        if (candidate == null || candidate.trim().isEmpty()) {
            return false;
        }
        String[] candidateParts = candidate.trim().split("\\.");
        String[] referenceParts = reference == null ? new String[0] : reference.trim().split("\\.");
        int length = Math.max(candidateParts.length, referenceParts.length);
        for (int i = 0; i < length; i++) {
            long candidatePart = versionPart(candidateParts, i);
            long referencePart = versionPart(referenceParts, i);
            if (candidatePart != referencePart) {
                return candidatePart > referencePart;
            }
        }
        return false;
    }

    private static long versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String part = parts[index].trim();
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    /**
     * Unpacks a zip file into a directory, creating the directory and sub directories as needed.
     * Existing files are overwritten. Entries that would land outside the directory are refused.
     *
     * @param zipFile path of the zip file
     * @param targetDirectory path of the directory to unpack into
     * @throws IOException when reading or writing fails, or on an entry escaping the directory
     */
    public static void unzip(String zipFile, String targetDirectory) throws IOException {
        File target = new File(targetDirectory);
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot create directory " + target);
        }
        String targetPath = target.getCanonicalPath() + File.separator;

        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Zip entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!file.isDirectory() && !file.mkdirs()) {
                        throw new IOException("Cannot create directory " + file);
                    }
                } else {
                    File parent = file.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Cannot create directory " + parent);
                    }
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                        copy(zip, out, buffer);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Starts the service, so that it outlives a single binding, and then binds the given activity
     * to it through the activity's own bindService (subclasses override that to track the bind).
     */
    public static void startServiceActivityLifeCycle(Activity activity, Intent intent, ServiceConnection connection) {
        try {
            activity.startService(intent);
        } catch (IllegalStateException e) {
            // Starting is refused while the app is in the background; the bind below still
            // creates the service.
            Log.w(TAG, "Could not start service " + intent.getComponent() + ": " + e);
        }
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Converts density independent pixels to pixels for the context's display.
     */
    public static float toPix(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Hides the soft keyboard that was opened for the given view.
     */
    public static void closeKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * @return true if the text, without surrounding white space, is a well-formed e-mail address
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Shakes a view sideways, as feedback on invalid input. The view swings {@code count} times
     * (there and back again is two swings) up to {@code distance} pixels to either side, and ends
     * where it started.
     *
     * @param view the view to shake
     * @param distance largest horizontal offset in pixels
     * @param count number of swings
     * @param durationMs length of the whole shake in milliseconds
     */
    public static void wiggleViewHorizontally(View view, float distance, int count, int durationMs) {
        if (view == null) {
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, distance);
        animator.setInterpolator(new CycleInterpolator(Math.max(1, count) / 2f));
        animator.setDuration(Math.max(0, durationMs));
        animator.start();
    }

    /**
     * The SSID of the Wi-Fi network that an appliance opens while it waits for setup. Never null:
     * without a known type (null or Unknown) the kettle's network is used.
     */
    public static String getConfigWifi(AuthGatewayTypeEnum deviceType) {
        if (deviceType == null) {
            return DeviceWifiConfigurationService.CONFIG_WIFI_SSID_KETTLE;
        }
        switch (deviceType) {
            case Aerofryer:
                return DeviceWifiConfigurationService.CONFIG_WIFI_SSID_AEROFRYER;
            case Coffeemaker:
                return DeviceWifiConfigurationService.CONFIG_WIFI_SSID_COFFEEMAKER;
            case Kettle:
            default:
                return DeviceWifiConfigurationService.CONFIG_WIFI_SSID_KETTLE;
        }
    }

    /**
     * The password of every appliance's setup network.
     */
    public static String getConfigPassword() {
        return DeviceWifiConfigurationService.CONFIG_WIFI_PASSWORD;
    }
}
