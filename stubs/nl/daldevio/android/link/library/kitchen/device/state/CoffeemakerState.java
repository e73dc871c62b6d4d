// Stand-in for the maker's device model library: CoffeemakerState, the live state of a coffeemaker.
package nl.daldevio.android.link.library.kitchen.device.state;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import nl.daldevio.android.link.library.kitchen.device.KitchenState;
import nl.daldevio.android.link.library.kitchen.device.enums.ActionCoffeemakerEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.ClockFormatEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.CoffeeStrengthEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.StatusCoffeemakerEnum;

/**
 * The state of a coffeemaker. JSON properties: "status", "action", "timer", "timerEnabled",
 * "keepWarmEnabled", "keepWarmSetTime", "keepWarmRemainingTime", "coffeeStrength",
 * "timeSyncEnabled", "clockFormat". Times are in minutes. "status" and "keepWarmRemainingTime" come
 * from the appliance; "action" is a command the appliance carries out and then clears (null: no
 * command).
 */
public class CoffeemakerState extends KitchenState {

    private static final long serialVersionUID = 1L;

    @JsonProperty("status")
    private StatusCoffeemakerEnum status;

    @JsonProperty("action")
    private ActionCoffeemakerEnum action;

    @JsonProperty("timerEnabled")
    private Boolean timerEnabled;

    @JsonProperty("keepWarmEnabled")
    private Boolean keepWarmEnabled;

    @JsonProperty("keepWarmSetTime")
    private Integer keepWarmSetTime;

    @JsonProperty("keepWarmRemainingTime")
    private Integer keepWarmRemainingTime;

    @JsonProperty("coffeeStrength")
    private CoffeeStrengthEnum coffeeStrength;

    @JsonProperty("timeSyncEnabled")
    private Boolean timeSyncEnabled;

    @JsonProperty("clockFormat")
    private ClockFormatEnum clockFormat;

    public CoffeemakerState() {
    }

    public StatusCoffeemakerEnum getStatus() {
        return status;
    }

    public void setAction(ActionCoffeemakerEnum action) {
        this.action = action;
    }

    /**
     * @return whether the timer (see getTimer) starts brewing; false when not reported
     */
    public boolean deviceIsTimerEnabled() {
        return timerEnabled != null && timerEnabled;
    }

    public void setTimerEnabled(boolean timerEnabled) {
        this.timerEnabled = timerEnabled;
    }

    /**
     * @return whether to keep the coffee warm after brewing; false when not reported
     */
    public boolean deviceIsKeepWarmEnabled() {
        return keepWarmEnabled != null && keepWarmEnabled;
    }

    public void setKeepWarmEnabled(boolean keepWarmEnabled) {
        this.keepWarmEnabled = keepWarmEnabled;
    }

    public Integer getKeepWarmSetTime() {
        return keepWarmSetTime;
    }

    public void setKeepWarmSetTime(Integer keepWarmSetTime) {
        this.keepWarmSetTime = keepWarmSetTime;
    }

    public Integer getKeepWarmRemainingTime() {
        return keepWarmRemainingTime;
    }

    public CoffeeStrengthEnum getCoffeeStrength() {
        return coffeeStrength;
    }

    public void setCoffeeStrength(CoffeeStrengthEnum coffeeStrength) {
        this.coffeeStrength = coffeeStrength;
    }

    /**
     * @return whether the appliance sets its clock from the network; false when not reported
     */
    public boolean deviceIsTimeSyncEnabled() {
        return timeSyncEnabled != null && timeSyncEnabled;
    }

    public void setTimeSyncEnabled(boolean timeSyncEnabled) {
        this.timeSyncEnabled = timeSyncEnabled;
    }

    public ClockFormatEnum getClockFormat() {
        return clockFormat;
    }

    public void setClockFormat(ClockFormatEnum clockFormat) {
        this.clockFormat = clockFormat;
    }

    @Override
    public boolean equals(Object object) {
        if (!super.equals(object)) return false;

        CoffeemakerState rhs = (CoffeemakerState) object;
        return status == rhs.status
                && action == rhs.action
                && Objects.equals(timerEnabled, rhs.timerEnabled)
                && Objects.equals(keepWarmEnabled, rhs.keepWarmEnabled)
                && Objects.equals(keepWarmSetTime, rhs.keepWarmSetTime)
                && Objects.equals(keepWarmRemainingTime, rhs.keepWarmRemainingTime)
                && coffeeStrength == rhs.coffeeStrength
                && Objects.equals(timeSyncEnabled, rhs.timeSyncEnabled)
                && clockFormat == rhs.clockFormat;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), status, action, timerEnabled, keepWarmEnabled, keepWarmSetTime,
                keepWarmRemainingTime, coffeeStrength, timeSyncEnabled, clockFormat);
    }
}
