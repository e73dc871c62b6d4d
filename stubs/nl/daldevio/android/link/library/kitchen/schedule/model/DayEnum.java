// Stand-in for the maker's device model library: DayEnum, the days of the week a schedule runs on.
package nl.daldevio.android.link.library.kitchen.schedule.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A day of the week, Monday first (the app relies on this order). The JSON wire value is the
 * constant's name, e.g. "Monday"; a value this library does not know reads as null.
 */
public enum DayEnum {
    Monday,
    Tuesday,
    Wednesday,
    Thursday,
    Friday,
    Saturday,
    Sunday;

    @JsonValue
    @Override
    public String toString() {
        return name();
    }

    @JsonCreator
    static DayEnum fromValue(String value) {
        for (DayEnum constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }
}
