/*
 * Holds a typed kitchen device together with a string identifier, each exposed through a getter
 * and a setter.
 */
package nl.daldevio.android.kitchen.control.base;

import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public interface DeviceView<T extends KitchenDevice> {
    public T getDevice();

    public void setDevice(T theEntity);

    public String getIdentifier();

    public void setIdentifier(String identifier);

}
