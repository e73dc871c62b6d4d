/*
 * Pairs one kitchen device with the list of schedule tasks shown under it in the overview. Because
 * it is Serializable, serializing a row also needs the device and task objects to be serializable.
 * Equality and hash code are built from both fields, so two rows count as equal when their devices
 * are equal and their task lists hold equal tasks in the same order.
 */
package nl.daldevio.android.kitchen.settings.schedule.overview.base;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskModel;

public class ScheduleRowModel implements Serializable {

    private KitchenDevice device;
    private List<ScheduleTaskModel> scheduleTasks;

    /**
     * Leaves both fields null. Both must be set before the row is bound, because the view holder
     * and task adapter dereference them.
     */
    public ScheduleRowModel() {
    }

    public ScheduleRowModel(KitchenDevice device, List<ScheduleTaskModel> scheduleTasks) {
        this.device = device;
        // The list is stored as given, so the task adapter built on it shares it with whoever
        // passed it in.
        this.scheduleTasks = scheduleTasks;
    }

    public KitchenDevice getDevice() {
        return device;
    }

    public void setDevice(KitchenDevice device) {
        this.device = device;
    }

    public List<ScheduleTaskModel> getScheduleTasks() {
        return scheduleTasks;
    }

    public void setScheduleTasks(List<ScheduleTaskModel> scheduleTasks) {
        this.scheduleTasks = scheduleTasks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScheduleRowModel that = (ScheduleRowModel) o;
        return Objects.equals(device, that.device) &&
                Objects.equals(scheduleTasks, that.scheduleTasks);
    }

    @Override
    public int hashCode() {

        // The hash follows the task list's contents. A row used as a hash key must not have its
        // list changed while it is stored.
        return Objects.hash(device, scheduleTasks);
    }

    @Override
    public String toString() {
        return "ScheduleRowModel{" +
                "device=" + device +
                ", scheduleTasks=" + scheduleTasks +
                '}';
    }
}
