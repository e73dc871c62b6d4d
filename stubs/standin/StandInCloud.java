// Stand-in for the maker's cloud and for an appliance in setup mode: one local MockWebServer keeping everything in memory.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The cloud REST API that the stand-in client libraries call (EasyOnlineRequestHandler,
 * KitchenRequestHandler, NotificationRequestHandler, HWNotificationManager), the animation bundle,
 * and the setup API of the one appliance being set up (DeviceConfigRequestHandler); the WebSocket
 * at /ws is StandInWebSocket. It starts empty; data survives shutdown() and start() (same port again).
 *
 * Account calls use HTTP Basic (e-mail : hashed password as the app sends it), kitchen calls a
 * Bearer token from POST /v1/token. Appliance ids are "<type in lower case>/<serial>".
 */
public class StandInCloud {

    /** Notification names per appliance type; all are on for a new appliance. */
    private static final Map<String, List<String>> NOTIFICATIONS = Map.of(
            "Aerofryer", List.of("aerofryer_finished_cooking", "aerofryer_finished_keeping_warm", "aerofryer_shake_reminder"),
            "Coffeemaker", List.of("coffeemaker_finished_brewing", "coffeemaker_finished_keeping_warm"),
            "Kettle", List.of("kettle_finished_boiling", "kettle_finished_keeping_warm"));

    /** Held here: java.util.logging forgets the level of a logger nobody references. */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private static final String FIRMWARE_VERSION = "1.0.0";
    private static final String DEFAULT_TIME_ZONE = "Europe/Amsterdam";

    private static final class Account {
        final String email;
        String hashedPassword;
        String name;
        final String token = UUID.randomUUID().toString();
        /** Link challenges handed out by GET /v1/devices and not used yet. */
        final Set<String> challenges = new HashSet<>();

        Account(String email, String hashedPassword, String name) {
            this.email = email;
            this.hashedPassword = hashedPassword;
            this.name = name;
        }
    }

    /** An appliance that got the home Wi-Fi through POST /wifi/config and waits to be linked. */
    private static final class Configured {
        String type;
        String challenge;
        String challengeResponse;
    }

    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final Object lock = new Object();

    private final Map<String, Account> accounts = new LinkedHashMap<>();          // by e-mail
    private final Map<String, ObjectNode> appliances = new LinkedHashMap<>();     // by id, device JSON
    private final Map<String, String> owners = new LinkedHashMap<>();             // id -> e-mail
    private final Map<String, List<ObjectNode>> schedules = new LinkedHashMap<>(); // id -> tasks
    private final Map<String, List<String>> notifications = new LinkedHashMap<>(); // id -> enabled names
    private final Map<String, String> timeZones = new LinkedHashMap<>();           // id -> zone id
    private final Map<String, Configured> configured = new LinkedHashMap<>();      // MAC -> appliance
    private final Map<String, Integer> wifiNetworks = new LinkedHashMap<>();       // SSID -> strength
    private final Map<String, String> wifiPasswords = new LinkedHashMap<>();       // SSID -> password, where known
    private String setupType;
    private int nextTaskId = 1;

    private MockWebServer server;
    private int port;
    private final StandInWebSocket webSocket = new StandInWebSocket(this);

    public StandInCloud() {
        // What the appliance in setup mode sees around it; change with setWifiNetworks.
        wifiNetworks.put("HomeNetwork", 80);
        wifiNetworks.put("Neighbours", 30);
    }

    // ------------------------------------------------------------------------------------------
    // Life cycle
    // ------------------------------------------------------------------------------------------

