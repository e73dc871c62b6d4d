/*
 * Fallback helper that DeviceHelpers returns for a null device or for any type without its own
 * helper. It uses a generic name and the same kitchen-devices drawable for both icon and image.
 * The three device-specific helpers extend it and override every method.
 */
package nl.daldevio.android.kitchen.device;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public class DefaultDeviceHelper<T extends KitchenDevice> extends DeviceHelper<T> {
    @Override
    public int getDeviceBrandResource() {
        return R.string.device_branch_princess;
    }

    @Override
    public int getDeviceHeaderResource() {
        return R.string.device_name_generic;
    }

    @Override
    public int getDeviceNameResource() {
        return R.string.device_name_generic;
    }

    @Override
    public int getDeviceIconResource() {
        return R.drawable.ic_kitchen_devices;
    }

    @Override
    public int getDeviceImageResource() {
        return R.drawable.ic_kitchen_devices;
    }

    @Override
    public int getFactoryResetResource() {
        return R.string.timer;
    }

    @Override
    public int getTimeResetResource() {
        return 15;
    }
}
