// Stand-in for the maker's device model library: ScheduleTaskEvent, when a schedule switches.
package nl.daldevio.android.link.library.kitchen.schedule.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.joda.time.LocalTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

/**
 * The moment a schedule task switches on or off: at a time of day ("event":"time" with "time") or
 * at sunrise or sunset, shifted by "offset" minutes (negative: before). JSON:
 * {"event":"time","time":"07:30:00","offset":0}; the time is "HH:mm:ss".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleTaskEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("event")
    private EventEnum event;

    @JsonProperty("time")
    @JsonSerialize(using = TimeSerializer.class)
    @JsonDeserialize(using = TimeDeserializer.class)
    private LocalTime time;

    /** Minutes after (positive) or before (negative) sunrise or sunset. */
    @JsonProperty("offset")
    private int offset;

    public ScheduleTaskEvent() {
    }

    public EventEnum getEvent() {
        return event;
    }

    public void setEvent(EventEnum event) {
        this.event = event;
    }

    @JsonSerialize(using = TimeSerializer.class)
    public LocalTime getTime() {
        return time;
    }

    @JsonDeserialize(using = TimeDeserializer.class)
    public void setTime(LocalTime time) {
        this.time = time;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * @return whether this is a time-of-day event that has its time
     */
    public boolean hasValidTime() {
        return event == EventEnum.time && time != null;
    }

    /**
     * @return whether this is a sunrise or sunset event, the ones the offset applies to
     */
    public boolean hasValidOffset() {
        return event == EventEnum.sunrise || event == EventEnum.sunset;
    }

    /**
     * A deep copy of the event; null gives null.
     */
    public static ScheduleTaskEvent deepClone(ScheduleTaskEvent event) {
        if (event == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(event);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (ScheduleTaskEvent) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy a schedule event", e);
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        ScheduleTaskEvent rhs = (ScheduleTaskEvent) object;
        return offset == rhs.offset
                && event == rhs.event
                && Objects.equals(time, rhs.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(event, time, offset);
    }

    @Override
    public String toString() {
        return "ScheduleTaskEvent{event=" + event + ", time=" + time + ", offset=" + offset + "}";
    }

    /** Writes a time of day as "HH:mm:ss". */
    static final class TimeSerializer extends JsonSerializer<LocalTime> {
        @Override
        public void serialize(LocalTime value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            generator.writeString(value.toString("HH:mm:ss"));
        }
    }

    /** Reads a time of day written as "HH:mm" or "HH:mm:ss". */
    static final class TimeDeserializer extends JsonDeserializer<LocalTime> {
        @Override
        public LocalTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            String text = parser.getValueAsString();
            if (text == null || text.trim().isEmpty()) {
                return null;
            }
            try {
                return LocalTime.parse(text.trim());
            } catch (IllegalArgumentException e) {
                return (LocalTime) context.handleWeirdStringValue(LocalTime.class, text, "not a time of day (HH:mm:ss)");
            }
        }
    }
}
