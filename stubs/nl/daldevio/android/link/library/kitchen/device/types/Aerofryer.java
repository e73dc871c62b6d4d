// Stand-in for the maker's device model library: Aerofryer, an appliance with a AerofryerState.
package nl.daldevio.android.link.library.kitchen.device.types;

import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.device.state.AerofryerState;

/**
 * A aerofryer ("type":"Aerofryer", identifiers "aerofryer/&lt;serial&gt;").
 */
public class Aerofryer extends KitchenDevice<AerofryerState> {

    private static final long serialVersionUID = 1L;

    public Aerofryer() {
        this.type = AuthGatewayTypeEnum.Aerofryer;
    }

    /**
     * A deep copy of the aerofryer, with a state of its own; null gives null.
     */
    public static Aerofryer deepClone(Aerofryer device) {
        return (Aerofryer) KitchenDevice.deepClone(device);
    }
}
