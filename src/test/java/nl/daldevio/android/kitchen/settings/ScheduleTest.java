/*
 * Drives the schedule settings screens through PhoneDriver against a local cloud holding one
 * account with a coffeemaker and a kettle, and checks both the screens and the task JSON the cloud
 * stores. newTask walks from the settings to the schedule list and the device choice. pickTime
 * sets a time and leaves by back or by the set button. onlyTask waits until the cloud holds
 * exactly one task with the expected name. Steps that follow a cloud round trip wait through
 * SettingsTest.waitFor before reading. The last two tests load the time page and the time dialog
 * directly with a prepared ScheduleTaskEvent and read what their callbacks return.
 */
package nl.daldevio.android.kitchen.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.JsonNode;

import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import nl.daldevio.android.kitchen.Cloud;
import nl.daldevio.android.kitchen.PhoneDriver;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.settings.schedule.task.base.ScheduleSettingsActivity;
import nl.daldevio.android.kitchen.settings.schedule.time.TimeScheduleDialogFragment;
import nl.daldevio.android.kitchen.settings.schedule.time.TimeScheduleFragment;
import nl.daldevio.android.link.library.kitchen.schedule.model.EventEnum;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskEvent;
import standin.StandInCloud;

/** Schedules: new, listed, edited and deleted tasks of a coffeemaker and a kettle, their checks, and the time page. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private StandInCloud cloud;
    private PhoneDriver phone;
    /**
     * The cloud's ids for the two appliances, used to read their stored tasks.
     */
    private String coffee;
    private String kettle;

    @Before
    public void setUp() {
        cloud = Cloud.start();
        cloud.addAccount("a@b.nl", Cloud.hash("secret123"), "Anna");
        coffee = cloud.addAppliance("a@b.nl", "Coffeemaker", "Coffee");
        kettle = cloud.addAppliance("a@b.nl", "Kettle", "Kettle");
        // Stores the login on the app's side to match the account just added to the cloud.
        Cloud.storeLogin("a@b.nl", "secret123", "Anna");
        phone = new PhoneDriver(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        cloud.shutdown();
    }

    private void newTask(String device) {
        SettingsTest.openSettings(phone);
        // Rows appear only after the cloud answers, so each tap first waits for its target.
        waitFor(() -> phone.find("rightArrowTask", true) != null);
        phone.tap("scheduleRow");
        waitFor(() -> phone.find("New task", false) != null);
        phone.tap("New task");
        waitFor(() -> phone.find(device, false) != null);
        phone.tap(device);
    }

    private void waitFor(BooleanSupplier condition) {
        SettingsTest.waitFor(phone, condition);
    }

    /** Picks a time on the time page behind the given row and leaves it with the given way out. */
    private void pickTime(String row, String hour, String minute, boolean hardwareBack) {
        phone.tap(row);
        phone.type("hourPicker", hour);
        phone.type("timeMinutePicker", minute);
        // The header echoes the picked time before the page is left, for example 07 and 30 give
        // "At 07:30".
        assertEquals("At " + hour + ":" + minute, text("headerSubtitle"));
        // Both ways out must return the time; the coffeemaker test uses back for the on time and
        // the button for the off time.
        if (hardwareBack) {
            phone.back();
        } else {
            phone.tap("setTimeButton");
        }
    }

    private String text(String id) {
        return ((TextView) phone.find(id, true)).getText().toString();
    }

    /** The appliance's one task in the cloud, once it has the given name. */
    private JsonNode onlyTask(String id, String name) {
        // Waiting on both the count and the name means an edit counts only once the renamed task
        // has replaced the old one, not been added beside it.
        waitFor(() -> cloud.scheduleTasks(id).size() == 1 && cloud.scheduleTasks(id).get(0).get("name").asText().equals(name));
        return cloud.scheduleTasks(id).get(0);
    }

    @Test
    public void coffeemakerTaskIsSavedListedEditedAndDeleted() {
        newTask("Coffee");
        phone.type("taskName", "Morning coffee");
        pickTime("timeOnRow", "07", "30", true);
        pickTime("timeOffRow", "08", "15", false);
        assertEquals("At 07:30", text("timeOnValue"));
        assertEquals("At 08:15", text("timeOffValue"));
        // Days start all selected, so unticking 6 and 7 leaves Monday to Friday.
        phone.tap("dayCheckBox#6");
        phone.tap("dayCheckBox#7");
        phone.tap("strongStrength");
        // The switch starts on, so one tap stores keepWarmEnabled false.
        phone.tap("keepWarmCoffeemakerSwitch");
        phone.tap("menuSave");

        JsonNode task = onlyTask(coffee, "Morning coffee");
        // Times are stored as hh:mm:ss, with the picked minutes and zero seconds.
        assertEquals("07:30:00", task.at("/on/time").asText());
        assertEquals("08:15:00", task.at("/off/time").asText());
        assertEquals("[\"Monday\",\"Tuesday\",\"Wednesday\",\"Thursday\",\"Friday\"]", task.get("days").toString());
        assertEquals("Strong", task.at("/state/coffeeStrength").asText());
        assertFalse(task.at("/state/keepWarmEnabled").asBoolean());
        waitFor(() -> phone.find("Morning coffee", false) != null);

        // Edit: back saves the changes.
        phone.tap("Morning coffee");
        // The edit page shows the saved off time, so it loads the stored task.
        assertEquals("At 08:15", text("timeOffValue"));
        pickTime("timeOnRow", "06", "45", true);
        phone.type("taskName", "Early coffee");
        // Back on the edit page saves without the menu button, and the strength set earlier is
        // kept.
        phone.back();
        task = onlyTask(coffee, "Early coffee");
        assertEquals("06:45:00", task.at("/on/time").asText());
        assertEquals("Strong", task.at("/state/coffeeStrength").asText());
        waitFor(() -> phone.find("Early coffee", false) != null);

        phone.tap("Early coffee");
        phone.tap("deleteTaskButton");
        phone.tap("Yes");
        // Waits for both the deletion in the cloud and the empty-list text on screen.
        waitFor(() -> cloud.scheduleTasks(coffee).isEmpty() && phone.find("scheduleEmptyText", true) != null);
        phone.back();
        // Back on the settings page, the row's counter drops to "0 tasks".
        waitFor(() -> SettingsTest.shows(phone, "numberOfTasks", "0 tasks"));
    }

    @Test
    public void kettleTaskKeepsTemperatureBoilFirstKeepWarmTimeAndDaysInWeekOrder() {
        newTask("taskName#2");
        phone.type("taskName", "Tea");
        pickTime("timeOnRow", "16", "00", false);
        // Unticks all seven days, then ticks Wednesday before Monday; the cloud must still get
        // Monday first.
        for (int day = 1; day <= 7; day++) {
            phone.tap("dayCheckBox#" + day);
        }
        phone.tap("dayCheckBox#3");
        phone.tap("dayCheckBox#1");
        phone.tap("90°C");
        // Boil first starts on, so one tap stores boilBeforeTarget false.
        phone.tap("boilFirstSwitch");
        phone.tap("keepWarmTimeValue");
        phone.type("minutePicker", "30");
        phone.back();
        // The minutes typed into the picker and confirmed by back show as "30 min".
        assertEquals("30 min", text("keepWarmTimeValue"));
        phone.tap("menuSave");

        JsonNode task = onlyTask(kettle, "Tea");
        assertEquals("16:00:00", task.at("/on/time").asText());
        // A kettle task has no off time, so the field is absent or null.
        assertTrue(task.get("off") == null || task.get("off").isNull());
        assertEquals("[\"Monday\",\"Wednesday\"]", task.get("days").toString());
        assertEquals(90, task.at("/state/targetTemperature").asInt());
        assertFalse(task.at("/state/boilBeforeTarget").asBoolean());
        assertTrue(task.at("/state/keepWarmEnabled").asBoolean());
        assertEquals(30, task.at("/state/keepWarmSetTime").asInt());
        phone.back();
        waitFor(() -> SettingsTest.shows(phone, "numberOfTasks", "1 task"));
    }

    @Test
    public void aNewTaskKeepsItsPageAndValuesWhenThePhoneTurns() {
        newTask("Coffee");
        phone.type("taskName", "Morning coffee");
        // Rotating recreates the page, and the typed name must survive it.
        phone.rotate();
        assertEquals("Morning coffee", text("taskName"));
        pickTime("timeOnRow", "07", "30", false);
        phone.tap("menuSave");
        assertEquals("07:30:00", onlyTask(coffee, "Morning coffee").at("/on/time").asText());
    }

    @Test
    public void anEmptyNameAndNoSelectedDayAreNotSaved() {
        newTask("Coffee");
        pickTime("timeOnRow", "07", "00", false);
        phone.tap("menuSave");
        // Without a name, the save is refused with a message and the day check is not reached.
        assertTrue(phone.screen().contains("Enter a name for the task."));
        phone.tap("OK");
        phone.type("taskName", "Coffee");
        for (int day = 1; day <= 7; day++) {
            phone.tap("dayCheckBox#" + day);
        }
        phone.tap("menuSave");
        assertTrue(phone.screen().contains("Select at least one day."));
        // Neither refused save reached the cloud.
        assertTrue(cloud.scheduleTasks(coffee).isEmpty());
    }

    @Test
    public void timePageShowsAndReturnsSunriseOffsetsOnTheFiveMinuteGrid() {
        // The schedule activity serves only as the host for the time page.
        FragmentActivity activity = (FragmentActivity) phone.launch(new Intent(RuntimeEnvironment.getApplication(), ScheduleSettingsActivity.class));
        ScheduleTaskEvent sunrise = new ScheduleTaskEvent();
        sunrise.setEvent(EventEnum.sunrise);
        // -30 is the offset in minutes: 30 minutes before sunrise.
        sunrise.setOffset(-30);
        Bundle arguments = new Bundle();
        arguments.putSerializable("time_schedule_task", sunrise);
        arguments.putString("time_status_key", "On");
        TimeScheduleFragment page = new TimeScheduleFragment();
        page.setArguments(arguments);
        AtomicReference<ScheduleTaskEvent> result = new AtomicReference<>();
        page.setOnTimeScheduleChangedCallback(result::set);
        // The page is added to the back stack, so back pops it and it returns the event through
        // the callback.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, page).addToBackStack(null).commit();
        phone.settle(300);

        // The picker opens on the offset passed in the arguments.
        assertTrue(phone.screen().contains("offsetPicker: picker \"-30\""));
        assertEquals("30 min before sunrise", text("headerSubtitle"));
        phone.type("offsetPicker", "+15");
        assertEquals("15 min after sunrise", text("headerSubtitle"));
        phone.type("offsetPicker", "0");
        assertEquals("At sunrise", text("headerSubtitle"));
        // -120 lies on the five-minute grid, two hours before sunrise, and back returns it
        // unchanged.
        phone.type("offsetPicker", "-120");
        phone.back();
        assertEquals(-120, result.get().getOffset());
        assertEquals(EventEnum.sunrise, result.get().getEvent());
    }

    @Test
    public void timeDialogSwitchesATimeToSunriseWithAnOffset() {
        FragmentActivity activity = (FragmentActivity) phone.launch(new Intent(RuntimeEnvironment.getApplication(), ScheduleSettingsActivity.class));
        ScheduleTaskEvent event = new ScheduleTaskEvent();
        event.setEvent(EventEnum.time);
        event.setTime(new LocalTime(7, 30));
        AtomicReference<ScheduleTaskEvent> result = new AtomicReference<>();
        // The dialog uses the platform FragmentManager, unlike the support one that hosts the page
        // above.
        TimeScheduleDialogFragment.newInstance(event, result::set).show(activity.getFragmentManager(), null);
        phone.settle(300);

        // Switching the type from time to sunrise brings up the offset picker, whose value then
        // drives the header.
        phone.type("typePicker", "Sunrise");
        phone.type("offsetPicker", "-30");
        assertEquals("30 min before sunrise", text("headerSubtitle"));
        phone.tap("setTimeButton");
        // Set time returns the event switched to sunrise, with the offset picked.
        assertEquals(EventEnum.sunrise, result.get().getEvent());
        assertEquals(-30, result.get().getOffset());
    }
}
