/*
 * Checks the notification KitchenRemoteMessage builds from push data, and the channel each push
 * type is posted on. The shown helper parses a compact key=value string into the push Bundle, lets
 * fillBuilder fill a NotificationCompat builder, and renders title, text and the first action's
 * title as one string. The channel test instead pushes through PhoneDriver and reads the posted
 * notifications back, so it also covers a type that must post nothing.
 */
package nl.daldevio.android.kitchen.notifications;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.daldevio.android.kitchen.PhoneDriver;

@RunWith(RobolectricTestRunner.class)
public class KitchenRemoteMessageTest {

    /** Title / text [+ button] of the notification KitchenRemoteMessage builds for the push data (key=value ...). */
    private static String shown(String data) {
        Bundle bundle = new Bundle();
        // Pairs are split on spaces, so a value cannot contain one; each pair is cut at its first
        // '=', so a value may itself contain '='.
        for (String pair : data.split(" ")) {
            bundle.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(RuntimeEnvironment.getApplication(), "channel");
        new KitchenRemoteMessage(new RemoteMessage(bundle), 7).fillBuilder(builder, RuntimeEnvironment.getApplication());
        Notification notification = builder.build();
        // A missing text prints as null, and the " + button" part appears only when the builder
        // added actions.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + (notification.actions != null ? " + " + notification.actions[0].title : "");
    }

    @Test
    public void theTextFollowsTheTypeAndTheKeepWarmFlag() {
        assertEquals("Fryer has finished cooking / Your food is ready. + Keep warm",
                shown("title-loc-key=aerofryer_finished_cooking_title title-loc-arg.0=Fryer identifier=aerofryer/1"));
        // With keep warm already on, the text names the minutes from keep_warm_time (15 here) and
        // the Keep warm button is left out.
        assertEquals("Fryer is keeping your food warm / Your food is ready and kept warm for 15 minutes.",
                shown("title-loc-key=aerofryer_finished_cooking_title title-loc-arg.0=Fryer enable_keep_warm=true keep_warm_time=15"));
        // The aerofryer's flag is enable_keep_warm, not keep_warm_enabled.
        assertEquals("Fryer has finished cooking / Your food is ready. + Keep warm",
                shown("title-loc-key=aerofryer_finished_cooking_title title-loc-arg.0=Fryer keep_warm_enabled=true"));
        // The coffeemaker with keep warm off gets no button, unlike the aerofryer and the kettle.
        assertEquals("Coffee has finished brewing / Your coffee is ready.",
                shown("title-loc-key=coffeemaker_finished_brewing_title title-loc-arg.0=Coffee keep_warm_enabled=false"));
        assertEquals("Coffee is keeping your coffee warm / Your coffee is ready and kept warm for 30 minutes.",
                shown("title-loc-key=coffeemaker_finished_brewing_title title-loc-arg.0=Coffee keep_warm_enabled=true keep_warm_set_time=30"));
        // The heating push with Celsius shows 80 as 80°C and offers Keep warm; the cooling push
        // with keep warm on offers none.
        assertEquals("Kettle has finished heating / The water has reached 80°C. + Keep warm",
                shown("title-loc-key=kettle_finished_heating_to_target_title title-loc-arg.0=Kettle target_temperature=80 temperature_unit=Celsius"));
        assertEquals("Kettle is keeping the water warm / The water is kept at 70°C for 20 minutes.",
                shown("title-loc-key=kettle_finished_cooling_to_target_title title-loc-arg.0=Kettle keep_warm_enabled=true keep_warm_set_time=20 target_temperature=70 temperature_unit=Celsius"));
        // Other types: the title is the type's string with the name.
        assertEquals("Time to shake the food in Fryer / null",
                shown("title-loc-key=aerofryer_shake_reminder_title title-loc-arg.0=Fryer"));
        // Types outside the cases above carry no body text, so the text part renders as null.
        assertEquals("Kettle has finished keeping warm / null",
                shown("title-loc-key=kettle_finished_keeping_warm_title title-loc-arg.0=Kettle"));
    }

    @Test
    public void theKettleTemperatureIsShownInThePushsUnit() {
        String push = "title-loc-key=kettle_finished_heating_to_target_title title-loc-arg.0=K target_temperature=";
        // Fahrenheit is derived from the Celsius target: 100 × 9/5 + 32 = 212.
        assertEquals("K has finished heating / The water has reached 212°F. + Keep warm", shown(push + "100 temperature_unit=Fahrenheit"));
        // 37 × 9/5 + 32 = 98.6, shown as 99, so the value is rounded and not truncated.
        assertEquals("K has finished heating / The water has reached 99°F. + Keep warm", shown(push + "37 temperature_unit=Fahrenheit"));
        // At 0 the conversion leaves only the 32 offset.
        assertEquals("K has finished heating / The water has reached 32°F. + Keep warm", shown(push + "0 temperature_unit=Fahrenheit"));
        // Without temperature_unit no number is shown, and a generic phrase takes its place.
        assertEquals("K has finished heating / The water has reached target temperature. + Keep warm", shown(push + "80"));
    }

    @Test
    public void eachTypeIsShownOnItsChannelAndAnUnknownTypeNotAtAll() throws Exception {
        PhoneDriver phone = new PhoneDriver(RuntimeEnvironment.getApplication());
        List<String> expected = new ArrayList<>();
        // Every type of every channel is pushed once, and each pair of type and channel id is
        // expected exactly once.
        for (AppChannel channel : AppChannel.values()) {
            for (String type : channel.getTypes()) {
                // The name is the type, so that the title tells which push it was.
                phone.push(Map.of("title-loc-key", type, "title-loc-arg.0", type));
                expected.add(type + " " + channel.getIdentifier());
            }
        }
        // This type belongs to no channel and is left out of expected, so the final equality fails
        // if it posted anything.
        phone.push(Map.of("title-loc-key", "kettle_unknown_title", "title-loc-arg.0", "kettle_unknown_title"));
        List<String> shown = new ArrayList<>();
        for (Notification notification : phone.notifications()) {
            String title = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            // The lazy prefix and \w+_title keep the first word ending in _title, recovering the
            // type from the title whatever words surround it.
            shown.add(title.replaceAll(".*?(\\w+_title).*", "$1") + " " + notification.getChannelId());
        }
        // Both lists are sorted so the comparison ignores the order in which notifications were
        // posted.
        expected.sort(null);
        shown.sort(null);
        assertEquals(expected, shown);
    }
}
