/*
 * Supplies the kettle's brand, name, icon and image resources; DeviceHelpers returns it for the
 * Kettle type. Unlike the other helpers, its factory-reset resource is the keep-warm status string
 * rather than the timer string, and its time-reset value stays 15.
 */
package nl.daldevio.android.kitchen.device;

import nl.daldevio.android.kitchen.R;

public class KettleHelper extends DefaultDeviceHelper {
    @Override
    public int getDeviceBrandResource() {
        return R.string.device_branch_princess;
    }

    @Override
    public int getDeviceHeaderResource() {
        return R.string.device_name_kettle;
    }

    @Override
    public int getDeviceNameResource() {
        return R.string.device_name_kettle;
    }

    @Override
    public int getDeviceIconResource() {
        return R.drawable.ic_kettle;
    }

    @Override
    public int getDeviceImageResource() {
        return R.drawable.image_kettle;
    }

    @Override
    public int getFactoryResetResource() {
        return R.string.status_keep_warm;
    }

    @Override
    public int getTimeResetResource() {
        return 15;
    }
}
