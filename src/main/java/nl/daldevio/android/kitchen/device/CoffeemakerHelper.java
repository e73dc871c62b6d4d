/*
 * Supplies the coffeemaker's brand, name, icon and image resources plus its factory-reset and
 * time-reset values. DeviceHelpers returns it for the Coffeemaker type. The header and the name
 * share one string, and the values differ from the default helper only in name and images.
 */
package nl.daldevio.android.kitchen.device;

import nl.daldevio.android.kitchen.R;

public class CoffeemakerHelper extends DefaultDeviceHelper {
    @Override
    public int getDeviceBrandResource() {
        return R.string.device_branch_princess;
    }

    @Override
    public int getDeviceHeaderResource() {
        return R.string.device_name_coffeemaker;
    }

    @Override
    public int getDeviceNameResource() {
        return R.string.device_name_coffeemaker;
    }

    @Override
    public int getDeviceIconResource() {
        return R.drawable.ic_coffeemaker;
    }

    @Override
    public int getDeviceImageResource() {
        return R.drawable.image_coffeemaker;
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
