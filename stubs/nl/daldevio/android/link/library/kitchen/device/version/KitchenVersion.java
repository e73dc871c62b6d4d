// Stand-in for the maker's device model library: KitchenVersion, an appliance's firmware version.
package nl.daldevio.android.link.library.kitchen.device.version;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The firmware an appliance runs: {"version":"1.2.3"}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class KitchenVersion {

    @JsonProperty("version")
    private String version;

    public String getVersion() {
        return version;
    }
}
