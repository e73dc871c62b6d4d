/*
 * Static registry that maps device types to their helpers; it is built once in a static block and
 * wrapped read-only. Lookups by type or by device fall back to the shared default helper.
 */
package nl.daldevio.android.kitchen.device;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public final class DeviceHelpers {

    protected static DeviceHelper defaultValue = new DefaultDeviceHelper();

    private static final Map<AuthGatewayTypeEnum, DeviceHelper> map;
    static {
        Map<AuthGatewayTypeEnum, DeviceHelper> aMap = new HashMap<>();
        aMap.put( AuthGatewayTypeEnum.Aerofryer, new AerofryerHelper());
        aMap.put( AuthGatewayTypeEnum.Coffeemaker, new CoffeemakerHelper());
        aMap.put( AuthGatewayTypeEnum.Kettle, new KettleHelper());
        map = Collections.unmodifiableMap(aMap);
    }

    public static DeviceHelper get(Object o) {
        // A null key or any type other than the three registered ones returns the default helper.
        return map.containsKey(o) ? map.get(o) : defaultValue;
    }

    public static DeviceHelper get(KitchenDevice device) {
        // A KitchenDevice argument picks this overload, which looks up by the device's type.
        return device != null ? get(device.getType()) : defaultValue;
    }

    public static Map<AuthGatewayTypeEnum, DeviceHelper> getHelperMap() {
        // The map is unmodifiable, so put or remove calls by callers throw
        // UnsupportedOperationException.
        return map;
    }
}
