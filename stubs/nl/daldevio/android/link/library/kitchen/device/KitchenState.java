// Stand-in for the maker's device model library: KitchenState, the base of every appliance state.
package nl.daldevio.android.link.library.kitchen.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.util.Objects;

import nl.daldevio.android.link.library.base.LibObjectMapper;

/**
 * The live state of an appliance, the "state" object of a device in JSON. Its properties are the
 * bean names of the getters (camelCase); a null value is left out and means "not reported".
 * Subclasses hold the properties of one kind of appliance.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class KitchenState implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Timer as a time of day, in minutes after midnight; 0 means no timer. */
    @JsonProperty("timer")
    private Integer timer;

    public Integer getTimer() {
        return timer;
    }

    public void setTimer(Integer timer) {
        this.timer = timer;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        return Objects.equals(timer, ((KitchenState) object).timer);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(timer);
    }

    @Override
    public String toString() {
        try {
            return getClass().getSimpleName() + LibObjectMapper.getInstance().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return getClass().getSimpleName() + "{?}";
        }
    }
}
