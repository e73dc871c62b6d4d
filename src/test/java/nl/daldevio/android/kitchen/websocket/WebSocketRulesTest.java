/*
 * Robolectric unit tests of the WebSocket rules. They cover how messages are read and written as
 * JSON, how responses are matched to requests by id, how sending works without a connection, and
 * how a pushed patch changes a stored device. Each test gets a WebSocketService created by
 * Robolectric and parses with that service's own ObjectMapper. The last test starts its own cloud
 * and login to run a real connect, disconnect, connect cycle, then subscribes and unsubscribes,
 * listening to the service's local broadcasts.
 */
package nl.daldevio.android.kitchen.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import nl.daldevio.android.kitchen.Cloud;
import nl.daldevio.android.kitchen.PhoneDriver;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.websocket.internal.Sequencer;
import nl.daldevio.android.kitchen.websocket.internal.WebSocketError;
import nl.daldevio.android.kitchen.websocket.internal.WebSocketResultHandler;
import nl.daldevio.android.kitchen.websocket.internal.WebSocketSendOption;
import nl.daldevio.android.kitchen.websocket.internal.WebSocketState;
import nl.daldevio.android.kitchen.websocket.message.WebSocketMessage;
import nl.daldevio.android.kitchen.websocket.message.WebSocketResponse;
import nl.daldevio.android.kitchen.websocket.message.device.DeviceNameMessage;
import nl.daldevio.android.kitchen.websocket.message.device.kettle.KettleMessage;
import nl.daldevio.android.kitchen.websocket.message.subscription.SubscribeDeviceMessage;
import nl.daldevio.android.kitchen.websocket.message.subscription.UnsubscribeDeviceMessage;
import nl.daldevio.android.kitchen.websocket.receiver.WebSocketBroadcastReceiver;
import nl.daldevio.android.link.library.kitchen.device.enums.ActionKettleEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.StatusKettleEnum;
import nl.daldevio.android.link.library.kitchen.device.state.KettleState;
import nl.daldevio.android.link.library.kitchen.device.types.Kettle;
import standin.StandInCloud;

