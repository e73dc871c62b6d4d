package nl.daldevio.android.kitchen;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.application.ApplicationSettings;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import standin.StandInCloud;

/** Starts the stand-in cloud, points the app at it, and runs the start program's `cloud` commands on it. */
public final class Cloud {

    private Cloud() {
    }

    /** Starts a stand-in cloud on a free local port and sets the properties that point the app at it. */
    public static StandInCloud start() {
        StandInCloud cloud = new StandInCloud();
        try {
            cloud.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("kitchen.cloud.url", cloud.url());
        System.setProperty("kitchen.animation.url", cloud.url());
        System.setProperty("kitchen.appliance.url", cloud.url());
        System.setProperty("kitchen.websocket.url", cloud.webSocketUrl());
        System.setProperty("kitchen.internet.host", cloud.url().replace("http://", ""));
        return cloud;
    }

    /** The hash that the app sends for a password (SHA-256, lower-case hex). */
    public static String hash(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores a login as the app's login page does (settings and the app's connection), so a launch boots into it. */
    public static void storeLogin(String email, String password, String name) {
        ApplicationSettings settings = App.getInstance().getSettings();
        settings.setUsername(email);
        settings.setHashedPassword(hash(password));
        settings.setName(name);
        settings.setUserLoggedOut(false);
        settings.storeSettings();
        App.getInstance().setGatewayConnection(new GatewayConnection(email, hash(password), null, null, null, null));
    }

    /**
     * account EMAIL PASSWORD NAME | appliance EMAIL TYPE NAME | list EMAIL | rename ID NAME | remove ID |
     * unreachable ID on|off|unnoticed | stop | start
     */
    public static String command(StandInCloud cloud, String line) throws IOException {
        String[] w = line.split("\\s+", 4);
        switch (w[0]) {
            case "account":
                cloud.addAccount(w[1], hash(w[2]), w[3]);
                return "account " + w[1];
            case "appliance":
                return "appliance " + cloud.addAppliance(w[1], w[2], w[3]);
            case "list":
                return String.valueOf(cloud.applianceIds(w[1]));
            case "rename":
                cloud.renameAppliance(w[1], line.split("\\s+", 3)[2]);
                return "renamed " + w[1];
            case "remove":
                cloud.removeAppliance(w[1]);
                return "removed " + w[1];
            case "unreachable":
                if (w[2].equals("unnoticed")) {
                    // The appliance drops off without the cloud noticing: the app hears of it by a 503 to its next patch.
                    synchronized (cloud.lock()) {
                        cloud.applianceJson(w[1]).put("reachable", false);
                    }
                } else {
                    cloud.setUnreachable(w[1], w[2].equals("on"));
                }
                return "unreachable " + w[1] + " " + w[2];
            case "stop":
                cloud.shutdown();
                return "cloud stopped";
            case "start":
                cloud.start();
                return "cloud started";
            default:
                return "cloud commands: account EMAIL PASSWORD NAME, appliance EMAIL TYPE NAME, list EMAIL, rename ID NAME,"
                        + " remove ID, unreachable ID on|off|unnoticed, stop, start";
        }
    }
}
