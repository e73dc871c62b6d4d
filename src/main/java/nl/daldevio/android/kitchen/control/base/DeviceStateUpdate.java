/*
 * Sends a JSON Patch, a list of edit operations, to change the given device's state.
 */
package nl.daldevio.android.kitchen.control.base;

import com.github.fge.jsonpatch.JsonPatch;

import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public interface DeviceStateUpdate<T extends KitchenDevice>
{

    public void sendDevicePatch(T device, JsonPatch patch);

}
