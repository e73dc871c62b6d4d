// Stand-in for the maker's device model library: ClockFormatEnum, the coffeemaker's clock display.
package nl.daldevio.android.link.library.kitchen.device.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The coffeemaker's clock display (state "clockFormat"): 12 or 24 hours. The JSON wire value is
 * the constant's name and toString() returns it, so a mapper that reads and writes enums through
 * toString() sees the same values. Reading ignores case; a value this library does not know reads
 * as Unknown.
 */
public enum ClockFormatEnum {
    hour12,
    hour24,
    Unknown;

    @JsonValue
    @Override
    public String toString() {
        return name();
    }

    @JsonCreator
    static ClockFormatEnum fromValue(String value) {
        for (ClockFormatEnum constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return Unknown;
    }
}
