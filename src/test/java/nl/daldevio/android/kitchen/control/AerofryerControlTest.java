/*
 * Drives the aerofryer page of Home through PhoneDriver taps, drags and typed values, then reads
 * the appliance state back from the cloud server to check what the app sent. Each test starts a
 * fresh server in setUp with one account and one Aerofryer, and builds a phone on the Robolectric
 * application; tearDown shuts the server down. Every read or write of the appliance state is
 * wrapped in a synchronized block on cloud.lock(). A change made on the server side reaches the
 * app only after pushState and a settle of the phone. The status set before openHome decides which
 * buttons start enabled.
 */
package nl.daldevio.android.kitchen.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import nl.daldevio.android.kitchen.Cloud;
import nl.daldevio.android.kitchen.PhoneDriver;
import standin.StandInCloud;

/** The aerofryer screen on Home, against the stand-in cloud and appliance. */
@RunWith(RobolectricTestRunner.class)
public class AerofryerControlTest {

    private StandInCloud cloud;
    /**
     * Identifier returned by addAppliance; every state read, write, pushState and setUnreachable
     * in this class goes by it.
     */
    private String id;
    private PhoneDriver phone;

    @Before
    public void setUp() {
        // A new server for each test keeps accounts and appliances from carrying over between
        // tests.
        cloud = Cloud.start();
        // The account stores the hash of the password, while openHome logs in with the plain
        // "secret123"; the two must stay matched for login to succeed.
        cloud.addAccount("a@b.nl", Cloud.hash("secret123"), "Anna");
        id = cloud.addAppliance("a@b.nl", "Aerofryer", "Fryer");
        phone = new PhoneDriver(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws IOException {
        cloud.shutdown();
    }

    /** Home with the aerofryer reporting this status. */
    private void home(String status) {
        set("status", status);
        phone.openHome("a@b.nl", "secret123");
    }

    /**
     * Writes under the lock but pushes nothing, so the phone sees the value only when Home is
     * opened after the write, or after a pushState.
     */
    private void set(String field, String value) {
        synchronized (cloud.lock()) {
            cloud.applianceState(id).put(field, value);
        }
    }

    /**
     * toString gives the node's JSON text, and stripping quotes turns "Idle" into Idle. Numbers
     * and booleans come out as their text. An object such as presetConfig1 keeps its keys but
     * loses their quotes, which is why that test expects {targetTime:18,...}.
     */
    private String state(String field) {
        synchronized (cloud.lock()) {
            return cloud.applianceState(id).path(field).toString().replace("\"", "");
        }
    }

    @Test
    public void powerRingWakesAndSwitchesOff() {
        home("Standby");
        // From Standby, the ring's OFF label wakes the fryer to Idle, and the ring then offers ON;
        // tapping ON returns the fryer to Standby.
        phone.tap("OFF");
        assertEquals("Idle", state("status"));
        assertTrue(phone.shown("circularSeekBar").contains("[x] ON"));
        phone.tap("ON");
        assertEquals("Standby", state("status"));
    }

    @Test
    public void temperatureRingIsSentOnReleaseWithin80To200() {
        home("Idle");
        // The ring spans 80 to 200, so position 50 lands halfway: 80 + 120 / 2 = 140. Position 100
        // gives the top, 200, so the value stays within range and is sent when the drag is
        // released.
        phone.drag("circularSeekBar", 50);
        assertEquals("140", state("targetTemperature"));
        assertTrue(phone.shown("circularSeekBar").contains("\"140°C\""));
        phone.drag("circularSeekBar", 100);
        assertEquals("200", state("targetTemperature"));
    }

    @Test
    public void targetTimeByPlusMinusAndByItsDialog() {
        home("Idle");
        // targetTime starts at 10 here, and each + or - tap moves it by one minute.
        phone.tap("+");
        assertEquals("11", state("targetTime"));
        phone.tap("-");
        assertEquals("10", state("targetTime"));
        phone.tap("timerButtonLayout");
        // Meanwhile keep warm is switched on at the aerofryer: the dialog sends only its own change.
        synchronized (cloud.lock()) {
            cloud.applianceState(id).put("enableKeepWarm", true);
        }
        cloud.pushState(id);
        // The settle lets the pushed state reach the open dialog before the minutes are typed. The
        // assertion below then shows that the dialog's send left enableKeepWarm true instead of
        // writing back the value it held when it opened.
        phone.settle(500);
        phone.type("minutePicker", "25");
        phone.tap("timerButton");
        assertEquals("25 true", state("targetTime") + " " + state("enableKeepWarm"));
        assertTrue(phone.shown("timerText").contains("25 min"));
    }

    @Test
    public void presetIsPickedAndSavedToASlot() {
        home("Idle");
        phone.tap("None / Preset");
        // Picking Fries sets both the preset name and its cook time, 18.
        phone.tap("Fries");
        assertEquals("Fries", state("preset"));
        assertEquals("18", state("targetTime"));
        phone.tap("Save preset");
        // Saving into Preset 1 stores the five current cook and keep-warm settings as one object
        // under presetConfig1; afterwards the bar labels the preset button with the chosen name.
        phone.tap("Preset 1");
        assertEquals("{targetTime:18,targetTemperature:200,enableKeepWarm:0,keepWarmTime:10,keepWarmTemperature:80}",
                state("presetConfig1"));
        assertTrue(phone.shown("buttonBar").contains("Fries / Preset"));
    }

    @Test
    public void keepWarmFlips() {
        home("Idle");
        phone.tap("Off / Keep warm");
        assertEquals("true", state("enableKeepWarm"));
        phone.tap("On / Keep warm");
        assertEquals("false", state("enableKeepWarm"));
    }

    @Test
    public void startAsksFirstAndStopEnds() {
        home("Idle");
        phone.tap("Start / Cooking");
        phone.tap("No");
        assertEquals("Idle", state("status"));
        phone.tap("Start / Cooking");
        phone.tap("Yes");
        assertEquals("Cooking", state("status"));
        phone.tap("Stop / Cooking");
        assertEquals("Idle", state("status"));
    }

    @Test
    public void recipesOpensItsUrl() {
        home("Idle");
        phone.tap("Recipes");
        assertTrue(phone.screen().contains("-- opened: " + cloud.url() + "/web/cooking-kitchen?"));
    }

    @Test
    public void recipeLinkSetsItsValuesOnce() {
        home("Standby");
        phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kitchen://target_time=12&target_temperature=170"
                + "&enable_keep_warm=true&keep_warm_time=5&keep_warm_temperature=70")).setPackage(phone.app.getPackageName()));
        // The values go with the aerofryer's next state.
        phone.tap("OFF");
        assertEquals("Idle 12 170 true 5 70", state("status") + " " + state("targetTime") + " " + state("targetTemperature")
                + " " + state("enableKeepWarm") + " " + state("keepWarmTime") + " " + state("keepWarmTemperature"));
        // The link's values are applied once: the next + starts from 12 and sends 13, so later
        // states do not re-apply them.
        phone.tap("+");
        phone.settle(1000);
        assertEquals("13", state("targetTime"));
    }

    @Test
    public void recipeLinkSkipsThePartsItCannotRead() {
        home("Standby");
        // target_time=abc is not a number and keep_warm_time has no value, so both are skipped;
        // targetTime keeps its 10, while 170 is still applied.
        phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kitchen://target_time=abc&target_temperature=170&keep_warm_time"))
                .setPackage(phone.app.getPackageName()));
        phone.tap("OFF");
        assertEquals("Idle 10 170", state("status") + " " + state("targetTime") + " " + state("targetTemperature"));
    }

    @Test
    public void buttonsFollowTheStatus() {
        home("Standby");
        String[][] expected = {
                {"Standby", "None / Preset\" (disabled)", "Off / Keep warm\" (disabled)", "Start / Cooking\" (disabled)"},
                {"Idle", "None / Preset\"\n", "Off / Keep warm\"\n", "Start / Cooking\"\n"},
                {"Cooking", "None / Preset\" (disabled)", "Off / Keep warm\"\n", "Stop / Cooking\"\n"},
                {"CookingPaused", "None / Preset\" (disabled)", "Off / Keep warm\"\n", "Stop / Cooking\" (disabled)"},
                {"KeepingWarm", "None / Preset\" (disabled)", "Off / Keep warm\" (disabled)", "Stop / Cooking\"\n"},
                {"Cooling", "None / Preset\" (disabled)", "Off / Keep warm\" (disabled)", "Stop / Cooking\" (disabled)"},
        };
        // For each status, the row sets it, pushes it and settles. A disabled button's text ends
        // its quote with " (disabled)" and an enabled one with a newline, so each fragment checks
        // both the label and the enabled state.
        for (String[] row : expected) {
            set("status", row[0]);
            cloud.pushState(id);
            phone.settle(500);
            String buttons = phone.shown("buttonBar");
            for (int i = 1; i < row.length; i++) {
                assertTrue(row[0] + ": " + buttons, buttons.contains(row[i]));
            }
        }
        // Idle with the basket out: no start.
        set("status", "Idle");
        synchronized (cloud.lock()) {
            // With trayInserted false, Idle still disables Start, so the start button depends on
            // the tray as well as the status.
            cloud.applianceState(id).put("trayInserted", false);
        }
        cloud.pushState(id);
        phone.settle(500);
        assertTrue(phone.shown("buttonBar").contains("Start / Cooking\" (disabled)"));
        // No pushState follows; the settle alone is enough for the app to see the unreachable flag
        // and turn off Keep warm.
        cloud.setUnreachable(id, true);
        phone.settle(500);
        assertTrue(phone.shown("buttonBar").contains("Off / Keep warm\" (disabled)"));
    }
}
