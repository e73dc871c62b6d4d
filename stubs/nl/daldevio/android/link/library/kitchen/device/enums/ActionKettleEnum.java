// Stand-in for the maker's device model library: ActionKettleEnum, a command for a kettle.
package nl.daldevio.android.link.library.kitchen.device.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A command for a kettle (state "action"; the appliance carries it out and clears it, so null
 * means no command). The JSON wire value is the constant's name and toString() returns it, so a
 * mapper that reads and writes enums through toString() sees the same values. Reading ignores
 * case; a value this library does not know reads as null.
 */
public enum ActionKettleEnum {
    Start,
    Stop,
    KeepWarm;

    @JsonValue
    @Override
    public String toString() {
        return name();
    }

    @JsonCreator
    static ActionKettleEnum fromValue(String value) {
        for (ActionKettleEnum constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }
}
