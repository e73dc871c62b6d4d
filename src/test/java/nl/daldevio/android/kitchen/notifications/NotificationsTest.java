/*
 * Tests push notifications end to end against a local cloud: the channels created at start, a push
 * turning into a notification that opens the app, and the Keep warm action that makes the cloud
 * appliance keep warm. The helpers add an account and appliances to the cloud and set the app's
 * GatewayConnection directly, without the boot. keepWarmButton posts a push and returns its
 * button's PendingIntent, so tests can fire buttons in any order. Cloud state read while requests
 * may run is read under cloud.lock(). The last three tests cover a failing request, two taps on
 * one appliance and a start without an appliance.
 */
package nl.daldevio.android.kitchen.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.daldevio.android.kitchen.Cloud;
import nl.daldevio.android.kitchen.PhoneDriver;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.main.MainActivity;
import nl.daldevio.android.kitchen.websocket.WebSocketService;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import standin.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private StandInCloud cloud;
    private PhoneDriver phone;

    @Before
    public void setUp() {
        cloud = Cloud.start();
        phone = new PhoneDriver(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        cloud.shutdown();
    }

    private String title(int n) {
        // The title of the n-th posted notification, passed through String.valueOf so a missing
        // title reads "null".
        return String.valueOf(phone.notifications().get(n).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void afterStartTheThreeChannelsExist() {
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> ids = new ArrayList<>();
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            ids.add(channel.getId() + " " + channel.getName());
        }
        ids.sort(null);
        // There is one channel per appliance type, and each is checked with its id and visible
        // name.
        assertEquals(List.of("channel_aerofryer Aerofryer", "channel_coffeemaker Coffeemaker", "channel_kettle Kettle"), ids);
    }

    @Test
    public void aPushBecomesANotificationThatOpensTheApp() throws Exception {
        phone.push(Map.of("title-loc-key", "aerofryer_finished_cooking_title", "title-loc-arg.0", "Fryer",
                "identifier", "aerofryer/1", "enable_keep_warm", "false"));
        Notification notification = phone.notifications().get(0);
        assertEquals("Fryer has finished cooking", title(0));
        assertEquals("channel_aerofryer", notification.getChannelId());
        // 3600000 ms means the notification times out after one hour.
        assertEquals(3600000L, notification.getTimeoutAfter());
        assertEquals("Keep warm", notification.actions[0].title);
        phone.action(0, 0);
        // Firing the button leaves MainActivity at the bottom of the stack.
        assertEquals(MainActivity.class, phone.stack.get(0).activity().getClass());
    }

    private void keepWarm(boolean unreachable, String expected) throws Exception {
        cloud.addAccount("a@b.nl", Cloud.hash("secret123"), "Anna");
        String id = cloud.addAppliance("a@b.nl", "Aerofryer", "Fryer");
        // An unreachable appliance makes the keep-warm request fail, so the title switches to the
        // failure text and the status stays Standby.
        cloud.setUnreachable(id, unreachable);
        // Setting the connection directly gives the request an account to log in with, without
        // running the boot.
        App.getInstance().setGatewayConnection(new GatewayConnection("a@b.nl", Cloud.hash("secret123"), null, null, null, null));
        phone.push(Map.of("title-loc-key", "aerofryer_finished_cooking_title", "title-loc-arg.0", "Fryer",
                "identifier", id, "enable_keep_warm", "false"));
        phone.action(0, 1);
        // The title changes once the request's result arrives, so this polls up to 20 × 200 ms.
        for (int i = 0; i < 20 && !title(0).equals(expected); i++) {
            phone.settle(200);
        }
        assertEquals(expected, title(0));
        assertEquals(unreachable ? "Standby" : "KeepingWarm", cloud.applianceState(id).path("status").asText());
    }

    @Test
    public void theKeepWarmButtonMakesTheApplianceKeepWarm() throws Exception {
        keepWarm(false, "Now keeping warm on Fryer");
    }

    @Test
    public void keepWarmOnAnUnreachableApplianceFails() throws Exception {
        keepWarm(true, "Failed to keep warm on Fryer");
    }

    /** Logs in to an account with the given appliances (type, name, ...); returns their ids. */
    private List<String> login(String... typesAndNames) {
        cloud.addAccount("a@b.nl", Cloud.hash("secret123"), "Anna");
        List<String> ids = new ArrayList<>();
        // Arguments come as type, name pairs, so i steps by two and the ids follow the order of
        // the pairs.
        for (int i = 0; i < typesAndNames.length; i += 2) {
            ids.add(cloud.addAppliance("a@b.nl", typesAndNames[i], typesAndNames[i + 1]));
        }
        App.getInstance().setGatewayConnection(new GatewayConnection("a@b.nl", Cloud.hash("secret123"), null, null, null, null));
        return ids;
    }

    /** A push with a keep-warm button for the appliance; returns the button. */
    private android.app.PendingIntent keepWarmButton(String id, String name) {
        List<Notification> before = phone.notifications();
        // Ids starting with kettle get the kettle heating push and all others the aerofryer push;
        // both carry a Keep warm button.
        phone.push(Map.of("title-loc-key", id.startsWith("kettle") ? "kettle_finished_heating_to_target_title" : "aerofryer_finished_cooking_title",
                "title-loc-arg.0", name, "identifier", id, "enable_keep_warm", "false"));
        List<Notification> shown = phone.notifications();
        // Only notifications new since this push remain, so the returned button belongs to this
        // push.
        shown.removeAll(before);
        return shown.get(0).actions[0].actionIntent;
    }

    private String status(String id) {
        // The lock keeps this read from interleaving with the cloud's own updates to the state.
        synchronized (cloud.lock()) {
            return cloud.applianceState(id).path("status").asText();
        }
    }

    @Test
    public void aStateWithoutStatusFailsItsRequestAndTheNextOneStillRuns() throws Exception {
        List<String> ids = login("Aerofryer", "Fryer", "Kettle", "Kettle");
        synchronized (cloud.lock()) {
            // Removing status from the fryer's state makes its keep-warm request fail.
            cloud.applianceState(ids.get(0)).remove("status");
        }
        android.app.PendingIntent fryer = keepWarmButton(ids.get(0), "Fryer");
        android.app.PendingIntent kettle = keepWarmButton(ids.get(1), "Kettle");
        // The two are sent back to back, so the kettle's request follows the failing fryer one.
        fryer.send();
        kettle.send();
        // The kettle must still reach KeepingWarm, and the fryer's failure must still appear as a
        // notification.
        assertTrue(phone.settleUntil(() -> status(ids.get(1)).equals("KeepingWarm"), 4000));
        assertTrue(phone.settleUntil(() -> phone.notifications().stream().anyMatch(shown ->
                "Failed to keep warm on Fryer".equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)))), 2000));
    }

    @Test
    public void twoKeepWarmTapsForOneApplianceLeaveTheLinkUp() throws Exception {
        String fryer = login("Aerofryer", "Fryer").get(0);
        android.app.PendingIntent first = keepWarmButton(fryer, "Fryer");
        android.app.PendingIntent second = keepWarmButton(fryer, "Fryer");
        List<String> lost = new ArrayList<>();
        // Records every disconnect broadcast; the final check requires that two taps on one
        // appliance cause none.
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lost.add(intent.getAction());
            }
        }, new IntentFilter(WebSocketService.ACTION_DISCONNECTED));
        first.send();
        second.send();
        // Gives both requests two seconds of phone time to finish.
        phone.settle(2000);
        assertEquals("KeepingWarm", status(fryer));
        assertEquals(List.of(), lost);
    }

    @Test
    public void aButtonWithoutApplianceLetsTheRequestUnderWayFinish() throws Exception {
        String fryer = login("Aerofryer", "Fryer").get(0);
        // The service is created directly so onStartCommand can be called with hand-made intents
        // and start ids.
        FireAndForgetWebSocketService service = (FireAndForgetWebSocketService) phone.createService(FireAndForgetWebSocketService.class, new Intent()).get();
        service.onStartCommand(new Intent().putExtra(FireAndForgetWebSocketService.EXTRA_DEVICE_ID, fryer), 0, 1);
        // The second start, with no device id, arrives while the first request is still under way.
        service.onStartCommand(new Intent(), 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds later the service has not stopped itself, so the start without an appliance
        // did not end the first request.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(phone.settleUntil(() -> status(fryer).equals("KeepingWarm"), 5000));
    }
}
