// Stand-in for the maker's device model library: AerofryerPresetConfig, a saved aerofryer program.
package nl.daldevio.android.link.library.kitchen.device.state;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * The settings kept in one of the aerofryer's preset slots (state "presetConfig1".."presetConfig8"):
 * {"targetTime":12,"targetTemperature":180,"enableKeepWarm":1,"keepWarmTime":10,
 * "keepWarmTemperature":80}. Times in minutes, temperatures in Celsius; enableKeepWarm is 1 or 0.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AerofryerPresetConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("targetTime")
    private Integer targetTime;

    @JsonProperty("targetTemperature")
    private Integer targetTemperature;

    @JsonProperty("enableKeepWarm")
    private Integer enableKeepWarm;

    @JsonProperty("keepWarmTime")
    private Integer keepWarmTime;

    @JsonProperty("keepWarmTemperature")
    private Integer keepWarmTemperature;

    public AerofryerPresetConfig() {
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
     * @param enableKeepWarm 1 to keep warm after cooking, 0 not to
     */
    public void setEnableKeepWarm(Integer enableKeepWarm) {
        this.enableKeepWarm = enableKeepWarm;
    }

    public void setKeepWarmTime(Integer keepWarmTime) {
        this.keepWarmTime = keepWarmTime;
    }

    public void setKeepWarmTemperature(Integer keepWarmTemperature) {
        this.keepWarmTemperature = keepWarmTemperature;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        AerofryerPresetConfig rhs = (AerofryerPresetConfig) object;
        return Objects.equals(targetTime, rhs.targetTime)
                && Objects.equals(targetTemperature, rhs.targetTemperature)
                && Objects.equals(enableKeepWarm, rhs.enableKeepWarm)
                && Objects.equals(keepWarmTime, rhs.keepWarmTime)
                && Objects.equals(keepWarmTemperature, rhs.keepWarmTemperature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(targetTime, targetTemperature, enableKeepWarm, keepWarmTime, keepWarmTemperature);
    }
}