    /** Starts on a free local port the first time, on the same port after a shutdown(). */
    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        // MockWebServer logs every request at INFO; keep the output for the app.
        SERVER_LOG.setLevel(Level.WARNING);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return handle(request);
                } catch (Exception e) {
                    return error(500, String.valueOf(e));
                }
            }
        });
        if (port == 0) {
            // A fixed port from the first start on, so MockWebServer binds with SO_REUSEADDR and a
            // restart can take the same port again while old connections linger.
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
        }
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    /** Base URL, e.g. for kitchen.cloud.url, kitchen.animation.url and kitchen.appliance.url. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
    }

    /** WebSocket URL (for kitchen.websocket.url). */
    public String webSocketUrl() {
        return "ws://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/ws";
    }

    public synchronized void shutdown() throws IOException {
        if (server != null) {
            webSocket.closeAll();
            server.shutdown();
            server = null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Direct access for the start program and tests
    // ------------------------------------------------------------------------------------------

    public void addAccount(String email, String hashedPassword, String name) {
        synchronized (lock) {
            accounts.put(key(email), new Account(email, hashedPassword, name));
        }
    }

    /** Adds a reachable appliance ("Aerofryer", "Coffeemaker" or "Kettle") to the account; returns its id. */
    public String addAppliance(String email, String type, String name) {
        synchronized (lock) {
            Account account = accounts.get(key(email));
            if (account == null) {
                throw new IllegalArgumentException("No account " + email);
            }
            return createAppliance(account, canonicalType(type), randomHex(6), name);
        }
    }

    public void renameAppliance(String id, String name) {
        synchronized (lock) {
            appliance(id).put("name", name);
            webSocket.pushName(id, name);
        }
    }

    public void removeAppliance(String id) {
        synchronized (lock) {
            appliance(id);
            forget(id);
            webSocket.pushRemoval(id);
        }
    }

    public void setUnreachable(String id, boolean unreachable) {
        synchronized (lock) {
            appliance(id).put("reachable", !unreachable);
            // Back online, the appliance reports its state. Gone, nobody notices until a command fails (503).
            if (!unreachable) {
                webSocket.pushState(id);
            }
        }
    }

    /** Sends the appliance's state to the app, as the appliance reports a change (made through applianceState). */
    public void pushState(String id) {
        synchronized (lock) {
            webSocket.pushState(id);
        }
    }

    /**
     * The type of the appliance the phone sets up next (the one whose setup Wi-Fi it joins). When
     * not set, linking uses the type the app sends.
     */
    public void setSetupType(String type) {
        synchronized (lock) {
            setupType = type != null ? canonicalType(type) : null;
        }
    }

    /** Replaces the networks the appliance in setup mode sees (SSID -> strength 0..100). */
    public void setWifiNetworks(Map<String, Integer> networks) {
        synchronized (lock) {
            wifiNetworks.clear();
            wifiNetworks.putAll(networks);
        }
    }

    /** The password of a home network; an appliance given another one can't join it and never comes online. */
    public void setWifiPassword(String ssid, String password) {
        synchronized (lock) {
            wifiPasswords.put(ssid, password);
        }
    }

    /** Ids of the account's appliances. */
    public List<String> applianceIds(String email) {
        synchronized (lock) {
            List<String> ids = new ArrayList<>();
            for (Map.Entry<String, String> owner : owners.entrySet()) {
                if (owner.getValue().equals(key(email))) {
                    ids.add(owner.getKey());
                }
            }
            return ids;
        }
    }

    /** The stored device JSON (live object: identifier, name, type, ..., reachable, state); null if unknown. */
    public ObjectNode applianceJson(String id) {
        synchronized (lock) {
            return appliances.get(id);
        }
    }

    /** Copies of the appliance's stored schedule tasks (task JSON as the app sent it, plus "id"). */
    public List<ObjectNode> scheduleTasks(String id) {
        synchronized (lock) {
            List<ObjectNode> copies = new ArrayList<>();
            schedules.getOrDefault(id, List.of()).forEach(task -> copies.add(task.deepCopy()));
            return copies;
        }
    }

    /** The stored state of the appliance (live object, for the WebSocket side); null if unknown. */
    public ObjectNode applianceState(String id) {
        synchronized (lock) {
            ObjectNode device = appliances.get(id);
            return device != null ? (ObjectNode) device.get("state") : null;
        }
    }

    /** The e-mail of the account with this token (for the WebSocket hello); null if none. */
    public String accountForToken(String token) {
        synchronized (lock) {
            for (Account account : accounts.values()) {
                if (account.token.equals(token)) {
                    return account.email;
                }
            }
            return null;
        }
    }

    /** The e-mail of the appliance's owner; null if unknown. */
    public String ownerOf(String id) {
        synchronized (lock) {
            String owner = owners.get(id);
            return owner != null ? accounts.get(owner).email : null;
        }
    }

    /** Lock guarding all stored data; hold it while reading or changing applianceJson/applianceState. */
    public Object lock() {
        return lock;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------

    private MockResponse handle(RecordedRequest request) throws IOException {
        HttpUrl url = request.getRequestUrl();
        if (url == null) {
            return error(400, "bad request");
        }
        List<String> path = url.pathSegments();
        String method = request.getMethod();
        String first = path.isEmpty() ? "" : path.get(0);

        if (first.equals("ws")) {
            return webSocket.upgrade();
        }
        if (first.equals("animations-web") && path.size() == 2 && "GET".equals(method)) {
            return animation(path.get(1));
        }
        if (first.equals("wifi") && path.size() == 2) {
            synchronized (lock) {
                return applianceSetup(method, path.get(1), body(request));
            }
        }
        if (first.equals("v1") && path.size() >= 2) {
            synchronized (lock) {
                return cloud(method, path, url, request, body(request));
            }
        }
        return error(404, "unknown path");
    }

    private MockResponse cloud(String method, List<String> path, HttpUrl url, RecordedRequest request, ObjectNode body) {
        String area = path.get(1);
        String call = method + " " + String.join("/", path.subList(1, path.size()));

        // --- Without credentials ---
        if (call.equals("GET accounts/exists")) {
            return accounts.containsKey(key(url.queryParameter("email"))) ? ok(object()) : error(404, "no such account");
        }
        if (call.equals("POST accounts")) {
            String email = body.path("email").asText("");
            String hash = body.path("hashedPassword").asText("");
            if (email.isEmpty() || hash.isEmpty()) {
                return error(400, "email and hashedPassword are required");
            }
            if (accounts.containsKey(key(email))) {
                return error(409, "account exists");
            }
            accounts.put(key(email), new Account(email, hash, body.path("name").asText(null)));
            return json(201, object().put("email", email));
        }
        if (call.equals("POST accounts/recover")) {
            return accounts.containsKey(key(body.path("email").asText(""))) ? ok(object()) : error(404, "no such account");
        }
        if (call.equals("GET urls/privacy")) {
            return ok(object().put("url", url() + "/web/" + url.queryParameter("target")
                    + "?locale=" + url.queryParameter("locale")));
        }

        // --- Kitchen calls: Bearer token ---
        if (area.equals("kitchen") && path.size() >= 5) {
            Account account = bearer(request);
            if (account == null) {
                return error(401, "bad token");
            }
            String id = path.get(2) + "/" + path.get(3);
            if (!account.email.equals(ownerEmail(id))) {
                return error(404, "no such appliance");
            }
            return kitchen(method, id, path.subList(4, path.size()), body);
        }

        // --- Account calls: HTTP Basic ---
        Account account = basic(request);
        if (account == null) {
            return error(401, "wrong e-mail or password");
        }
        switch (call) {
            case "POST token":
                return ok(object().put("token", account.token));
            case "GET account":
                return ok(object().put("email", account.email).put("name", account.name));
            case "PUT account":
                if (body.hasNonNull("name")) {
                    account.name = body.get("name").asText();
                }
                return ok(object().put("email", account.email).put("name", account.name));
            case "GET urls/shop":
                return ok(object().put("url", url() + "/web/" + url.queryParameter("target")
                        + "?app=" + url.queryParameter("app") + "&locale=" + url.queryParameter("locale")
                        + "&token=" + account.token));
            case "GET devices":
                return devices(account);
            case "POST devices/link":
                return link(account, body);
            case "POST notifications/logout":
                return ok(object());
            default:
                break;
        }
        if (area.equals("devices") && path.size() == 4) {
            String id = path.get(2) + "/" + path.get(3);
            if (!account.email.equals(ownerEmail(id))) {
                return error(404, "no such appliance");
            }
            if (method.equals("PUT") && body.hasNonNull("name")) {
                appliances.get(id).put("name", body.get("name").asText());
                webSocket.pushName(id, body.get("name").asText());
                return ok(appliances.get(id));
            }
            if (method.equals("DELETE")) {
                ObjectNode device = appliances.get(id);
                forget(id);
                webSocket.pushRemoval(id);
                return ok(object().put("identifier", id).put("type", device.path("type").asText()));
            }
        }
        if (area.equals("notifications") && path.size() == 5 && path.get(2).equals("appliances")) {
            String id = path.get(3) + "/" + path.get(4);
            if (!account.email.equals(ownerEmail(id))) {
                return error(404, "no such appliance");
            }
            if (method.equals("PUT")) {
                List<String> names = new ArrayList<>();
                for (JsonNode name : body.path("notifications")) {
                    names.add(name.asText());
                }
                notifications.put(id, names);
            }
            if (method.equals("GET") || method.equals("PUT")) {
                ObjectNode answer = object();
                ArrayNode list = answer.putArray("notifications");
                notifications.get(id).forEach(list::add);
                return ok(answer);
            }
        }
        return error(404, "unknown call " + call);
    }

    /** The account's appliances plus a new link challenge. */
    private MockResponse devices(Account account) {
        ObjectNode answer = object();
        ArrayNode list = answer.putArray("devices");
        for (Map.Entry<String, String> owner : owners.entrySet()) {
            if (owner.getValue().equals(key(account.email))) {
                list.add(appliances.get(owner.getKey()));
            }
        }
        String challenge = randomHex(16);
        account.challenges.add(challenge);
        answer.put("deviceLinkChallenge", challenge);
        return ok(answer);
    }

    /** Links the appliance that answered POST /wifi/config: 404 until then, 403 on a wrong challenge. */
    private MockResponse link(Account account, ObjectNode body) {
        String mac = body.path("macAddress").asText("");
        Configured appliance = configured.get(mac);
        if (appliance == null) {
            return error(404, "appliance not online");
        }
        String challenge = body.path("challenge").asText("");
        if (!account.challenges.contains(challenge) || !challenge.equals(appliance.challenge)
                || !appliance.challengeResponse.equals(body.path("challengeResponse").asText(""))) {
            return error(403, "challenge does not match");
        }
        String type = appliance.type;
        if (type == null) {
            try {
                type = canonicalType(body.path("type").asText(""));
            } catch (IllegalArgumentException e) {
                return error(400, e.getMessage());
            }
        }
        account.challenges.remove(challenge);
        configured.remove(mac);
        String id = createAppliance(account, type, mac.replace(":", "").toLowerCase(Locale.ROOT), type);
        return ok(object().put("identifier", id).put("name", type).put("token", account.token));
    }

    private MockResponse kitchen(String method, String id, List<String> rest, ObjectNode body) {
        String call = method + " " + String.join("/", rest);
        List<ObjectNode> tasks = schedules.get(id);
        boolean reachable = appliances.get(id).path("reachable").asBoolean(false);
        switch (call) {
            case "GET schedules": {
                ArrayNode list = json.createArrayNode();
                tasks.forEach(list::add);
                return ok(list);
            }
            case "POST schedules":
                body.put("id", String.valueOf(nextTaskId++));
                tasks.add(body);
                return ok(body);
            case "GET settings":
                return reachable ? ok(object().put("timezone", timeZones.get(id))) : error(503, "appliance unreachable");
            case "PUT settings/timezone":
                if (!reachable) {
                    return error(503, "appliance unreachable");
                }
                timeZones.put(id, body.path("timezone").asText(DEFAULT_TIME_ZONE));
                return ok(object().put("timezone", timeZones.get(id)));
            case "GET version":
                return reachable ? ok(object().put("version", appliances.get(id).path("version").asText()))
                        : error(503, "appliance unreachable");
            default:
                break;
        }
        if (rest.size() == 2 && rest.get(0).equals("schedules")) {
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).path("id").asText().equals(rest.get(1))) {
                    if (method.equals("PUT")) {
                        body.set("id", tasks.get(i).get("id"));
                        tasks.set(i, body);
                        return ok(body);
                    }
                    if (method.equals("DELETE")) {
                        tasks.remove(i);
                        return ok(object());
                    }
                }
            }
            return error(404, "no such task");
        }
        return error(404, "unknown call " + call);
    }

    /** The appliance in setup mode, answering at its own address on its own Wi-Fi. */
    private MockResponse applianceSetup(String method, String call, ObjectNode body) {
        if (method.equals("GET") && call.equals("networks")) {
            ArrayNode list = json.createArrayNode();
            wifiNetworks.forEach((ssid, strength) -> list.addObject().put("name", ssid).put("strength", strength));
            return ok(list);
        }
        if (method.equals("POST") && call.equals("config")) {
            String ssid = body.path("ssid").asText("");
            String challenge = body.path("challenge").asText("");
            if (!wifiNetworks.containsKey(ssid)) {
                return error(404, "network not in range");
            }
            if (challenge.isEmpty()) {
                return error(400, "challenge is required");
            }
            Configured appliance = new Configured();
            appliance.type = setupType;
            appliance.challenge = challenge;
            String mac = macAddress();
            appliance.challengeResponse = challengeResponse(challenge, mac);
            // The appliance joins the home network and reports to the cloud right away, unless the
            // password is wrong: then it stays offline and linking it keeps answering 404.
            String password = wifiPasswords.get(ssid);
            if (password == null || password.equals(body.path("password").asText(""))) {
                configured.put(mac, appliance);
            }
            return ok(object().put("macAddress", mac).put("challengeResponse", appliance.challengeResponse));
        }
        return error(404, "unknown call");
    }

    private MockResponse animation(String file) throws IOException {
        if (file.equals("kitchen_animation.json")) {
            return ok(object().put("production", "0.3.2").put("beta_version", "0.3.2")
                    .put("beta_file", "kitchen_animation.zip"));
        }
        if (file.equals("kitchen_animation.zip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("index.html"));
                zip.write(("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Kitchen animation</title></head>\n"
                        + "<body><pre id=\"state\"></pre>\n"
                        + "<script>window.setDeviceState = function (device) {\n"
                        + "  document.getElementById('state').textContent = JSON.stringify(JSON.parse(device), null, 2);\n"
                        + "};</script></body></html>\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/zip")
                    .setBody(new Buffer().write(bytes.toByteArray()));
        }
        return error(404, "unknown file");
    }

    // ------------------------------------------------------------------------------------------
    // Store helpers (called with lock held)
    // ------------------------------------------------------------------------------------------

    private String createAppliance(Account account, String type, String serial, String name) {
        String id = type.toLowerCase(Locale.ROOT) + "/" + serial;
        ObjectNode device = object();
        device.put("identifier", id);
        device.put("name", name);
        device.put("type", type);
        device.put("endpoint", url());
        device.put("model", type + " stand-in");
        device.put("version", FIRMWARE_VERSION);
        device.put("reachable", true);
        device.set("state", defaultState(type));
        appliances.put(id, device);
        owners.put(id, key(account.email));
        schedules.put(id, new ArrayList<>());
        notifications.put(id, new ArrayList<>(NOTIFICATIONS.getOrDefault(type, List.of())));
        timeZones.put(id, DEFAULT_TIME_ZONE);
        return id;
    }

    /**
     * The state of an appliance that was just switched on, in the JSON form of the device model's
     * state classes (enum values are the constant names). Times in minutes, temperatures in °C.
     */
    private ObjectNode defaultState(String type) {
        ObjectNode state = object();
        switch (type) {
            case "Aerofryer":
                state.put("status", "Standby");
                state.put("trayInserted", true);
                state.put("remainingTime", 0);
                state.put("targetTime", 10);
                state.put("targetTemperature", 180);
                state.put("enableKeepWarm", false);
                state.put("keepWarmTime", 10);
                state.put("keepWarmTemperature", 80);
                state.put("preset", "None");
                // Factory presets: Fries, Chicken, Pie, Bread, Meat, Fish (slots 1 and 2 are the user's).
                int[][] presets = {{18, 200}, {25, 180}, {30, 160}, {20, 170}, {15, 180}, {12, 160}};
                for (int i = 0; i < presets.length; i++) {
                    state.putObject("presetConfig" + (i + 3))
                            .put("targetTime", presets[i][0]).put("targetTemperature", presets[i][1])
                            .put("enableKeepWarm", 0).put("keepWarmTime", 10).put("keepWarmTemperature", 80);
                }
                break;
            case "Coffeemaker":
                state.put("status", "On");
                state.put("coffeeStrength", "Regular");
                state.put("keepWarmEnabled", false);
                state.put("keepWarmSetTime", 10);
                state.put("keepWarmRemainingTime", 0);
                state.put("timer", 420);
                state.put("timerEnabled", false);
                state.put("timeSyncEnabled", true);
                state.put("clockFormat", "hour24");
                break;
            case "Kettle":
                state.put("status", "Standby");
                state.put("temperatureUnit", "Celsius");
                state.put("targetTemperature", 100);
                state.put("currentTemperature", 20);
                state.put("boilBeforeTarget", false);
                state.put("keepWarmEnabled", false);
                state.put("keepWarmSetTime", 30);
                state.put("keepWarmRemainingTime", 0);
                break;
            default:
                break;
        }
        return state;
    }

    private void forget(String id) {
        appliances.remove(id);
        owners.remove(id);
        schedules.remove(id);
        notifications.remove(id);
        timeZones.remove(id);
    }

    private ObjectNode appliance(String id) {
        ObjectNode device = appliances.get(id);
        if (device == null) {
            throw new IllegalArgumentException("No appliance " + id);
        }
        return device;
    }

    private String ownerEmail(String id) {
        String owner = owners.get(id);
        return owner != null ? accounts.get(owner).email : null;
    }

    private Account basic(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return null;
        }
        Account account = accounts.get(key(pair.substring(0, colon)));
        return account != null && account.hashedPassword.equals(pair.substring(colon + 1)) ? account : null;
    }

    private Account bearer(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String email = accountForToken(header.substring(7).trim());
        return email != null ? accounts.get(key(email)) : null;
    }

    /** What the appliance answers to a challenge; the cloud computes the same to check it. */
    private static String challengeResponse(String challenge, String mac) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((challenge + ":" + mac).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String macAddress() {
        byte[] bytes = new byte[6];
        random.nextBytes(bytes);
        bytes[0] = (byte) ((bytes[0] & 0xfc) | 0x02); // locally administered, unicast
        StringBuilder mac = new StringBuilder();
        for (byte b : bytes) {
            if (mac.length() > 0) {
                mac.append(':');
            }
            mac.append(String.format("%02x", b));
        }
        return mac.toString();
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String canonicalType(String type) {
        for (String known : NOTIFICATIONS.keySet()) {
            if (known.equalsIgnoreCase(type)) {
                return known;
            }
        }
        throw new IllegalArgumentException("Unknown appliance type " + type);
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private ObjectNode body(RecordedRequest request) throws IOException {
        String text = request.getBody().readUtf8();
        JsonNode node = text.trim().isEmpty() ? null : json.readTree(text);
        return node instanceof ObjectNode ? (ObjectNode) node : object();
    }

    private ObjectNode object() {
        return json.createObjectNode();
    }

    private MockResponse ok(JsonNode body) {
        return json(200, body);
    }

    private MockResponse json(int code, JsonNode body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private MockResponse error(int code, String message) {
        return json(code, object().put("error", message));
    }
}
