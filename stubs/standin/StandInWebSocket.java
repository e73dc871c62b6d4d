// Stand-in for the maker's cloud WebSocket (/ws) and for what the appliances do with the commands it passes on.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.fge.jsonpatch.JsonPatch;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

/**
 * The WebSocket side of {@link StandInCloud}: one text frame is one JSON object with a "type".
 * <ul>
 * <li>{"type":"hello","message_id":n,"token":t,...}: t must be a token from POST /v1/token (401 otherwise).</li>
 * <li>{"type":"subscribe_device","message_id":n,"device":id}: 403 unless the account owns id; after
 * the answer the full state follows: {"type":"kettle","device":id,"state":{...},"online":true,
 * "model":...,"version":...} (type = the id's prefix).</li>
 * <li>{"type":"unsubscribe_device","message_id":n,"device":id}.</li>
 * <li>{"type":"device_patch","message_id":n,"device":id,"patch":[...]}: the RFC 6902 patch is applied to
 * the device JSON (503 while the appliance is unreachable, followed by its state with "online":false);
 * the appliance then carries out
 * state.action (see {@link #carryOut}) and clears it, and every subscriber gets the new state.</li>
 * </ul>
 * Every request is answered with {"type":"response","message_id":n,"success":s,"status":c,"details":d},
 * success being a 2xx status. Pushes without message_id: the state, {"type":"device_name","device":id,
 * "name":...} and {"type":"unsubscribe_device","device":id} when the appliance left the account.
 */
final class StandInWebSocket {

    private final StandInCloud cloud;
    private final ObjectMapper json = new ObjectMapper();
    private final List<Session> sessions = new ArrayList<>();

