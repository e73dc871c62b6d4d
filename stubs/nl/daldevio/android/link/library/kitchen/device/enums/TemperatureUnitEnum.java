// Stand-in for the maker's device model library: TemperatureUnitEnum, the kettle's display unit.
package nl.daldevio.android.link.library.kitchen.device.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The unit the kettle shows temperatures in (state "temperatureUnit"; temperatures themselves are
 * always sent in Celsius). The JSON wire value is the constant's name and toString() returns it, so
 * a mapper that reads and writes enums through toString() sees the same values. The same value
 * arrives in push messages ("temperature_unit"), read with {@link #fromString(String)}.
 */
public enum TemperatureUnitEnum {
    Celsius,
    Fahrenheit,
    Unknown;

    @JsonValue
    @Override
    public String toString() {
        return name();
    }

    /**
     * Reads a wire value, ignoring case. Null or a value this library does not know gives Unknown,
     * never null.
     */
    @JsonCreator
    public static TemperatureUnitEnum fromString(String value) {
        for (TemperatureUnitEnum constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return Unknown;
    }
}
