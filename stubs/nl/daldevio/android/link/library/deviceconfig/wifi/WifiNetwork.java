// Stand-in for the maker's cloud client library: a Wi-Fi network as an appliance in setup mode sees it ({"name", "strength" 0..100}).
package nl.daldevio.android.link.library.deviceconfig.wifi;

import java.io.Serializable;

public class WifiNetwork implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int strength;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Signal strength from 0 (weakest) to 100 (strongest). */
    public int getStrength() {
        return strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }
}
