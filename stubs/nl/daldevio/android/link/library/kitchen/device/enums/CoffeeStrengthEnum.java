// Stand-in for the maker's device model library: CoffeeStrengthEnum, the coffeemaker's brew strength.
package nl.daldevio.android.link.library.kitchen.device.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The coffeemaker's brew strength (state "coffeeStrength"). The JSON wire value is the constant's
 * name and toString() returns it, so a mapper that reads and writes enums through toString() sees
 * the same values. Reading ignores case; a value this library does not know reads as Unknown.
 */
public enum CoffeeStrengthEnum {
    Regular,
    Strong,
    Unknown;

    @JsonValue
    @Override
    public String toString() {
        return name();
    }

    @JsonCreator
    static CoffeeStrengthEnum fromValue(String value) {
        for (CoffeeStrengthEnum constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return Unknown;
    }
}
