/*
 * Robolectric tests that drive the settings screens through a PhoneDriver and check both what the
 * screens show and what the cloud holds afterwards. Each test gets a freshly started cloud with
 * one account, Anna, and three appliances: a coffeemaker, a kettle and a fryer. setUp stores the
 * login before the PhoneDriver is built, and tearDown restores the phone's time zone and shuts the
 * cloud down. The static helpers openSettings, walkthroughToSettings, waitFor and shows take a
 * PhoneDriver argument so they can be called with any driver. The instance helpers read views by
 * id, copy appliance state under the cloud's lock, or wait for a changed option to come back into
 * the app's device data source.
 */
package nl.daldevio.android.kitchen.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import nl.daldevio.android.kitchen.Cloud;
import nl.daldevio.android.kitchen.PhoneDriver;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.application.ApplicationSettings;
import nl.daldevio.android.kitchen.home.HomeActivity;
import nl.daldevio.android.kitchen.settings.devices.base.MyDevicesActivity;
import nl.daldevio.android.kitchen.settings.devices.timezone.MyDevicesTimezoneFragment;
import nl.daldevio.android.kitchen.settings.google.GoogleAssistantConnectActivity;
import nl.daldevio.android.kitchen.settings.user.SettingsUserNameEditActivity;
import nl.daldevio.android.kitchen.settings.user.UserSettingsActivity;
import nl.daldevio.android.kitchen.setup.device.activity.DeviceSetupFlowActivity;
import nl.daldevio.android.kitchen.setup.user.activity.UserSetupFlowActivity;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.kitchen.base.KitchenRequestHandler;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskModel;
import standin.StandInCloud;

