/*
 * Covers the kettle page of Home: the temperature wheel in Celsius and Fahrenheit, boil first, the
 * keep-warm dialog, start and stop, and the status text. It also covers a kettle that reports no
 * state, the broadcast receiver registration, and the downloaded animation page. Every test starts
 * a fresh server with one account and a Kettle, and later reads what the app sent from the
 * appliance state under cloud.lock(). Server changes reach the phone through pushState and a
 * settle. Values seeded with set before openHome form the state the page first shows.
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

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import nl.daldevio.android.kitchen.Cloud;
import nl.daldevio.android.kitchen.PhoneDriver;
import nl.daldevio.android.kitchen.R;
import standin.StandInCloud;

/** The kettle screen (web animation) on Home, against the stand-in cloud and appliance. */
@RunWith(RobolectricTestRunner.class)
public class KettleControlTest {

    private StandInCloud cloud;
    private String id;
    private PhoneDriver phone;

    @Before
    public void setUp() {
        cloud = Cloud.start();
        cloud.addAccount("a@b.nl", Cloud.hash("secret123"), "Anna");
        id = cloud.addAppliance("a@b.nl", "Kettle", "Kettle");
        phone = new PhoneDriver(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws IOException {
        cloud.shutdown();
    }

    private void set(String field, String value) {
        synchronized (cloud.lock()) {
            cloud.applianceState(id).put(field, value);
        }
    }

    /**
     * asText gives scalar values without JSON quotes, so booleans compare as "true" or "false".
     */
    private String state(String field) {
        synchronized (cloud.lock()) {
            return cloud.applianceState(id).path(field).asText();
        }
    }

    @Test
    public void wheelPicksTheTargetInCelsius() {
        phone.openHome("a@b.nl", "secret123");
        // The wheel opens on the kettle's default target, 100°C.
        assertTrue(phone.shown("temperaturePicker").contains("\"100°C\" (selected)"));
        phone.tap("80°C");
        assertEquals("80", state("targetTemperature"));
        assertTrue(phone.shown("temperaturePicker").contains("\"80°C\" (selected)"));
    }

    @Test
    public void wheelShowsFahrenheitAndSendsCelsius() {
        set("temperatureUnit", "Fahrenheit");
        phone.openHome("a@b.nl", "secret123");
        // With temperatureUnit set to Fahrenheit before opening, 100°C is shown as 212°F (100 ×
        // 9/5 + 32).
        assertTrue(phone.shown("temperaturePicker").contains("\"212°F\" (selected)"));
        phone.tap("176°F");
        // The wheel shows Fahrenheit but sends Celsius: 176°F becomes (176 − 32) × 5/9 = 80.
        assertEquals("80", state("targetTemperature"));
    }

    @Test
    public void boilFirstFlips() {
        phone.openHome("a@b.nl", "secret123");
        phone.tap("Off / Boil first");
        assertEquals("true", state("boilBeforeTarget"));
        phone.tap("On / Boil first");
        assertEquals("false", state("boilBeforeTarget"));
    }

    @Test
    public void keepWarmDialogSetsItAndItsTime() {
        phone.openHome("a@b.nl", "secret123");
        phone.tap("Off / Keep warm");
        // Meanwhile boil first is switched on at the kettle: the dialog sends only its own change.
        synchronized (cloud.lock()) {
            cloud.applianceState(id).put("boilBeforeTarget", true);
        }
        cloud.pushState(id);
        phone.settle(500);
        // In the dialog, the toggle switches keep warm on and one plus tap raises its time, which
        // comes out as 35 after saving.
        phone.tap("keepWarmToggle");
        phone.tap("plusButton");
        phone.tap("saveButton");
        // boilBeforeTarget stays true, so saving the dialog sends only keep warm and its time, not
        // the state the dialog opened with.
        assertEquals("true 35 true", state("keepWarmEnabled") + " " + state("keepWarmSetTime") + " " + state("boilBeforeTarget"));
        assertTrue(phone.shown("buttonBar").contains("35 min / Keep warm"));
    }

    @Test
    public void startAsksFirstAndStopEnds() {
        set("targetTemperature", "80");
        phone.openHome("a@b.nl", "secret123");
        phone.tap("Start / Boiling");
        phone.tap("No");
        assertEquals("Standby", state("status"));
        phone.tap("Start / Boiling");
        phone.tap("Yes");
        assertEquals("HeatingToTarget", state("status"));
        assertTrue(phone.shown("statusContent").contains("Heating to 80°C"));
        phone.tap("Stop / Boiling");
        assertEquals("Standby", state("status"));
    }

    @Test
    public void buttonsAndStatusTextFollowTheStatus() {
        phone.openHome("a@b.nl", "secret123");
        String[][] expected = {
                {"Standby", "Off / Keep warm\"\n", "Off / Boil first\"\n", "Start / Boiling\"\n"},
                {"Heating", "Off / Keep warm\"\n", "Off / Boil first\" (disabled)", "Stop / Boiling\"\n", "Boiling first, then to 100°C"},
                {"CoolingToTarget", "Off / Keep warm\"\n", "Off / Boil first\" (disabled)", "Stop / Boiling\"\n", "Cooling to 100°C"},
                {"KeepingWarm", "Off / Keep warm\" (disabled)", "Off / Boil first\" (disabled)", "Stop / Boiling\"\n", "Keeping warm at 100°C"},
        };
        // Each row sets a status, pushes it and settles, then searches the button bar and
        // statusContent together. The fifth entry is the status text for the default target of
        // 100.
        for (String[] row : expected) {
            set("status", row[0]);
            cloud.pushState(id);
            phone.settle(500);
            String shown = phone.shown("buttonBar") + phone.shown("statusContent");
            for (int i = 1; i < row.length; i++) {
                assertTrue(row[0] + ": " + shown, shown.contains(row[i]));
            }
        }
        cloud.setUnreachable(id, true);
        phone.settle(500);
        // Offline replaces the status text, and even Stop is disabled.
        assertTrue(phone.shown("statusContent").contains("The kettle is offline"));
        assertTrue(phone.shown("buttonBar").contains("Stop / Boiling\" (disabled)"));
    }

    @Test
    public void aKettleThatReportsNoStateIsShownOfflineWhenItsPageIsSelected() {
        // A second appliance gives the pager two pages, so the kettle's page is selected by
        // swiping.
        cloud.addAppliance("a@b.nl", "Coffeemaker", "Coffee");
        phone.openHome("a@b.nl", "secret123");
        synchronized (cloud.lock()) {
            // This nulls the appliance's whole state field, not a value inside it, so the kettle
            // reports no state at all.
            cloud.applianceJson(id).putNull("state");
        }
        cloud.pushState(id);
        // The pages go by identifier: the coffeemaker's, then the kettle's.
        phone.swipe(true);
        assertTrue(phone.shown("statusContent").contains("The kettle is offline"));
    }

    @Test
    public void thePageListensToTheLinkOnce() {
        phone.openHome("a@b.nl", "secret123");
        Object page = ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.homeViewPager);
        Map<?, List<?>> registered = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(phone.app), "mReceivers");
        // Registered twice, the page would handle each state and link message twice (the link's toasts shown twice).
        assertEquals(1, registered.get(ReflectionHelpers.getField(page, "homeFragmentBroadcastReceiver")).size());
    }

    @Test
    public void theDownloadedPageIsShownWithTheState() {
        phone.openHome("a@b.nl", "secret123");
        // getFileStreamPath("animation") is the directory in the app's files area where the
        // downloaded animation is expected, with index.html inside it.
        File index = new File(phone.app.getFileStreamPath("animation"), "index.html");
        assertTrue(index.exists());
        assertTrue(phone.shown("webView").contains("page file:///" + index.getPath() + "#/kettle showing Standby"));
        WebView page = phone.top().findViewById(R.id.webView);
        // With the downloaded page, the state goes to window.setDeviceState as single-quoted JSON,
        // unlike the escaped double-quoted string used with the bundled page.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith(
                "javascript: window.setDeviceState('{\"identifier\":\"" + id + "\""));
    }
}
