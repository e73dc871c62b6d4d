/*
 * Supplies the aerofryer's brand, name, icon and image resources and its factory-reset and
 * time-reset values, overriding every default-helper method. DeviceHelpers returns it for the
 * Aerofryer type. Its time-reset value is 6, where the other helpers return 15.
 */
package nl.daldevio.android.kitchen.device;

import nl.daldevio.android.kitchen.R;

public class AerofryerHelper extends DefaultDeviceHelper {
    @Override
    public int getDeviceBrandResource() {
        return R.string.device_branch_princess;
    }

    @Override
    public int getDeviceHeaderResource() {
        return R.string.device_name_aerofryer;
    }

    @Override
    public int getDeviceNameResource() {
        return R.string.device_name_aerofryer;
    }

    @Override
    public int getDeviceIconResource() {
        return R.drawable.ic_aerofryer;
    }

    @Override
    public int getDeviceImageResource() {
        return R.drawable.image_aerofryer;
    }

    @Override
    public int getFactoryResetResource() {
        return R.string.timer;
    }

    @Override
    public int getTimeResetResource() {
        return 6;
    }
}
