// Stand-in for the maker's device model library: ActionAerofryerEnum, a command for an aerofryer.
package nl.daldevio.android.link.library.kitchen.device.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A command for an aerofryer (state "action"; the appliance carries it out and clears it, so null
 * means no command). The JSON wire value is the constant's name and toString() returns it, so a
 * mapper that reads and writes enums through toString() sees the same values. Reading ignores
 * case; a value this library does not know reads as null.
 */
public enum ActionAerofryerEnum {
    Wake,
    Start,
    Stop,
    KeepWarm;

    @JsonValue
    @Override
    public String toString() {
        return name();
    }

    @JsonCreator
    static ActionAerofryerEnum fromValue(String value) {
        for (ActionAerofryerEnum constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }
}
