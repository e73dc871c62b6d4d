/*
 * Pairs a gateway type with the devices that belong to it, which is the data behind one group row.
 * It is Serializable so it can travel in Intent or Bundle extras. Equality and hashing cover both
 * fields, so two rows match only with the same type and equal device lists.
 */
package nl.daldevio.android.kitchen.settings.schedule.task.base;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public class DeviceRowModel implements Serializable {

  private AuthGatewayTypeEnum type;
  private List<KitchenDevice> devices;

  /**
   * Leaves both fields null until the setters run.
   */
  public DeviceRowModel() {
  }

  public DeviceRowModel(AuthGatewayTypeEnum type, List<KitchenDevice> devices) {
    this.type = type;
    this.devices = devices;
  }

  public AuthGatewayTypeEnum getType() {
    return type;
  }

  public void setType(AuthGatewayTypeEnum type) {
    this.type = type;
  }

  public List<KitchenDevice> getDevices() {
    return devices;
  }

  public void setDevices(List<KitchenDevice> devices) {
    this.devices = devices;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DeviceRowModel that = (DeviceRowModel) o;
    // The enum type is compared by identity; the lists use List.equals, which is order-sensitive,
    // so the same devices in another order are not equal.
    return type == that.type &&
           Objects.equals(devices, that.devices);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, devices);
  }

  @Override
  public String toString() {
    return "DeviceRowModel{" +
           "type=" + type +
           ", devices=" + devices +
           '}';
  }
}
