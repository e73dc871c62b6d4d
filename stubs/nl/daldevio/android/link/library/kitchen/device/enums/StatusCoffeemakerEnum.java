// Stand-in for the maker's device model library: StatusCoffeemakerEnum, what a coffeemaker is doing.
package nl.daldevio.android.link.library.kitchen.device.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * What a coffeemaker is doing (state "status", set by the appliance). The JSON wire value is the
 * constant's name and toString() returns it, so a mapper that reads and writes enums through
 * toString() sees the same values. Reading ignores case; a value this library does not know reads
 * as Unknown.
 */
public enum StatusCoffeemakerEnum {
    On,
    Brewing,
    FinishedBrewing,
    KeepingWarm,
    FinishedKeepingWarm,
    Unknown;

    @JsonValue
    @Override
    public String toString() {
        return name();
    }

    @JsonCreator
    static StatusCoffeemakerEnum fromValue(String value) {
        for (StatusCoffeemakerEnum constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return Unknown;
    }
}
