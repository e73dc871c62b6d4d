/*
 * Contract for per-device display values. Each getter returns an int, mostly an Android resource
 * id, but the subclasses return a plain number from the time-reset getter.
 */
package nl.daldevio.android.kitchen.device;

import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public abstract class DeviceHelper<T extends KitchenDevice> {

    public abstract int getDeviceBrandResource();

    public abstract int getDeviceHeaderResource();

    public abstract int getDeviceNameResource();

    public abstract int getDeviceIconResource();

    public abstract int getDeviceImageResource();

    public abstract int getFactoryResetResource();

    public abstract int getTimeResetResource();

}
