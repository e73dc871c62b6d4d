/*
 * Robolectric tests of device setup, both on first boot and from Home's device picker, with a
 * fresh cloud per test holding the account Anna with no appliances and a stored login. The helpers
 * walk the setup pages in a fixed order. toPairing picks a type, passes two pages and grants the
 * location permission. toNamePage continues by joining the appliance's own Wi-Fi network by hand,
 * picking HomeNetwork and sending its password, which leads to the name page. The tests check the
 * cloud's appliance list and the app's device list, the dialogs on each failure path, and how
 * linking behaves when the appliance never comes online.
 */
package nl.daldevio.android.kitchen.setup.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import nl.daldevio.android.kitchen.Cloud;
import nl.daldevio.android.kitchen.PhoneDriver;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.home.HomeActivity;
import nl.daldevio.android.kitchen.setup.device.activity.DeviceSetupFlowActivity;
import nl.daldevio.android.kitchen.setup.user.activity.UserSetupFlowActivity;
import standin.StandInCloud;

/** Device setup from the boot (first appliance) and from the device picker, against the stand-in cloud and appliance. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

    private StandInCloud cloud;
    private PhoneDriver phone;

    @Before
    public void setUp() {
        cloud = Cloud.start();
        cloud.addAccount("a@b.nl", Cloud.hash("secret123"), "Anna");
        Cloud.storeLogin("a@b.nl", "secret123", "Anna");
        phone = new PhoneDriver(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws IOException {
        cloud.shutdown();
    }

    private String text(int id, Object... args) {
        // Resolves a string resource and fills its placeholders with args, for example the manual
        // Wi-Fi title with "KettleSetup".
        return phone.app.getString(id, args);
    }

    /** Type page to the pairing page, location on and the permission granted. */
    private void toPairing(String type) {
        phone.tap(type);
        phone.tap("buttonSetup");
        // Each tap on buttonSetup moves one page forward, so the second tap reaches the location
        // check and permission request.
        phone.tap("buttonSetup");
        phone.permission(true);
    }

    /** From the type page through joining the appliance's Wi-Fi by hand to the home network sent to it. */
    private void toNamePage(String type) {
        toPairing(type);
        phone.tap("buttonSetup");
        // The manual Wi-Fi page names the network to join, made from the type plus "Setup".
        assertNotNull(phone.find(text(R.string.setup_device_wifi_manually_title, type + "Setup"), false));
        phone.wifi(type + "Setup");
        // The phone joins that network, and one second of settling lets the app notice the change.
        phone.settle(1000);
        phone.tap("HomeNetwork");
        // This password differs from the one the linking tests set on HomeNetwork, so those tests
        // never get past linking.
        phone.type("passwordTextSetup", "homepass123");
        phone.tap("buttonSetup");
    }

    @Test
    public void firstApplianceIsLinkedNamedAndShownOnHome() {
        phone.launchApp();
        // With a stored login and no appliances, the boot goes straight to device setup.
        assertEquals(DeviceSetupFlowActivity.class, phone.top().getClass());
        toNamePage("Kettle");

        // An empty name is rejected on the same page.
        phone.type("emailTextSetup", "");
        phone.tap("buttonSetup");
        assertNotNull(phone.find(text(R.string.setup_device_add_name_empty_error), false));
        phone.type("emailTextSetup", "My kettle");
        phone.tap("buttonSetup");
        phone.tap("buttonSetup");
        // After the name, two taps and "Go to app" lead to Home.
        phone.tap(text(R.string.walkthrough_go_to_app));

        assertEquals(HomeActivity.class, phone.top().getClass());
        List<String> ids = cloud.applianceIds("a@b.nl");
        assertEquals(1, ids.size());
        // The cloud holds exactly one appliance, with the chosen type and the name typed on the
        // name page.
        assertEquals("Kettle", cloud.applianceJson(ids.get(0)).get("type").asText());
        assertEquals("My kettle", cloud.applianceJson(ids.get(0)).get("name").asText());
        assertNotNull(phone.find("My kettle", false));
    }

    @Test
    public void locationOffAndPermissionRefusedShowTheirDialogs() {
        phone.launchApp();
        phone.tap("Aerofryer");
        phone.tap("buttonSetup");
        // Location is turned off before the location check runs.
        phone.setLocation(false);
        phone.tap("buttonSetup");
        assertNotNull(phone.find(text(R.string.dialog_title_enabled_location), false));
        phone.tap(text(R.string.dialog_close));

        phone.setLocation(true);
        phone.tap("buttonSetup");
        phone.permission(false);
        assertNotNull(phone.find(text(R.string.location_permission), false));
        // With the permission refused, its dialog shows and the pairing-mode page never opens.
        assertNull(phone.find(text(R.string.setup_device_pairing_mode_title), false));
    }

    @Test
    public void applianceAddedFromThePickerJoinsTheDeviceList() {
        // An existing appliance makes the boot skip device setup and reach the walkthrough, so
        // setup here starts from the device picker.
        String kettle = cloud.addAppliance("a@b.nl", "Kettle", "Old kettle");
        phone.launchApp();
        phone.tap(text(R.string.walkthrough_go_to_app));
        phone.tap("Old kettle");
        phone.tap("Add device");
        assertEquals(DeviceSetupFlowActivity.class, phone.top().getClass());
        toNamePage("Coffeemaker");
        phone.type("emailTextSetup", "Brewer");
        phone.tap("buttonSetup");
        phone.tap("buttonSetup");

        assertEquals(HomeActivity.class, phone.top().getClass());
        assertEquals(2, App.getInstance().getDeviceDataSource().getDevices().size());
        assertEquals(2, cloud.applianceIds("a@b.nl").size());
        assertNotNull(phone.find("Brewer", false));

        // Joining the appliance's Wi-Fi and back left the live link up: both appliances are controlled through it.
        String brewer = cloud.applianceIds("a@b.nl").stream().filter(id -> !id.equals(kettle)).findFirst().get();
        phone.tap("Regular / Strength");
        phone.swipe(true);
        phone.tap("Off / Boil first");
        // The cloud's state is read under its lock, so the two checks see one consistent state.
        synchronized (cloud.lock()) {
            assertEquals("Strong", cloud.applianceState(brewer).path("coffeeStrength").asText());
            assertEquals("true", cloud.applianceState(kettle).path("boilBeforeTarget").asText());
        }
    }

    @Test
    public void backAsksToCancelAndCancellingTheFirstSetupLogsOut() {
        phone.launchApp();
        // Back on the first setup page asks for confirmation before cancelling.
        phone.back();
        assertNotNull(phone.find(text(R.string.setup_device_cancel_setup_title), false));
        phone.tap(text(R.string.dialog_yes));

        assertEquals(UserSetupFlowActivity.class, phone.top().getClass());
        // Cancelling the first setup clears the stored user name.
        assertNull(App.getInstance().getSettings().getUsername());
    }

    @Test
    public void onlyTheTypesOwnSetupNetworkLeadsOn() {
        phone.launchApp();
        toPairing("Kettle");
        // A setup network for another appliance type must not move the kettle setup on.
        phone.wifi("CoffeemakerSetup");
        phone.settle(1000);
        assertNull(phone.find(text(R.string.page_setup_device_select_network_title), false));
        phone.wifi("KettleSetup");
        phone.settle(1000);
        assertNotNull(phone.find(text(R.string.page_setup_device_select_network_title), false));
    }

    @Test
    public void linkingRetriesUntilTheWindowEndsThenOffersRetryOrBack() {
        // With a wrong home password the appliance never comes online: linking answers 404.
        cloud.setWifiPassword("HomeNetwork", "rightpass1");
        phone.launchApp();
        toNamePage("Kettle");
        assertNotNull(phone.find(text(R.string.setup_device_connect_wifi_title), false));

        String timedOut = text(R.string.dialog_request_error_device_unreachable_message, "404");
        // Linking is kept running for 100 seconds of uptime, in steps of 50 ms of settling plus 2
        // seconds of idle main looper. For the first 85 seconds the 404 dialog must not appear, so
        // linking keeps retrying. After the full window it must be on screen, so retrying ends
        // somewhere between 85 and 100 seconds.
        long start = SystemClock.uptimeMillis();
        while (SystemClock.uptimeMillis() - start < 100_000) {
            if (SystemClock.uptimeMillis() - start < 85_000) {
                assertNull(phone.find(timedOut, false));
            }
            phone.settle(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        phone.settle(200);
        assertNotNull(phone.find(timedOut, false));

        // Closing the dialog with back returns to the type page, and the cloud still has no
        // appliance.
        phone.tap(text(R.string.dialog_back));
        assertEquals(DeviceSetupFlowActivity.class, phone.top().getClass());
        assertNotNull(phone.find("Kettle", false));
        assertTrue(cloud.applianceIds("a@b.nl").isEmpty());
    }

    @Test
    public void leavingWhileLinkingStartsOverAtOneTypePage() {
        cloud.setWifiPassword("HomeNetwork", "rightpass1");
        phone.launchApp();
        toNamePage("Kettle");
        assertNotNull(phone.find(text(R.string.setup_device_connect_wifi_title), false));

        // The app is left and reopened while linking is still under way.
        phone.leaveAndReturn();
        String screen = phone.screen();
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of matches: exactly one Kettle type entry, with no duplicate page. The screen
        // text is passed as the failure message.
        assertEquals(screen, 1, screen.split("deviceName: \"Kettle\"", -1).length - 1);
        assertNull(phone.find(text(R.string.setup_device_connect_wifi_title), false));
    }
}
