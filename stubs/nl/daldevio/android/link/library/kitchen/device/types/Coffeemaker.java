// Stand-in for the maker's device model library: Coffeemaker, an appliance with a CoffeemakerState.
package nl.daldevio.android.link.library.kitchen.device.types;

import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.device.state.CoffeemakerState;

/**
 * A coffeemaker ("type":"Coffeemaker", identifiers "coffeemaker/&lt;serial&gt;").
 */
public class Coffeemaker extends KitchenDevice<CoffeemakerState> {

    private static final long serialVersionUID = 1L;

    public Coffeemaker() {
        this.type = AuthGatewayTypeEnum.Coffeemaker;
    }

    /**
     * A deep copy of the coffeemaker, with a state of its own; null gives null.
     */
    public static Coffeemaker deepClone(Coffeemaker device) {
        return (Coffeemaker) KitchenDevice.deepClone(device);
    }
}
