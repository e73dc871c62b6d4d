/*
 * Keeps the known kitchen devices in a map keyed by identifier and sorted in natural string order,
 * so the device list, the first device and list positions all follow that order. Callers rebuild
 * the map with initialize, change it one device at a time, and can subscribe a WebSocket service
 * to every stored identifier.
 */
package nl.daldevio.android.kitchen.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import nl.daldevio.android.kitchen.websocket.WebSocketService;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public class DeviceDataSource {

    private static final String TAG = "DeviceDataSource";

    private final TreeMap<String, KitchenDevice> devices = new TreeMap<>();

    public void initialize(List<KitchenDevice> devices) {
        // Clearing first makes this a full replace; when two devices share an identifier, the
        // later one wins.
        this.devices.clear();
        for (KitchenDevice device : devices) {
            addDevice(device);
        }
    }

    public void initialize(AuthGatewayModel[] models) {
        this.devices.clear();
        for (AuthGatewayModel model : models) {
            // Models that are not KitchenDevice instances are skipped without notice.
            if (model instanceof KitchenDevice)
                addDevice((KitchenDevice) model);
        }
    }

    public static KitchenDevice convert(AuthGatewayModel model) {
        return (KitchenDevice) model;
    }


    public boolean hasDevices() {
        return !devices.isEmpty();
    }

    public List<KitchenDevice> getDevices() {
        return new ArrayList<>(devices.values());
    }

    public KitchenDevice getFirstDevice() {
        // Returns the device with the lowest identifier in sort order, or null when the map is
        // empty.
        return !devices.isEmpty() ? devices.values().toArray(new KitchenDevice[0])[0] : null;
    }

    public boolean hasDevice(String identifier) {
        return identifier != null && devices.containsKey(identifier);
    }

    public KitchenDevice getDevice(String identifier) {
        KitchenDevice device = null;
        try {
            device = devices.get(identifier);
        } catch (NullPointerException e) {
            Log.e(TAG, "error getting device " + identifier, e);
        }
        return device;
    }

    public void addDevice(KitchenDevice device) {
        this.devices.put(device.getIdentifier(), device);
    }

    public void removeDevice(KitchenDevice device) {
        removeDevice(device.getIdentifier());
    }

    public void removeDevice(String identifier) {
        devices.remove(identifier);
    }

    public void subscribeToAll(WebSocketService service) {
        for (KitchenDevice device : devices.values()) {
            service.subscribe(device.getIdentifier());
        }
    }

    public int getPositionForDevice(String identifier) {
        int position = -1;
        if (identifier != null && devices != null && devices.containsKey(identifier)) {
            // The position is the count of identifiers that sort before this one: with keys a, c
            // and f, identifier c gives 1. An absent or null identifier gives -1.
            position = devices.headMap(identifier).size();
        }
        return position;
    }
}
