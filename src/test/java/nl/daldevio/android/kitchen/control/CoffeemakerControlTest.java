/*
 * Exercises the coffeemaker page of Home, which shows a WebView animation above a native button
 * bar. Each test uses a fresh cloud server holding one account and one Coffeemaker. Taps and typed
 * values go through PhoneDriver, and what the app sent is read back from the server's appliance
 * state under cloud.lock(). Server-side changes reach the phone through pushState followed by a
 * settle. Two tests look inside the app: one counts, by reflection, how many times the pager's
 * fragment registered its broadcast receiver, and the other forces the bundled animation page by
 * pointing the download at a port that cannot serve it.
 */
package nl.daldevio.android.kitchen.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import nl.daldevio.android.kitchen.Cloud;
import nl.daldevio.android.kitchen.PhoneDriver;
import nl.daldevio.android.kitchen.R;
import standin.StandInCloud;

/** The coffeemaker screen (web animation) on Home, against the stand-in cloud and appliance. */
@RunWith(RobolectricTestRunner.class)
public class CoffeemakerControlTest {

    private StandInCloud cloud;
    private String id;
    private PhoneDriver phone;

    @Before
    public void setUp() {
        cloud = Cloud.start();
        cloud.addAccount("a@b.nl", Cloud.hash("secret123"), "Anna");
        id = cloud.addAppliance("a@b.nl", "Coffeemaker", "Coffee");
        phone = new PhoneDriver(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws IOException {
        cloud.shutdown();
    }

    /**
     * asText returns scalar values without JSON quotes, so booleans read "true" and numbers "390".
     */
    private String state(String field) {
        synchronized (cloud.lock()) {
            return cloud.applianceState(id).path(field).asText();
        }
    }

    @Test
    public void startAsksFirstAndStopEnds() {
        phone.openHome("a@b.nl", "secret123");
        phone.tap("Start / Brewing");
        phone.tap("No");
        // Answering No leaves the status at On, the coffeemaker's resting status in these tests.
        assertEquals("On", state("status"));
        phone.tap("Start / Brewing");
        phone.tap("Yes");
        assertEquals("Brewing", state("status"));
        // While brewing, keepWarmHeader shows the brewing status.
        assertTrue(phone.shown("keepWarmHeader").contains("Brewing"));
        phone.tap("Stop / Brewing");
        assertEquals("On", state("status"));
    }

    @Test
    public void strengthSwitchesBetweenRegularAndStrong() {
        phone.openHome("a@b.nl", "secret123");
        phone.tap("Regular / Strength");
        assertEquals("Strong", state("coffeeStrength"));
        phone.tap("Strong / Strength");
        assertEquals("Regular", state("coffeeStrength"));
    }

    @Test
    public void keepWarmAndItsTime() {
        phone.openHome("a@b.nl", "secret123");
        // Off: the time can't be changed.
        assertTrue(phone.shown("plusButton").contains("plusButton: \"+\""));
        phone.tap("Off / Keep warm");
        assertEquals("true", state("keepWarmEnabled"));
        // Once keep warm is on, each + or - moves keepWarmSetTime by one minute from its starting
        // 10.
        phone.tap("+");
        assertEquals("11", state("keepWarmSetTime"));
        phone.tap("-");
        assertEquals("10", state("keepWarmSetTime"));
        assertTrue(phone.shown("keepWarmTime").contains("\"10m\""));
    }

    @Test
    public void timerIsSetAndStopped() {
        phone.openHome("a@b.nl", "secret123");
        phone.tap("timerButtonLayout");
        // Meanwhile the strength is changed at the coffeemaker: the dialog sends only its own change.
        synchronized (cloud.lock()) {
            cloud.applianceState(id).put("coffeeStrength", "Strong");
        }
        cloud.pushState(id);
        phone.settle(500);
        phone.type("hourPicker", "6");
        phone.type("minutePicker", "30");
        phone.tap("Set timer");
        // 6 hours and 30 minutes is sent as timer 390 (6 × 60 + 30) with timerEnabled true, while
        // coffeeStrength keeps the Strong set on the server.
        assertEquals("390 true Strong", state("timer") + " " + state("timerEnabled") + " " + state("coffeeStrength"));
        assertTrue(phone.shown("timerText").contains("06:30"));
        phone.tap("Stop timer");
        assertEquals("false", state("timerEnabled"));
    }

    @Test
    public void buttonsFollowTheStatus() {
        phone.openHome("a@b.nl", "secret123");
        String[][] expected = {
                {"On", "Off / Keep warm\"\n", "Regular / Strength\"\n", "Start / Brewing\"\n"},
                {"Brewing", "Off / Keep warm\"\n", "Regular / Strength\" (disabled)", "Stop / Brewing\"\n"},
                {"KeepingWarm", "Off / Keep warm\" (disabled)", "Regular / Strength\" (disabled)", "Stop / Brewing\"\n"},
        };
        // Each row sets the status, pushes it and settles, then checks the bar. Enabled buttons
        // end their quote with a newline and disabled ones with " (disabled)".
        for (String[] row : expected) {
            synchronized (cloud.lock()) {
                cloud.applianceState(id).put("status", row[0]);
            }
            cloud.pushState(id);
            phone.settle(500);
            String buttons = phone.shown("buttonBar");
            for (int i = 1; i < row.length; i++) {
                assertTrue(row[0] + ": " + buttons, buttons.contains(row[i]));
            }
        }
        cloud.setUnreachable(id, true);
        phone.settle(500);
        // Unreachable disables even Stop, which every listed status left enabled.
        assertTrue(phone.shown("buttonBar").contains("Stop / Brewing\" (disabled)"));
    }

    @Test
    public void thePageListensToTheLinkOnce() {
        phone.openHome("a@b.nl", "secret123");
        Object page = ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.homeViewPager);
        // mReceivers is LocalBroadcastManager's internal map from each receiver to its
        // registrations, so the size of the receiver's list is the number of times it was
        // registered.
        Map<?, List<?>> registered = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(phone.app), "mReceivers");
        // Registered twice, the page would handle each state and link message twice (the link's toasts shown twice).
        assertEquals(1, registered.get(ReflectionHelpers.getField(page, "homeFragmentBroadcastReceiver")).size());
    }

    @Test
    public void withoutADownloadedPageTheBundledOneIsShownWithTheState() throws IOException {
        // The animation bundle can't be fetched.
        System.setProperty("kitchen.animation.url", "http://127.0.0.1:1");
        phone.openHome("a@b.nl", "secret123");
        assertTrue(phone.shown("webView").contains("page file:android_asset/www/index.html#/coffeemaker showing On"));
        // Opening the asset shows that www/index.html is bundled with the app, so the page shown
        // is a real file.
        phone.app.getAssets().open("www/index.html").close();
        WebView page = phone.top().findViewById(R.id.webView);
        // With the bundled page, the state goes to window.setDeviceState as a double-quoted string
        // with its inner quotes escaped, starting with the appliance identifier.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith(
                "javascript: window.setDeviceState(\"{\\\"identifier\\\":\\\"" + id + "\\\""));
    }
}
