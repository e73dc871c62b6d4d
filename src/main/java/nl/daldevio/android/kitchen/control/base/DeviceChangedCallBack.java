/*
 * Listener that receives a device of type T after that device has changed.
 */
package nl.daldevio.android.kitchen.control.base;

import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public interface DeviceChangedCallBack<T extends KitchenDevice>
{

    public void deviceChanged(T device);

}
