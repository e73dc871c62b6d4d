// Stand-in for the maker's cloud client library: the account's appliance list plus a fresh link challenge.
package nl.daldevio.android.link.library.easyonline.v1.gateway.response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

/**
 * Built by EasyOnlineRequestHandler.requestDevices from {"devices":[...],"deviceLinkChallenge":".."}.
 * Each device is already read into its typed class (Aerofryer, Coffeemaker, Kettle), so the
 * entries are KitchenDevice instances.
 */
public class EasyOnlineDevicesResponse {

    private final AuthGatewayModel[] devices;
    private final String deviceLinkChallenge;

    public EasyOnlineDevicesResponse(AuthGatewayModel[] devices, String deviceLinkChallenge) {
        this.devices = devices;
        this.deviceLinkChallenge = deviceLinkChallenge;
    }

    public AuthGatewayModel[] getDevices() {
        return devices;
    }

    /** The appliances of the given types, as KitchenDevice subclasses (DeviceDataSource.initialize). */
    public List<KitchenDevice> getDevices(AuthGatewayTypeEnum[] types) {
        List<AuthGatewayTypeEnum> wanted = Arrays.asList(types);
        List<KitchenDevice> result = new ArrayList<>();
        for (AuthGatewayModel device : devices) {
            if (device instanceof KitchenDevice && wanted.contains(device.getType())) {
                result.add((KitchenDevice) device);
            }
        }
        return result;
    }

    /** Challenge the appliance must sign during setup (see linkApplianceToAccountWithChallenge). */
    public String getDeviceLinkChallenge() {
        return deviceLinkChallenge;
    }
}
