// Stand-in for the maker's device model library: KettleState, the live state of a kettle.
package nl.daldevio.android.link.library.kitchen.device.state;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import nl.daldevio.android.link.library.kitchen.device.KitchenState;
import nl.daldevio.android.link.library.kitchen.device.enums.ActionKettleEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.StatusKettleEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.TemperatureUnitEnum;

/**
 * The state of a kettle. JSON properties: "status", "action", "temperatureUnit",
 * "targetTemperature", "currentTemperature", "boilBeforeTarget", "keepWarmEnabled",
 * "keepWarmSetTime", "keepWarmRemainingTime" (and "timer"). Temperatures are in Celsius whatever
 * the display unit, times in minutes. "status", "currentTemperature" and "keepWarmRemainingTime"
 * come from the appliance; "action" is a command the appliance carries out and then clears (null:
 * no command).
 */
public class KettleState extends KitchenState {

    private static final long serialVersionUID = 1L;

    @JsonProperty("status")
    private StatusKettleEnum status;

    @JsonProperty("action")
    private ActionKettleEnum action;

    @JsonProperty("temperatureUnit")
    private TemperatureUnitEnum temperatureUnit;

    @JsonProperty("targetTemperature")
    private Integer targetTemperature;

    @JsonProperty("currentTemperature")
    private Integer currentTemperature;

    @JsonProperty("boilBeforeTarget")
    private Boolean boilBeforeTarget;

    @JsonProperty("keepWarmEnabled")
    private Boolean keepWarmEnabled;

    @JsonProperty("keepWarmSetTime")
    private Integer keepWarmSetTime;

    @JsonProperty("keepWarmRemainingTime")
    private Integer keepWarmRemainingTime;

    public KettleState() {
    }

    public StatusKettleEnum getStatus() {
        return status;
    }

    public ActionKettleEnum getAction() {
        return action;
    }

    public void setAction(ActionKettleEnum action) {
        this.action = action;
    }

    public TemperatureUnitEnum getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(TemperatureUnitEnum temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public Integer getTargetTemperature() {
        return targetTemperature;
    }

    public void setTargetTemperature(Integer targetTemperature) {
        this.targetTemperature = targetTemperature;
    }

    public Integer getCurrentTemperature() {
        return currentTemperature;
    }

    /**
     * @return whether the water is boiled first and then cools down to the target; false when not
     * reported
     */
    public boolean deviceIsBoilBeforeTarget() {
        return boilBeforeTarget != null && boilBeforeTarget;
    }

    public void setBoilBeforeTarget(boolean boilBeforeTarget) {
        this.boilBeforeTarget = boilBeforeTarget;
    }

    /**
     * @return whether the water is kept at the target after heating; false when not reported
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

    @Override
    public boolean equals(Object object) {
        if (!super.equals(object)) return false;

        KettleState rhs = (KettleState) object;
        return status == rhs.status
                && action == rhs.action
                && temperatureUnit == rhs.temperatureUnit
                && Objects.equals(targetTemperature, rhs.targetTemperature)
                && Objects.equals(currentTemperature, rhs.currentTemperature)
                && Objects.equals(boilBeforeTarget, rhs.boilBeforeTarget)
                && Objects.equals(keepWarmEnabled, rhs.keepWarmEnabled)
                && Objects.equals(keepWarmSetTime, rhs.keepWarmSetTime)
                && Objects.equals(keepWarmRemainingTime, rhs.keepWarmRemainingTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), status, action, temperatureUnit, targetTemperature, currentTemperature,
                boilBeforeTarget, keepWarmEnabled, keepWarmSetTime, keepWarmRemainingTime);
    }
}
