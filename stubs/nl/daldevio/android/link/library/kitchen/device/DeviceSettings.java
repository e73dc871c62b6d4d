// Stand-in for the maker's device model library: DeviceSettings, an appliance's stored settings.
package nl.daldevio.android.link.library.kitchen.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The settings the cloud keeps for an appliance: {"timezone":"Europe/Amsterdam"}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceSettings {

    /** The appliance's time zone, a tz database ID. */
    @JsonProperty("timezone")
    private String timezone;

    public String getTimezone() {
        return timezone;
    }
}