    /** One open socket: its account after hello, and the appliances it subscribed to. */
    private final class Session extends WebSocketListener {
        WebSocket socket;
        String email;
        final Set<String> subscriptions = new LinkedHashSet<>();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (cloud.lock()) {
                socket = webSocket;
                sessions.add(this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (cloud.lock()) {
                try {
                    receive(this, (ObjectNode) json.readTree(text));
                } catch (Exception e) {
                    socket.send(json.createObjectNode().put("type", "response").put("success", false)
                            .put("status", 400).put("details", String.valueOf(e)).toString());
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            forget(this);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            forget(this);
        }
    }

    StandInWebSocket(StandInCloud cloud) {
        this.cloud = cloud;
    }

    /** The answer to GET /ws: the upgrade to a new session. */
    MockResponse upgrade() {
        return new MockResponse().withWebSocketUpgrade(new Session());
    }

    /** Closes every open socket (the cloud stops). */
    void closeAll() {
        synchronized (cloud.lock()) {
            for (Session session : sessions) {
                session.socket.close(1001, "cloud stopped"); // cancel() needs a client call, which a server side socket has not
            }
            sessions.clear();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Pushes (called by StandInCloud with its lock held)
    // ------------------------------------------------------------------------------------------

    /** Pushes the appliance's full state to every subscriber. */
    void pushState(String id) {
        ObjectNode message = stateMessage(id);
        if (message != null) {
            push(id, message);
        }
    }

    void pushName(String id, String name) {
        push(id, json.createObjectNode().put("type", "device_name").put("device", id).put("name", name));
    }

    /** Tells every subscriber that the appliance left the account, and drops their subscriptions. */
    void pushRemoval(String id) {
        push(id, json.createObjectNode().put("type", "unsubscribe_device").put("device", id));
        for (Session session : sessions) {
            session.subscriptions.remove(id);
        }
    }

    private void push(String id, ObjectNode message) {
        for (Session session : sessions) {
            if (session.subscriptions.contains(id)) {
                session.socket.send(message.toString());
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Requests
    // ------------------------------------------------------------------------------------------

    private void receive(Session session, ObjectNode message) throws Exception {
        int messageId = message.path("message_id").asInt();
        String type = message.path("type").asText("");
        String id = message.path("device").asText("");
        if (type.equals("hello")) {
            session.email = cloud.accountForToken(message.path("token").asText(""));
            answer(session, messageId, session.email != null ? 200 : 401, session.email != null ? "OK" : "bad token");
            return;
        }
        if (session.email == null) {
            answer(session, messageId, 401, "say hello first");
            return;
        }
        boolean owned = session.email.equals(cloud.ownerOf(id));
        switch (type) {
            case "subscribe_device":
                if (!owned) {
                    answer(session, messageId, 403, "not your appliance");
                    return;
                }
                session.subscriptions.add(id);
                answer(session, messageId, 200, "OK");
                session.socket.send(stateMessage(id).toString());
                return;
            case "unsubscribe_device":
                session.subscriptions.remove(id);
                answer(session, messageId, 200, "OK");
                return;
            case "device_patch":
                if (!owned) {
                    answer(session, messageId, 403, "not your appliance");
                    return;
                }
                ObjectNode device = cloud.applianceJson(id);
                if (!device.path("reachable").asBoolean(false)) {
                    // The command failed: now the cloud knows, and tells the subscribers it is offline.
                    answer(session, messageId, 503, "appliance unreachable");
                    pushState(id);
                    return;
                }
                JsonNode patched;
                try {
                    patched = JsonPatch.fromJson(message.path("patch")).apply(device);
                } catch (Exception e) {
                    answer(session, messageId, 400, String.valueOf(e));
                    return;
                }
                // What the app may change: the state and the name; the rest is the cloud's.
                ObjectNode state = (ObjectNode) patched.get("state");
                carryOut(device.path("type").asText(), (ObjectNode) device.get("state"), state);
                device.set("state", state);
                String name = patched.path("name").asText(null);
                boolean renamed = name != null && !name.equals(device.path("name").asText());
                if (renamed) {
                    device.put("name", name);
                }
                answer(session, messageId, 200, "OK");
                pushState(id);
                if (renamed) {
                    pushName(id, name);
                }
                return;
            default:
                answer(session, messageId, 400, "unknown type " + type);
        }
    }

    /**
     * What the appliance does with a changed state (before: the state it had): a newly chosen aerofryer
     * preset loads its values, and
     * an action moves the status to what it starts and is then cleared (action null).
     * Aerofryer: Wake -> Idle, Start -> Cooking (remaining time = target time), KeepWarm -> KeepingWarm,
     * Stop -> Standby from Idle (switched off), else Idle. Coffeemaker: Start -> Brewing, Stop -> On.
     * Kettle: Start -> Heating (boiling: target 100 °C or boil first) or HeatingToTarget,
     * KeepWarm -> KeepingWarm, Stop -> Standby.
     */
    static void carryOut(String type, JsonNode before, ObjectNode state) {
        String action = state.path("action").asText("");
        String status = state.path("status").asText("");
        switch (type) {
            case "Aerofryer":
                String chosen = state.path("preset").asText("");
                JsonNode preset = state.get("presetConfig" + presetSlot(chosen));
                if (preset != null && !chosen.equals(before.path("preset").asText(""))) {
                    state.put("targetTime", preset.path("targetTime").asInt());
                    state.put("targetTemperature", preset.path("targetTemperature").asInt());
                    state.put("enableKeepWarm", preset.path("enableKeepWarm").asInt() == 1);
                    state.put("keepWarmTime", preset.path("keepWarmTime").asInt());
                    state.put("keepWarmTemperature", preset.path("keepWarmTemperature").asInt());
                }
                if (action.equalsIgnoreCase("Wake")) {
                    status = "Idle";
                } else if (action.equalsIgnoreCase("Start")) {
                    status = "Cooking";
                    state.put("remainingTime", state.path("targetTime").asInt());
                } else if (action.equalsIgnoreCase("KeepWarm")) {
                    status = "KeepingWarm";
                } else if (action.equalsIgnoreCase("Stop")) {
                    status = status.equals("Idle") ? "Standby" : "Idle";
                    state.put("remainingTime", 0);
                }
                break;
            case "Coffeemaker":
                if (action.equalsIgnoreCase("Start")) {
                    status = "Brewing";
                } else if (action.equalsIgnoreCase("Stop")) {
                    status = "On";
                }
                break;
            case "Kettle":
                if (action.equalsIgnoreCase("Start")) {
                    boolean boil = state.path("targetTemperature").asInt(100) >= 100
                            || state.path("boilBeforeTarget").asBoolean(false);
                    status = boil ? "Heating" : "HeatingToTarget";
                } else if (action.equalsIgnoreCase("KeepWarm")) {
                    status = "KeepingWarm";
                    state.put("keepWarmRemainingTime", state.path("keepWarmSetTime").asInt());
                } else if (action.equalsIgnoreCase("Stop")) {
                    status = "Standby";
                }
                break;
            default:
                break;
        }
        state.put("status", status);
        state.remove("action");
    }

    /** The preset slot the aerofryer loads for a preset (One, Two: the user's 1 and 2; Fries..Fish: 3..8); 0 for none. */
    private static int presetSlot(String preset) {
        String[] presets = {"None", "One", "Two", "Fries", "Chicken", "Pie", "Bread", "Meat", "Fish"};
        for (int i = 1; i < presets.length; i++) {
            if (presets[i].equalsIgnoreCase(preset)) {
                return i;
            }
        }
        return 0;
    }

    private ObjectNode stateMessage(String id) {
        ObjectNode device = cloud.applianceJson(id);
        if (device == null) {
            return null;
        }
        ObjectNode message = json.createObjectNode();
        message.put("type", id.substring(0, id.indexOf('/')).toLowerCase(Locale.ROOT));
        message.put("device", id);
        message.set("state", device.get("state").deepCopy());
        message.put("online", device.path("reachable").asBoolean(false));
        message.put("model", device.path("model").asText());
        message.put("version", device.path("version").asText());
        return message;
    }

    private void answer(Session session, int messageId, int status, String details) {
        session.socket.send(json.createObjectNode().put("type", "response").put("message_id", messageId)
                .put("success", status / 100 == 2).put("status", status).put("details", details).toString());
    }

    private void forget(Session session) {
        synchronized (cloud.lock()) {
            sessions.remove(session);
        }
    }
}
