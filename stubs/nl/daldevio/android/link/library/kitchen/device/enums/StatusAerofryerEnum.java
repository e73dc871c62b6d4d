// Stand-in for the maker's device model library: StatusAerofryerEnum, what an aerofryer is doing.
package nl.daldevio.android.link.library.kitchen.device.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * What an aerofryer is doing (state "status", set by the appliance). The JSON wire value is the
 * constant's name and toString() returns it, so a mapper that reads and writes enums through
 * toString() sees the same values. Reading ignores case; a value this library does not know reads
 * as Unknown.
 */
public enum StatusAerofryerEnum {
    Standby,
    Idle,
    Cooking,
    CookingPaused,
    FinishedCooking,
    KeepingWarm,
    KeepingWarmPaused,
    FinishedKeepingWarm,
    Cooling,
    FinishedCooling,
    Unknown;

    @JsonValue
    @Override
    public String toString() {
        return name();
    }

    @JsonCreator
    static StatusAerofryerEnum fromValue(String value) {
        for (StatusAerofryerEnum constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return Unknown;
    }
}
