/*
 * Robolectric tests of user setup against a freshly started cloud, with no stored login. setUp
 * launches the app and taps "Get started", so every test starts on the next page. New and known
 * e-mail addresses take different paths: a new one goes through account creation with name checks,
 * and a known one needs the right password. Both end with a welcome and device setup.
 * assertStoredAccount checks that the credentials are kept both in the live connection and across
 * a rebuilt boot.
 */
package nl.daldevio.android.kitchen.setup.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import nl.daldevio.android.kitchen.Cloud;
import nl.daldevio.android.kitchen.PhoneDriver;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.setup.device.activity.DeviceSetupFlowActivity;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import standin.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class UserSetupFlowTest {

    private StandInCloud cloud;
    private PhoneDriver phone;

    @Before
    public void setUp() {
        cloud = Cloud.start();
        phone = new PhoneDriver(RuntimeEnvironment.getApplication());
        phone.launchApp();
        phone.tap("Get started");
    }

    @After
    public void tearDown() throws IOException {
        cloud.shutdown();
    }

    /** The credentials reach the boot: in the app's connection now and, after a restart, from the settings. */
    private void assertStoredAccount(String email, String password) {
        // The first pass checks the connection built at login. onCreate then runs the app's boot
        // again, and the second pass checks the connection rebuilt from the stored settings.
        for (int restart = 0; restart < 2; restart++) {
            GatewayConnection connection = App.getInstance().getGatewayConnection();
            assertEquals(email, connection.getUsername());
            // Only the hashed password is kept, so the comparison uses Cloud.hash of the plain
            // text.
            assertEquals(Cloud.hash(password), connection.getHashedPassword());
            App.getInstance().onCreate();
        }
    }

    @Test
    public void aNewUserCreatesAnAccountAndGoesOnToDeviceSetup() {
        phone.tap("buttonSetupOption");
        // The privacy page opens with locale=en in its query.
        assertTrue(phone.events.contains("opened: " + cloud.url() + "/web/privacy?locale=en"));
        phone.tap("buttonSetup");
        phone.type("emailTextSetup", "not-an-address");
        phone.tap("buttonSetup");
        // "not-an-address" fails the e-mail format check, and the page stays open.
        assertNotNull(phone.find("Enter a valid e-mail address.", false));

        phone.type("emailTextSetup", "new@b.nl");
        phone.tap("buttonSetup");
        // An address the cloud does not know leads to account creation.
        assertNotNull(phone.find("Create an account for new@b.nl", false));
        phone.tap("buttonSetup");
        phone.type("nameTextSetup", "Al");
        phone.type("passwordTextSetup", "secret123");
        phone.tap("buttonSetup");
        // A two-character name is refused, even with a valid password.
        assertNotNull(phone.find("A name needs at least 3 characters.", false));

        phone.type("nameTextSetup", "Alice");
        phone.tap("buttonSetup");
        assertNotNull(phone.find("Welcome, Alice!", false));
        phone.tap("buttonSetup");
        assertEquals(DeviceSetupFlowActivity.class, phone.top().getClass());
        assertStoredAccount("new@b.nl", "secret123");
        // The account exists on the cloud: an appliance can be linked to it.
        assertNotNull(cloud.addAppliance("new@b.nl", "Kettle", "Kettle1"));
    }

    @Test
    public void aKnownEmailLogsInWithItsPassword() {
        cloud.addAccount("a@b.nl", Cloud.hash("secret123"), "Anna");
        phone.tap("buttonSetup");
        phone.type("emailTextSetup", "a@b.nl");
        phone.tap("buttonSetup");
        phone.type("passwordTextSetup", "wrongpass");
        phone.tap("buttonSetup");
        assertNotNull(phone.find("This password is not correct.", false));
        // A wrong password leaves no user name stored.
        assertNull(App.getInstance().getSettings().getUsername());

        phone.type("passwordTextSetup", "secret123");
        phone.tap("buttonSetup");
        assertNotNull(phone.find("Welcome, Anna!", false));
        assertStoredAccount("a@b.nl", "secret123");
    }

    @Test
    public void thePrivacyPageRetriesWhenTheCloudIsBack() throws IOException {
        cloud.shutdown();
        phone.tap("buttonSetupOption");
        // With the cloud shut down, the privacy page shows a server error instead of opening.
        assertNotNull(phone.find("Server error", false));
        cloud.start();
        phone.tap("Retry");
        // After the same cloud is started again, Retry opens the privacy page at the same URL.
        assertTrue(phone.events.contains("opened: " + cloud.url() + "/web/privacy?locale=en"));
    }
}
