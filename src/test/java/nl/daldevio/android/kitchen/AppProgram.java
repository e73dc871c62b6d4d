/*
 * Runs a line-driven session against the app. It launches the app once, prints the screen, then
 * reads commands from standard input. Each command goes to the phone driver or the cloud, and the
 * screen is printed again after it. Errors are printed and the session goes on.
 */
package nl.daldevio.android.kitchen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInCloud;

/**
 * The start program's Robolectric side (run by {@link StartProgram}, not by the test run): starts the stand-in cloud,
 * points the app at it, launches the app and then reads one command a line, printing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppProgram {

    /**
     * Set when the class loads, so the cloud is already up and the properties point at it before
     * run launches the app.
     */
    static final StandInCloud CLOUD = Cloud.start();

    @Test
    public void run() throws Exception {
        PhoneDriver phone = new PhoneDriver(RuntimeEnvironment.getApplication());
        phone.launchApp();
        System.out.print(phone.screen());
        // Reads until quit or the end of input.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped with no echo and no screen.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Every command is echoed before its output, quit included.
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                command(phone, line);
            } catch (Exception e) {
                // A failing command, such as one with a missing word, is only reported; the screen
                // below is still printed.
                System.out.println("!! " + e);
            }
            System.out.print(phone.screen());
        }
        CLOUD.shutdown();
    }

    private static void command(PhoneDriver phone, String line) throws Exception {
        // A line splits into at most three words, and the third keeps its spaces: "type name Tea
        // pot" gives id "name" and text "Tea pot". rest is everything after the first space.
        String[] words = line.split("\\s+", 3);
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (words[0]) {
            case "screen":
                // Only lets 200 ms pass; the loop prints the screen afterwards.
                phone.settle(200);
                break;
            case "tap":
                phone.tap(rest);
                break;
            case "swipe":
                // Any word other than "left" swipes right.
                phone.swipe(words[1].equals("left"));
                break;
            case "type":
                phone.type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "drag":
                phone.drag(words[1], Double.parseDouble(words[2]));
                break;
            case "back":
                phone.back();
                break;
            case "rotate":
                phone.rotate();
                break;
            case "leave":
                phone.leaveAndReturn();
                break;
            case "wait":
                // Seconds become milliseconds: "wait 1.5" settles for 1500.
                phone.settle((long) (Double.parseDouble(words[1]) * 1000));
                break;
            case "open":
                phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).setPackage(phone.app.getPackageName()));
                break;
            case "wifi":
                phone.wifi(rest);
                // Time passes after the change so the app's receivers can react to the broadcasts.
                phone.settle(1000);
                break;
            case "network":
                phone.setNetwork(words[1].equals("on"));
                phone.settle(1000);
                break;
            case "location":
                phone.setLocation(words[1].equals("on"));
                phone.settle(300);
                break;
            case "permission":
                phone.permission(words[1].equals("grant"));
                break;
            case "push":
                Map<String, String> data = new LinkedHashMap<>();
                // Splits only before a space followed by a key and "=", so values may hold spaces:
                // "push a=1 b=Tea is ready" gives a=1 and b="Tea is ready". A pair with no "="
                // makes substring throw.
                for (String pair : rest.split("\\s+(?=[\\w.-]+=)")) {
                    int eq = pair.indexOf('=');
                    data.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
                phone.push(data);
                break;
            case "notifications":
                StringBuilder channels = new StringBuilder("channels:");
                NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
                for (NotificationChannel channel : manager.getNotificationChannels()) {
                    channels.append(' ').append(channel.getId()).append(" (").append(channel.getName()).append(')');
                }
                System.out.println(channels);
                // The numbers printed here are the n that the action command takes.
                int n = 0;
                for (Notification notification : phone.notifications()) {
                    System.out.println("notification " + n++ + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                    if (notification.actions != null) {
                        for (int i = 0; i < notification.actions.length; i++) {
                            // Buttons are counted from 1 because the action command uses 0 for the
                            // notification body.
                            System.out.println("   button " + (i + 1) + ": " + notification.actions[i].title);
                        }
                    }
                }
                break;
            case "action":
                phone.action(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                break;
            case "cloud":
                // Passes the rest of the line to the cloud, prints its reply and lets a second
                // pass so the app can hear of the change.
                System.out.println(Cloud.command(CLOUD, rest));
                phone.settle(1000);
                break;
            default:
                // An unknown command prints the list of commands.
                System.out.println("commands: screen, tap <id|text>, swipe left|right, type <id> <text>, drag <id> <percent>, back, rotate, leave, wait <s>, open <uri>, wifi <ssid>,"
                        + " network on|off, location on|off, permission grant|deny, push <key=value>..., notifications,"
                        + " action <n> <i>, cloud <...>, quit");
        }
    }
}
