// Stand-in for the maker's device model library: Kettle, an appliance with a KettleState.
package nl.daldevio.android.link.library.kitchen.device.types;

import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.device.state.KettleState;

/**
 * A kettle ("type":"Kettle", identifiers "kettle/&lt;serial&gt;").
 */
public class Kettle extends KitchenDevice<KettleState> {

    private static final long serialVersionUID = 1L;

    public Kettle() {
        this.type = AuthGatewayTypeEnum.Kettle;
    }

    /**
     * A deep copy of the kettle, with a state of its own; null gives null.
     */
    public static Kettle deepClone(Kettle device) {
        return (Kettle) KitchenDevice.deepClone(device);
    }
}
