// Stand-in for the maker's device model library: AerofryerState, the live state of an aerofryer.
package nl.daldevio.android.link.library.kitchen.device.state;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import nl.daldevio.android.link.library.kitchen.device.KitchenState;
import nl.daldevio.android.link.library.kitchen.device.enums.ActionAerofryerEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.PresetAerofryerEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.StatusAerofryerEnum;

/**
 * The state of an aerofryer. JSON properties: "status", "action", "trayInserted",
 * "remainingTime", "targetTime", "targetTemperature", "enableKeepWarm", "keepWarmTime",
 * "keepWarmTemperature", "preset", "presetConfig1".."presetConfig8" (and "timer"). Times are in
 * minutes, temperatures in Celsius. "status" and "remainingTime" come from the appliance;
 * "action" is a command the appliance carries out and then clears (null: no command).
 */
public class AerofryerState extends KitchenState {

    private static final long serialVersionUID = 1L;

    @JsonProperty("status")
    private StatusAerofryerEnum status;

    @JsonProperty("action")
    private ActionAerofryerEnum action;

    @JsonProperty("trayInserted")
    private Boolean trayInserted;

    @JsonProperty("remainingTime")
    private Integer remainingTime;

    @JsonProperty("targetTime")
    private Integer targetTime;

    @JsonProperty("targetTemperature")
    private Integer targetTemperature;

    @JsonProperty("enableKeepWarm")
    private Boolean enableKeepWarm;

    @JsonProperty("keepWarmTime")
    private Integer keepWarmTime;

    @JsonProperty("keepWarmTemperature")
    private Integer keepWarmTemperature;

    @JsonProperty("preset")
    private PresetAerofryerEnum preset;

    @JsonProperty("presetConfig1")
    private AerofryerPresetConfig presetConfig1;

    @JsonProperty("presetConfig2")
    private AerofryerPresetConfig presetConfig2;

    @JsonProperty("presetConfig3")
    private AerofryerPresetConfig presetConfig3;

    @JsonProperty("presetConfig4")
    private AerofryerPresetConfig presetConfig4;

    @JsonProperty("presetConfig5")
    private AerofryerPresetConfig presetConfig5;

    @JsonProperty("presetConfig6")
    private AerofryerPresetConfig presetConfig6;

    @JsonProperty("presetConfig7")
    private AerofryerPresetConfig presetConfig7;

    @JsonProperty("presetConfig8")
    private AerofryerPresetConfig presetConfig8;

    public AerofryerState() {
    }

    public StatusAerofryerEnum getStatus() {
        return status;
    }

    public ActionAerofryerEnum getAction() {
        return action;
    }

    public void setAction(ActionAerofryerEnum action) {
        this.action = action;
    }

    /**
     * @return whether the basket is in; false when not reported
     */
    public boolean deviceIsTrayInserted() {
        return trayInserted != null && trayInserted;
    }

    /**
     * @return minutes left of the running program
     */
    public Integer getRemainingTime() {
        return remainingTime;
    }

    public Integer getTargetTime() {
        return targetTime;
    }

    public void setTargetTime(Integer targetTime) {
        this.targetTime = targetTime;
    }

    public Integer getTargetTemperature() {
        return targetTemperature;
    }

    public void setTargetTemperature(Integer targetTemperature) {
        this.targetTemperature = targetTemperature;
    }

    /**
     * @return whether to keep warm after cooking; null when not reported
     */
    public Boolean isEnableKeepWarm() {
        return enableKeepWarm;
    }

    /**
     * @return whether to keep warm after cooking; false when not reported
     */
    public boolean deviceIsEnableKeepWarm() {
        return enableKeepWarm != null && enableKeepWarm;
    }

    public void setEnableKeepWarm(Boolean enableKeepWarm) {
        this.enableKeepWarm = enableKeepWarm;
    }

    public Integer getKeepWarmTime() {
        return keepWarmTime;
    }

