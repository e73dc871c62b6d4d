// Stand-in for the maker's device model library: EventEnum, what a schedule event is tied to.
package nl.daldevio.android.link.library.kitchen.schedule.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * What a schedule event is tied to: a time of day, or sunrise or sunset (with an offset). The JSON
 * wire value is the constant's name ("time", "sunrise", "sunset"); a value this library does not
 * know reads as unknown.
 */
public enum EventEnum {
    time,
    sunrise,
    sunset,
    unknown;

    /**
     * @return the event's word as shown in texts ("At %s"), e.g. "sunrise"
     */
    public String getTypeString() {
        return name();
    }

    @JsonValue
    @Override
    public String toString() {
        return name();
    }

    @JsonCreator
    static EventEnum fromValue(String value) {
        for (EventEnum constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return unknown;
    }
}
