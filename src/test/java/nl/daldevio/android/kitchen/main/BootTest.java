/*
 * Launches the app through MainActivity's boot against a cloud started fresh for each test, and
 * checks which screen ends on top for each stored state: no account, an account without
 * appliances, appliances, the server down and the network off. storedAccount writes the login
 * settings and reruns App.onCreate so the app loads them as on a real restart, so it must run
 * before launchApp. Further tests cover the walkthrough shown once, log-out clearing the stored
 * account, the persisted push-token flag and the animation bundle.
 */
package nl.daldevio.android.kitchen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import nl.daldevio.android.hw.ui.walkthrough.WalkthroughActivity;
import nl.daldevio.android.kitchen.Cloud;
import nl.daldevio.android.kitchen.PhoneDriver;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.application.ApplicationSettings;
import nl.daldevio.android.kitchen.home.HomeActivity;
import nl.daldevio.android.kitchen.setup.device.activity.DeviceSetupFlowActivity;
import nl.daldevio.android.kitchen.setup.user.activity.UserSetupFlowActivity;
import standin.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private StandInCloud cloud;
    private PhoneDriver phone;

    @Before
    public void setUp() {
        // Each test gets its own cloud, and tearDown shuts it down, so accounts and appliances
        // never carry over to the next test.
        cloud = Cloud.start();
        phone = new PhoneDriver(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws IOException {
        cloud.shutdown();
    }

    /** An account stored as user setup leaves it, then a restart of the app (App reads the settings). */
    private void storedAccount() {
        // The cloud side of the account must match the hash written to the settings below, or the
        // boot's login would fail.
        cloud.addAccount("a@b.nl", Cloud.hash("secret123"), "Anna");
        ApplicationSettings settings = App.getInstance().getSettings();
        settings.setUsername("a@b.nl");
        settings.setHashedPassword(Cloud.hash("secret123"));
        settings.storeSettings();
        // Rerunning onCreate makes the app read the settings just stored, as a real restart would.
        App.getInstance().onCreate();
    }

    private Class<?> top() {
        return phone.top().getClass();
    }

    @Test
    public void withoutAccountTheBootOpensUserSetup() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        phone.launchApp();
        // MainActivity stays at the bottom of the stack, and the setup flow opens above it.
        assertEquals(MainActivity.class, phone.stack.get(0).activity().getClass());
        assertEquals(UserSetupFlowActivity.class, top());
    }

    @Test
    public void withAccountAndNoApplianceTheBootOpensDeviceSetup() {
        storedAccount();
        phone.launchApp();
        assertEquals(DeviceSetupFlowActivity.class, top());
    }

    @Test
    public void withAppliancesTheWalkthroughShowsOnceThenHome() {
        storedAccount();
        String id = cloud.addAppliance("a@b.nl", "Kettle", "Kettle1");
        phone.launchApp();
        assertEquals(WalkthroughActivity.class, top());
        phone.tap("Go to app");
        assertEquals(HomeActivity.class, top());
        // Passing the walkthrough stores the cloud's appliance id and the account's name in the
        // settings.
        assertEquals(id, App.getInstance().getSettings().getGatewayIdentifier());
        assertEquals("Anna", App.getInstance().getSettings().getName());

        // The next boot goes straight to Home.
        MainActivity.restartToMainActivity(phone.top());
        // Advances the phone 1500 ms so the restarted boot can reach its target screen before it
        // is checked.
        phone.settle(1500);
        assertEquals(HomeActivity.class, top());
    }

    @Test
    public void serverErrorDialogRetriesOnceTheCloudIsBack() throws IOException {
        storedAccount();
        // With the cloud down before launch, the login request fails and the boot shows the
        // server-error dialog, not the no-network one.
        cloud.shutdown();
        phone.launchApp();
        assertNotNull(phone.find("Server error", false));
        // The same cloud object starts again with the account still in it, so Retry reaches device
        // setup.
        cloud.start();
        phone.tap("Retry");
        assertEquals(DeviceSetupFlowActivity.class, top());
    }

    @Test
    public void withoutNetworkTheConnectionDialogShows() {
        storedAccount();
        phone.setNetwork(false);
        phone.launchApp();
        // Offline, the boot stays on MainActivity behind a dialog instead of opening a flow.
        assertEquals(MainActivity.class, top());
        assertNotNull(phone.find("No internet connection", false));
        phone.setNetwork(true);
        phone.tap("Retry");
        assertEquals(DeviceSetupFlowActivity.class, top());
    }

    @Test
    public void logOutInTheSettingsReturnsToUserSetup() {
        storedAccount();
        cloud.addAppliance("a@b.nl", "Kettle", "Kettle1");
        phone.launchApp();
        phone.tap("Go to app");
        phone.tap("homeSettingsButton");
        phone.tap("settingsUsername");
        phone.tap("settingsLogOutButton");
        phone.tap("Yes");
        assertEquals(UserSetupFlowActivity.class, top());
        // The connection is cleared in memory, and it is still empty after onCreate rereads the
        // settings, so the log-out was also stored.
        assertFalse(App.getInstance().getGatewayConnection().haveAccount());
        App.getInstance().onCreate();
        assertFalse(App.getInstance().getGatewayConnection().haveAccount());
    }

    @Test
    public void theSentPushTokenIsRememberedAcrossARestart() {
        ApplicationSettings settings = App.getInstance().getSettings();
        settings.setGcmSentTokenToServer(true);
        settings.storeSettings();
        App.getInstance().onCreate();
        // The flag survives the reload, so storeSettings persists it and does not only set it in
        // memory.
        assertTrue(App.getInstance().getSettings().isGcmSentTokenToServer());
    }

    @Test
    public void aStartUnpacksTheNewerAnimationBundle() {
        phone.launchApp();
        // Unpacking finishes after launch, so this polls up to 50 times at 200 ms, ten seconds of
        // phone time, before the assertion.
        for (int i = 0; i < 50 && !App.hasAnimationFile(); i++) {
            phone.settle(200);
        }
        assertTrue(App.hasAnimationFile());
    }
}