    public void setKeepWarmTime(Integer keepWarmTime) {
        this.keepWarmTime = keepWarmTime;
    }

    public Integer getKeepWarmTemperature() {
        return keepWarmTemperature;
    }

    public void setKeepWarmTemperature(Integer keepWarmTemperature) {
        this.keepWarmTemperature = keepWarmTemperature;
    }

    public PresetAerofryerEnum getPreset() {
        return preset;
    }

    public void setPreset(PresetAerofryerEnum preset) {
        this.preset = preset;
    }

    public AerofryerPresetConfig getPresetConfig1() {
        return presetConfig1;
    }

    public void setPresetConfig1(AerofryerPresetConfig presetConfig1) {
        this.presetConfig1 = presetConfig1;
    }

    public AerofryerPresetConfig getPresetConfig2() {
        return presetConfig2;
    }

    public void setPresetConfig2(AerofryerPresetConfig presetConfig2) {
        this.presetConfig2 = presetConfig2;
    }

    public AerofryerPresetConfig getPresetConfig3() {
        return presetConfig3;
    }

    public void setPresetConfig3(AerofryerPresetConfig presetConfig3) {
        this.presetConfig3 = presetConfig3;
    }

    public AerofryerPresetConfig getPresetConfig4() {
        return presetConfig4;
    }

    public void setPresetConfig4(AerofryerPresetConfig presetConfig4) {
        this.presetConfig4 = presetConfig4;
    }

    public AerofryerPresetConfig getPresetConfig5() {
        return presetConfig5;
    }

    public void setPresetConfig5(AerofryerPresetConfig presetConfig5) {
        this.presetConfig5 = presetConfig5;
    }

    public AerofryerPresetConfig getPresetConfig6() {
        return presetConfig6;
    }

    public void setPresetConfig6(AerofryerPresetConfig presetConfig6) {
        this.presetConfig6 = presetConfig6;
    }

    public AerofryerPresetConfig getPresetConfig7() {
        return presetConfig7;
    }

    public void setPresetConfig7(AerofryerPresetConfig presetConfig7) {
        this.presetConfig7 = presetConfig7;
    }

    public AerofryerPresetConfig getPresetConfig8() {
        return presetConfig8;
    }

    public void setPresetConfig8(AerofryerPresetConfig presetConfig8) {
        this.presetConfig8 = presetConfig8;
    }

    @Override
    public boolean equals(Object object) {
        if (!super.equals(object)) return false;

        AerofryerState rhs = (AerofryerState) object;
        return status == rhs.status
                && action == rhs.action
                && Objects.equals(trayInserted, rhs.trayInserted)
                && Objects.equals(remainingTime, rhs.remainingTime)
                && Objects.equals(targetTime, rhs.targetTime)
                && Objects.equals(targetTemperature, rhs.targetTemperature)
                && Objects.equals(enableKeepWarm, rhs.enableKeepWarm)
                && Objects.equals(keepWarmTime, rhs.keepWarmTime)
                && Objects.equals(keepWarmTemperature, rhs.keepWarmTemperature)
                && preset == rhs.preset
                && Objects.equals(presetConfig1, rhs.presetConfig1)
                && Objects.equals(presetConfig2, rhs.presetConfig2)
                && Objects.equals(presetConfig3, rhs.presetConfig3)
                && Objects.equals(presetConfig4, rhs.presetConfig4)
                && Objects.equals(presetConfig5, rhs.presetConfig5)
                && Objects.equals(presetConfig6, rhs.presetConfig6)
                && Objects.equals(presetConfig7, rhs.presetConfig7)
                && Objects.equals(presetConfig8, rhs.presetConfig8);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), status, action, trayInserted, remainingTime, targetTime,
                targetTemperature, enableKeepWarm, keepWarmTime, keepWarmTemperature, preset,
                presetConfig1, presetConfig2, presetConfig3, presetConfig4, presetConfig5, presetConfig6,
                presetConfig7, presetConfig8);
    }
}