/** The rules the live link rests on: the messages' JSON, responses matched to their requests, sending, pushed patches. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketRulesTest {

    private WebSocketService service;
    private ObjectMapper json;

    @Before
    public void setUp() {
        service = Robolectric.buildService(WebSocketService.class).create().get();
        // The service's own mapper, so these tests use the same JSON settings as the live link.
        json = service.objectMapper;
    }

    @Test
    public void cloudMessagesAreReadIntoTheirKinds() throws Exception {
        // The "type" value selects the message class, and the unknown "extra" field is ignored,
        // since readValue does not throw.
        WebSocketMessage<?> state = json.readValue("{\"type\":\"kettle\",\"device\":\"kettle/ab\",\"online\":true,\"extra\":1,"
                + "\"state\":{\"status\":\"Heating\",\"targetTemperature\":80}}", WebSocketMessage.class);
        assertTrue(state instanceof KettleMessage);
        assertEquals(StatusKettleEnum.Heating, ((KettleMessage) state).getState().getStatus());
        assertEquals(Integer.valueOf(80), ((KettleMessage) state).getState().getTargetTemperature());
        assertTrue(state.isOnline());

        // message_id in snake case maps to getMessageId; success and status are read as they are.
        WebSocketResponse response = (WebSocketResponse) json.readValue(
                "{\"type\":\"response\",\"message_id\":7,\"success\":false,\"status\":503,\"details\":\"gone\"}", WebSocketMessage.class);
        assertEquals(7, response.getMessageId());
        assertFalse(response.isSuccess());
        assertEquals(503, response.getStatus());

        DeviceNameMessage name = (DeviceNameMessage) json.readValue(
                "{\"type\":\"device_name\",\"device\":\"kettle/ab\",\"name\":\"Tea\"}", WebSocketMessage.class);
        assertEquals("Tea", name.getName());
        assertTrue(json.readValue("{\"type\":\"unsubscribe_device\",\"device\":\"kettle/ab\"}", WebSocketMessage.class)
                instanceof UnsubscribeDeviceMessage);
    }

    @Test
    public void requestsAreWrittenWithTheirKindIdAndOnlyTheFieldsSet() throws Exception {
        UnsubscribeDeviceMessage unsubscribe = new UnsubscribeDeviceMessage("kettle/ab");
        unsubscribe.setMessageId(3);
        // An exact string, so field order and the absence of fields that were not set both matter.
        assertEquals("{\"type\":\"unsubscribe_device\",\"message_id\":3,\"device\":\"kettle/ab\"}", json.writeValueAsString(unsubscribe));

        KettleState state = new KettleState();
        state.setAction(ActionKettleEnum.KeepWarm);
        String push = json.writeValueAsString(new KettleMessage("kettle/ab", state));
        // No message_id and no online field are written for a push where they were not set.
        assertEquals("{\"type\":\"kettle\",\"device\":\"kettle/ab\",\"state\":{\"action\":\"KeepWarm\"}}", push);
        // Reading the push back gives an equal message, so the round trip loses nothing.
        assertEquals(new KettleMessage("kettle/ab", state), json.readValue(push, WebSocketMessage.class));
    }

    @Test
    public void responsesReachOnlyTheirRequestsCallbackAndOnce() {
        Sequencer sequencer = new Sequencer();
        int first = sequencer.next();
        int second = sequencer.next();
        // The first id is positive and the ids increase.
        assertTrue(first > 0 && second > first);

        WebSocketResultHandler handler = new WebSocketResultHandler();
        List<String> heard = new ArrayList<>();
        handler.register(first, (result, error) -> heard.add("first " + result.getStatus()));
        handler.register(second, (result, error) -> heard.add("second " + error.getMessage()));
        // The second request fails with "lost"; the later "again" for the same id is ignored, so
        // each callback runs at most once.
        handler.response(second, null, new Exception("lost"));
        handler.response(second, null, new Exception("again"));
        // A response for id 99, which has no callback, is dropped without effect.
        handler.response(99, new WebSocketResponse(), null);
        handler.response(first, new WebSocketResponse(), null);
        // Callbacks run inside response(), in the order the responses came; "first 0" is the
        // status of a WebSocketResponse created with no status set.
        assertEquals(List.of("second lost", "first 0"), heard);
    }

    @Test
    public void withoutALinkAMessageFailsAtOnceUnlessItMayWait() {
        List<Object> heard = new ArrayList<>();
        // This service was never connected, so send calls back at once with NotConnected.
        service.send(new SubscribeDeviceMessage("kettle/ab"), (result, error) -> heard.add(error));
        assertEquals(1, heard.size());
        assertTrue(heard.get(0) instanceof WebSocketError.NotConnected);

        service.send(new SubscribeDeviceMessage("kettle/ab"), EnumSet.of(WebSocketSendOption.QueueWhenNotConnected),
                (result, error) -> heard.add(error));
        // With QueueWhenNotConnected the message waits, and no callback has run yet.
        assertEquals(1, heard.size());
        // Subscriptions are kept for the next link, once each.
        assertTrue(service.subscribe("kettle/ab"));
        assertFalse(service.subscribe("kettle/ab"));
        assertTrue(service.unsubscribe("kettle/ab"));
        assertFalse(service.isSubscribed("kettle/ab"));
    }

    @Test
    public void aPushedPatchChangesOnlyItsFieldsInTheStoredDevice() throws Exception {
        Kettle kettle = json.readValue("{\"identifier\":\"kettle/ab\",\"name\":\"Kettle\",\"type\":\"Kettle\",\"reachable\":true,"
                + "\"state\":{\"status\":\"Standby\",\"targetTemperature\":100,\"keepWarmEnabled\":false}}", Kettle.class);
        // The kettle is put in the data source that the broadcast receiver updates.
        WebSocketBroadcastReceiver.Companion.getDataSource().addDevice(kettle);
        // A JSON Patch that replaces one value: the target temperature, from 100 to 70.
        WebSocketMessage<?> patch = json.readValue("{\"type\":\"device_patch\",\"device\":\"kettle/ab\",\"patch\":"
                + "[{\"op\":\"replace\",\"path\":\"/state/targetTemperature\",\"value\":70}]}", WebSocketMessage.class);
        // onReceive is called directly with the intent the service would broadcast, so the patch
        // is applied at once.
        new WebSocketBroadcastReceiver().onReceive(App.getInstance(),
                new Intent(WebSocketService.ACTION_RECEIVED_MESSAGE).putExtra(WebSocketService.EXTRA_MESSAGE, patch));

        Kettle stored = (Kettle) WebSocketBroadcastReceiver.Companion.getDataSource().getDevice("kettle/ab");
        assertEquals(Integer.valueOf(70), stored.getState().getTargetTemperature());
        // Status and name keep their values; only the patched path changed.
        assertEquals(StatusKettleEnum.Standby, stored.getState().getStatus());
        assertEquals("Kettle", stored.getName());
    }

    @Test
    public void aLinkConnectedRightAfterADisconnectComesBackAndAnUnsubscribedApplianceIsNotHeard() throws Exception {
        // This test alone needs a live link, so it starts its own cloud, account and kettle and
        // stores the login itself.
        StandInCloud cloud = Cloud.start();
        cloud.addAccount("a@b.nl", Cloud.hash("secret123"), "Anna");
        String kettle = cloud.addAppliance("a@b.nl", "Kettle", "Kettle");
        PhoneDriver phone = new PhoneDriver(RuntimeEnvironment.getApplication());
        Cloud.storeLogin("a@b.nl", "secret123", "Anna");
        ServiceController<WebSocketService> controller = Robolectric.buildService(WebSocketService.class).create();
        WebSocketService link = controller.get();
        List<String> heard = new ArrayList<>();
        // One receiver records the action of both broadcasts, received message and unsubscribed.
        IntentFilter filter = new IntentFilter(WebSocketService.ACTION_RECEIVED_MESSAGE);
        filter.addAction(WebSocketService.ACTION_UNSUBSCRIBED);
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        try {
            link.connect();
            assertTrue(phone.settleUntil(() -> link.getState() == WebSocketState.Authenticated, 5000));
            // As when a client binds again while the idle disconnect closes the socket.
            link.disconnect();
            link.connect();
            assertTrue(phone.settleUntil(() -> link.getState() == WebSocketState.Authenticated, 5000));

            link.subscribe(kettle);
            // Subscribing brings at least one message about the kettle.
            assertTrue(phone.settleUntil(() -> heard.contains(WebSocketService.ACTION_RECEIVED_MESSAGE), 5000));
            link.unsubscribe(kettle);
            assertTrue(phone.settleUntil(() -> heard.contains(WebSocketService.ACTION_UNSUBSCRIBED), 5000));
            // The 300 ms settle lets messages already on the way arrive before the list is
            // cleared.
            phone.settle(300);
            heard.clear();
            cloud.pushState(kettle);
            phone.settle(500);
            // A state push for the unsubscribed kettle must reach no receiver within 500 ms.
            assertEquals(List.of(), heard);
        } finally {
            // The service and the cloud are shut down even when an assertion fails, since this
            // test has no tearDown of its own.
            controller.destroy();
            cloud.shutdown();
        }
    }
}