/** Settings: main page, account, my devices and their details, Google Assistant and support. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Started anew in every setUp and shut down in tearDown; tests read accounts, appliance JSON
     * and state, schedule tasks and the base URL for opened pages through it.
     */
    private StandInCloud cloud;
    private PhoneDriver phone;
    /**
     * The ids that addAppliance returns, used to look up each appliance in the cloud and in the
     * app's device data source.
     */
    private String coffee;
    private String kettle;
    private String fryer;
    /**
     * Captured when the test instance is created, before any test changes the default zone;
     * tearDown sets it back so a zone one test sets (Asia/Tokyo, PST) does not carry into the next
     * test.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        cloud = Cloud.start();
        cloud.addAccount("a@b.nl", Cloud.hash("secret123"), "Anna");
        coffee = cloud.addAppliance("a@b.nl", "Coffeemaker", "Coffee");
        kettle = cloud.addAppliance("a@b.nl", "Kettle", "Kettle");
        fryer = cloud.addAppliance("a@b.nl", "Aerofryer", "Fryer");
        // The login is stored before the PhoneDriver exists and before any launch, so the app
        // boots with this account already signed in.
        Cloud.storeLogin("a@b.nl", "secret123", "Anna");
        phone = new PhoneDriver(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(phoneZone);
        cloud.shutdown();
    }

    /** Launches the app, passes the walkthrough and opens settings from Home. */
    static void openSettings(PhoneDriver phone) {
        phone.launchApp();
        walkthroughToSettings(phone);
    }

    /** Taps "Go to app" once the boot has reached the walkthrough, then Home's settings button. */
    static void walkthroughToSettings(PhoneDriver phone) {
        // In this document the second argument of find is true when a view id is given and false
        // when visible text is given. The boolean that settleUntil returns is not asserted here,
        // unlike in waitFor.
        phone.settleUntil(() -> phone.find("Go to app", false) != null, 10000);
        phone.tap("Go to app");
        waitFor(phone, () -> phone.find("homeSettingsButton", true) != null);
        phone.tap("homeSettingsButton");
    }

    /** Lets time pass until the condition holds (network answers and pushes take their time). */
    static void waitFor(PhoneDriver phone, BooleanSupplier condition) {
        // The ten-second limit passed to settleUntil; if the condition never holds, the assertion
        // fails the test at this point instead of at a later lookup.
        assertTrue(phone.settleUntil(condition, 10000));
    }

    /** Opens an appliance's details from My appliances (after the WebSocket bind, as a user would). */
    private void openDetails(String name) {
        phone.tap("myDevicesRow");
        phone.tap(name);
        // The details page counts as loaded only once the software field has non-empty text.
        // Checking find first keeps text() from running on a view that does not exist yet.
        waitFor(phone, () -> phone.find("software", true) != null && !text("software").isEmpty());
    }

    private String text(String id) {
        // Expects the view to exist and to be a TextView; unlike shows, it does not check for
        // null.
        return ((TextView) phone.find(id, true)).getText().toString();
    }

    private boolean shows(String id, String value) {
        return shows(phone, id, value);
    }

    static boolean shows(PhoneDriver phone, String id, String value) {
        View view = phone.find(id, true);
        // Gives false while the view is missing, so it can be polled inside waitFor before the
        // screen has been built.
        return view != null && ((TextView) view).getText().toString().equals(value);
    }

    private boolean opened(String path) {
        // A prefix match on the events PhoneDriver records, so any query string after the path
        // still matches. For example, "/web/" matches every page opened under the cloud's web
        // path.
        return phone.events.stream().anyMatch(event -> event.startsWith("opened: " + cloud.url() + path));
    }

    private boolean checked(String id) {
        return ((CompoundButton) phone.find(id, true)).isChecked();
    }

    private ObjectNode state(String id) {
        // The copy is made while holding the cloud's lock. deepCopy lets tests change the
        // snapshot, as the clock-format test does, without touching the cloud's own state.
        synchronized (cloud.lock()) {
            return cloud.applianceState(id).deepCopy();
        }
    }

    /** Taps a device option and waits until the appliance's new state is back in the app. */
    private void setOption(String view, String id, String field, String value) {
        phone.tap(view);
        // The app's device state is turned into a JSON tree so any field can be read by name.
        // asText makes a boolean false into "false", which is why the expected values are passed
        // as strings.
        waitFor(phone, () -> value.equals(LibObjectMapper.getInstance()
                .valueToTree(App.getInstance().getDeviceDataSource().getDevice(id).getState()).path(field).asText()));
        // After the app has the new value, the cloud's copy must agree, so the tap really patched
        // the appliance and did not just change the screen.
        assertEquals(value, state(id).get(field).asText());
    }

    @Test
    public void mainSettingsShowsAccountApplianceVersionAndCountsTasksOfAllAppliances() {
        phone.launchApp();
        // The coffeemaker gets two tasks and the kettle one, so the expected count of 3 only holds
        // if tasks from all appliances are added together. The tasks are created through
        // KitchenRequestHandler with empty callbacks.
        for (String id : new String[]{coffee, coffee, kettle}) {
            ScheduleTaskModel task = new ScheduleTaskModel();
            task.setName("Task");
            KitchenRequestHandler.createScheduleTask(AuthGatewayTypeEnum.Unknown,
                    new GatewayConnection("a@b.nl", Cloud.hash("secret123"), id, null, null), task, r -> { }, e -> { });
        }
        // The test waits for the cloud to hold the tasks before settings opens, so the count is
        // read from a settled state.
        waitFor(phone, () -> cloud.scheduleTasks(coffee).size() == 2 && cloud.scheduleTasks(kettle).size() == 1);
        walkthroughToSettings(phone);
        assertEquals("Anna", text("settingsUsername"));
        assertEquals("a@b.nl", text("settingsEmailAddress"));
        assertEquals(App.getInstance().getLastSelectedDevice().getName(), text("deviceName"));
        // The task count is polled with waitFor, while the appliance count is read straight away
        // with text().
        waitFor(phone, () -> shows("numberOfTasks", "3 tasks"));
        assertEquals("3 appliances", text("numberOfDevices"));
        assertTrue(text("copyRightContent").endsWith("1.4.4"));
    }

    @Test
    public void accountNameEditNeedsThreeCharactersAndIsSavedInTheCloud() {
        openSettings(phone);
        phone.tap("settingsUserAccountRow");
        phone.tap("userName");
        phone.type("editText", "Al");
        phone.tap("nextButton");
        // "Al" has two characters, one fewer than the minimum.
        assertEquals("A name needs at least 3 characters.", text("errorText"));
        // A keyboard's send key is not one of the keys that submit.
        phone.type("editText", "Anneke");
        ((TextView) phone.find("editText", true)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        // After 300 ms of settling, the edit activity must still be on top, which shows the send
        // action did not submit the name.
        phone.settle(300);
        assertEquals(SettingsUserNameEditActivity.class, phone.top().getClass());
        phone.type("editText", "Annabel");
        phone.tap("nextButton");
        // The new name appears on the account page only after the cloud has saved it.
        waitFor(phone, () -> shows("userName", "Annabel"));
        // Main settings reloads the name from the cloud on return.
        App.getInstance().getSettings().setName(null);
        phone.back();
        // With the local name cleared, "Annabel" can only have come from the cloud.
        waitFor(phone, () -> shows("settingsUsername", "Annabel"));
    }

    @Test
    public void changePasswordAsksThenSendsTheRecoveryRequest() {
        openSettings(phone);
        phone.tap("settingsUserAccountRow");
        phone.tap("settingsChangePasswordButton");
        // The confirmation dialog must appear before anything is sent; the e-mail message appears
        // only after Yes.
        assertTrue(phone.screen().contains("Do you want to change your password?"));
        phone.tap("Yes");
        waitFor(phone, () -> phone.find("We sent you an e-mail with a link to set a new password.", false) != null);
    }

    @Test
    public void logOutReturnsToUserSetup() {
        openSettings(phone);
        phone.tap("settingsUserAccountRow");
        phone.tap("settingsLogOutButton");
        phone.tap("Yes");
        waitFor(phone, () -> phone.top() instanceof UserSetupFlowActivity);
        // Besides leaving for UserSetupFlowActivity, the stored settings must mark the user as
        // logged out.
        assertTrue(App.getInstance().getSettings().isUserLoggedOut());
    }

    @Test
    public void logOutAnsweredAfterThePhoneTurnedKeepsTheAccountPage() throws Exception {
        openSettings(phone);
        phone.tap("settingsUserAccountRow");
        phone.tap("settingsLogOutButton");
        // With the cloud down, the log-out request cannot succeed.
        cloud.shutdown();
        // The view is clicked directly and the phone is turned right after, with no settling in
        // between.
        phone.find("Yes", false).performClick();
        phone.rotate();
        assertEquals(UserSettingsActivity.class, phone.top().getClass());
        // Neither the failed answer nor the rotation may log the user out or leave the account
        // page.
        assertFalse(App.getInstance().getSettings().isUserLoggedOut());
        // A log-out that succeeds after the turn: the next tap on log out ends it.
        cloud.start();
        phone.tap("settingsLogOutButton");
        phone.find("Yes", false).performClick();
        phone.rotate();
        // Even after this attempt, the turned account page stays open, so the user can still log
        // out with the next tap.
        assertEquals(UserSettingsActivity.class, phone.top().getClass());
        phone.tap("settingsLogOutButton");
        phone.tap("Yes");
        waitFor(phone, () -> phone.top() instanceof UserSetupFlowActivity);
    }

    @Test
    public void myDevicesListsTheAppliancesAndAddStartsDeviceSetup() {
        openSettings(phone);
        phone.tap("myDevicesRow");
        String screen = phone.screen();
        // The screen text shows view values in quotes, so each appliance name is matched as a
        // whole value.
        assertTrue(screen.contains("\"Coffee\"") && screen.contains("\"Kettle\"") && screen.contains("\"Fryer\""));
        phone.tap("addMyDeviceText");
        assertEquals(DeviceSetupFlowActivity.class, phone.top().getClass());
        // The extra tells device setup that it was started from My appliances.
        assertTrue(phone.top().getIntent().getBooleanExtra(MyDevicesActivity.ADD_MY_DEVICE, false));
    }

    @Test
    public void renameAndNotificationTogglesAreSavedOnBackAndKeptAfterReopening() {
        openSettings(phone);
        openDetails("Coffee");
        assertEquals("1.0.0", text("software"));
        phone.type("name", "Coffee Corner");
        // The phone turns: the details page stays, with the new name.
        phone.rotate();
        phone.tap("keepWarmFinishedToggle");
        phone.back();
        // Nothing is saved until back is pressed; then the list shows the new name and the cloud
        // stores it.
        waitFor(phone, () -> phone.screen().contains("myDeviceName: \"Coffee Corner\""));
        assertEquals("Coffee Corner", cloud.applianceJson(coffee).get("name").asText());
        phone.tap("Coffee Corner");
        // The toggles are read only after the loading layout has gone, so they show the reloaded
        // values, not defaults.
        waitFor(phone, () -> phone.find("loadingLayout", true) == null);
        // The cooking-finished toggle was never touched and is still on; keep-warm keeps the off
        // value set before the rotation.
        assertTrue(checked("cookingFinishedToggle"));
        assertFalse(checked("keepWarmFinishedToggle"));
    }

    @Test
    public void safetyToggleOffIsStoredWhereTheControlScreensReadIt() {
        openSettings(phone);
        openDetails("Fryer");
        assertTrue(checked("warningToggle"));
        phone.tap("warningToggle");
        // A new ApplicationSettings over the default shared preferences reads what was persisted,
        // not the screen's own copy.
        ApplicationSettings stored = new ApplicationSettings(PreferenceManager.getDefaultSharedPreferences(App.getInstance()));
        // Comparing with Boolean.FALSE fails when the map has no entry for the fryer at all, not
        // only when the entry is true.
        assertEquals(Boolean.FALSE, stored.getSafetyToggleStorage().getSafetyToggleMap().get(fryer));
    }

    @Test
    public void coffeemakerClockFormatAndTimeSyncArePatchedOnTheAppliance() {
        openSettings(phone);
        openDetails("Coffee");
        // Snapshot taken before any change, for the comparison below.
        ObjectNode before = state(coffee);
        setOption("hourFormat12", coffee, "clockFormat", "hour12");
        setOption("syncTimeToggle", coffee, "timeSyncEnabled", "false");
        // Only those two fields changed.
        ObjectNode after = state(coffee);
        // Both changed fields are set back to their old values in the copy; if the objects are
        // then equal, no other field was touched.
        after.set("clockFormat", before.get("clockFormat"));
        after.set("timeSyncEnabled", before.get("timeSyncEnabled"));
        assertEquals(before, after);
        // The options are switched back, which also checks that patching works in the other
        // direction.
        setOption("hourFormat24", coffee, "clockFormat", "hour24");
        setOption("syncTimeToggle", coffee, "timeSyncEnabled", "true");
    }

    @Test
    public void kettleUnitIsPatchedAndTheTimeZonePageSyncsThePhonesZone() {
        // The phone's zone is set before launch so it differs from the appliance's
        // Europe/Amsterdam.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        openSettings(phone);
        openDetails("Kettle");
        setOption("fahrenheitUnit", kettle, "temperatureUnit", "Fahrenheit");
        waitFor(phone, () -> shows("timezone", "Europe/Amsterdam"));
        phone.tap("timezoneRow");
        // The time-zone page's header uses the appliance's name.
        assertEquals("Time zone of Kettle", text("timezoneHeader"));
        waitFor(phone, () -> shows("timezoneValue", "Europe/Amsterdam"));
        phone.tap("synchronizeRow");
        // Synchronize sends the phone's current default zone, here Asia/Tokyo.
        waitFor(phone, () -> shows("timezoneValue", "Asia/Tokyo"));
        // A zone ID that only Java knows goes as the zone it stands for.
        TimeZone.setDefault(TimeZone.getTimeZone("PST"));
        phone.tap("synchronizeRow");
        waitFor(phone, () -> shows("timezoneValue", "America/Los_Angeles"));
        // Switching back to Tokyo checks that each sync sends the zone current at that moment, and
        // it leaves a known value for the details page.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        phone.tap("synchronizeRow");
        waitFor(phone, () -> shows("timezoneValue", "Asia/Tokyo"));
        phone.back();
        // The details page reads the zone from the appliance again.
        waitFor(phone, () -> shows("timezone", "Asia/Tokyo"));
        // The Fahrenheit choice set at the start survives the trip to the time-zone page.
        assertTrue(checked("fahrenheitUnit"));
    }

    @Test
    public void deleteRemovesTheApplianceFromTheListTheCloudAndHome() {
        openSettings(phone);
        openDetails("Fryer");
        phone.tap("deleteDeviceButton");
        phone.tap("Yes");
        waitFor(phone, () -> !phone.screen().contains("\"Fryer\""));
        // The appliance is removed from the account on the cloud, not only from the list.
        assertFalse(cloud.applianceIds("a@b.nl").contains(fryer));
        phone.back();
        // Main settings counts 2 of the original 3 appliances on return.
        assertEquals("2 appliances", text("numberOfDevices"));
        phone.back();
        assertEquals(HomeActivity.class, phone.top().getClass());
        // Home's device data source has dropped the fryer too.
        assertEquals(2, App.getInstance().getDeviceDataSource().getDevices().size());
        assertFalse(phone.screen().contains("Fryer"));
    }

    @Test
    public void taskCountShowsNoneOnceTheLastApplianceIsRemoved() {
        // The other two appliances are removed from the cloud before launch, so deleting the
        // coffeemaker leaves the account with none.
        cloud.removeAppliance(kettle);
        cloud.removeAppliance(fryer);
        openSettings(phone);
        openDetails("Coffee");
        phone.tap("deleteDeviceButton");
        phone.tap("Yes");
        waitFor(phone, () -> !phone.screen().contains("\"Coffee\""));
        phone.back();
        // The count must still read "0 tasks" after the phone turns, with the task row still
        // present.
        phone.rotate();
        waitFor(phone, () -> phone.find("rightArrowTask", true) != null && shows("numberOfTasks", "0 tasks"));
    }

    @Test
    public void googleAssistantAndProductSupportOpenTheirUrls() {
        openSettings(phone);
        phone.tap("productSupportRow");
        // The "?" in the prefix requires a query string after the path.
        waitFor(phone, () -> opened("/web/support-kitchen-general?"));
        phone.tap("googleAssistantRow");
        phone.tap("googleAssistantDownloadButton");
        waitFor(phone, () -> opened("/web/assistant-action-kitchen?"));
    }

    @Test
    public void supportAndAssistantLinksAnsweredAfterLeavingOpenNothing() {
        openSettings(phone);
        // The click goes to the view directly and back follows at once, so the answer arrives
        // after settings has been left.
        phone.find("productSupportRow", true).performClick();
        phone.back();
        phone.settle(1000);
        // After a second of settling, Home is still on top: the late answer did not bring settings
        // back.
        assertEquals(HomeActivity.class, phone.top().getClass());
        phone.tap("homeSettingsButton");
        phone.tap("googleAssistantRow");
        phone.find("googleAssistantDownloadButton", true).performClick();
        phone.back();
        phone.settle(1000);
        // "/web/" matches both support and assistant pages, so neither late answer may open any
        // page.
        assertFalse(opened("/web/"));
    }

    @Test
    public void timeZonePageWithoutAConnectionShowsNoEndlessLoading() {
        // GoogleAssistantConnectActivity is used only as a host that has R.id.fragment_container;
        // the time-zone fragment is put in it directly, with no appliance chosen through the
        // details page.
        FragmentActivity activity = (FragmentActivity) phone.launch(new Intent(RuntimeEnvironment.getApplication(), GoogleAssistantConnectActivity.class));
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new MyDevicesTimezoneFragment()).commit();
        phone.settle(300);
        phone.tap("synchronizeRow");
        // Tapping synchronize without that setup must not leave a loading indicator on screen.
        assertFalse(phone.screen().contains("Loading"));
    }
}
