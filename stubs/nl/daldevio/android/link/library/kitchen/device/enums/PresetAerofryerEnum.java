// Stand-in for the maker's device model library: PresetAerofryerEnum, the aerofryer's selected program.
package nl.daldevio.android.link.library.kitchen.device.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The aerofryer's selected program (state "preset"): none, one of its two own slots, or a food
 * preset. The JSON wire value is the constant's name and toString() returns it, so a mapper that
 * reads and writes enums through toString() sees the same values. Reading ignores case; a value
 * this library does not know reads as null.
 */
public enum PresetAerofryerEnum {
    None,
    One,
    Two,
    Fries,
    Chicken,
    Pie,
    Bread,
    Meat,
    Fish;

    @JsonValue
    @Override
    public String toString() {
        return name();
    }

    @JsonCreator
    static PresetAerofryerEnum fromValue(String value) {
        for (PresetAerofryerEnum constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }
}
