// Stand-in for the maker's device model library: ScheduleTaskModel, a scheduled task of an appliance.
package nl.daldevio.android.link.library.kitchen.schedule.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import nl.daldevio.android.link.library.kitchen.device.KitchenState;
import nl.daldevio.android.link.library.kitchen.device.state.AerofryerState;
import nl.daldevio.android.link.library.kitchen.device.state.CoffeemakerState;
import nl.daldevio.android.link.library.kitchen.device.state.KettleState;

/**
 * A task the cloud runs for an appliance: on the given days, at "on" it sets the appliance to
 * "state" (whose "action" starts it), and at "off" (if any) it stops it. JSON:
 * <pre>
 * {"id":"1","name":"Morning tea","on":{"event":"time","time":"07:00:00","offset":0},
 *  "days":["Monday","Friday"],"state":{"targetTemperature":80,"boilBeforeTarget":true,...}}
 * </pre>
 * "id" is given by the cloud. "state" carries no type: it is read as the KettleState,
 * CoffeemakerState or AerofryerState whose properties it has (a kettle's "boilBeforeTarget", a
 * coffeemaker's "coffeeStrength", ...).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleTaskModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("on")
    private ScheduleTaskEvent on;

    @JsonProperty("off")
    private ScheduleTaskEvent off;

    @JsonProperty("days")
    private List<DayEnum> days;

    @JsonProperty("state")
    @JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
    @JsonSubTypes({
            @JsonSubTypes.Type(KettleState.class),
            @JsonSubTypes.Type(CoffeemakerState.class),
            @JsonSubTypes.Type(AerofryerState.class)
    })
    private KitchenState state;

    public ScheduleTaskModel() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ScheduleTaskEvent getOn() {
        return on;
    }

    public void setOn(ScheduleTaskEvent on) {
        this.on = on;
    }

    public ScheduleTaskEvent getOff() {
        return off;
    }

    public void setOff(ScheduleTaskEvent off) {
        this.off = off;
    }

    public List<DayEnum> getDays() {
        return days;
    }

    public void setDays(List<DayEnum> days) {
        this.days = days;
    }

    public KitchenState getState() {
        return state;
    }

    public void setState(KitchenState state) {
        this.state = state;
    }

    /**
     * A deep copy of the task, with events, days and state of its own; null gives null.
     */
    public static ScheduleTaskModel deepClone(ScheduleTaskModel task) {
        if (task == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(task);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (ScheduleTaskModel) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy schedule task " + task.id, e);
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        ScheduleTaskModel rhs = (ScheduleTaskModel) object;
        return Objects.equals(id, rhs.id)
                && Objects.equals(name, rhs.name)
                && Objects.equals(on, rhs.on)
                && Objects.equals(off, rhs.off)
                && Objects.equals(days, rhs.days)
                && Objects.equals(state, rhs.state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, on, off, days, state);
    }

    @Override
    public String toString() {
        return "ScheduleTaskModel{id='" + id + "', name='" + name + "', on=" + on + ", off=" + off
                + ", days=" + days + ", state=" + state + "}";
    }
}
