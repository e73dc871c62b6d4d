/*
 * Lists the devices of one group as text rows with a divider under each row except the last. Each
 * row gets the click listener from the constructor, and the device list can be replaced through
 * setDevices.
 */
package nl.daldevio.android.kitchen.settings.schedule.task.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public class SelectDeviceAdapter extends RecyclerView.Adapter<SelectDeviceViewHolder> {
  private static final String TAG = "SelectDeviceAdapter";

  private Context                   context;
  private List<KitchenDevice>  devices;
  private View.OnClickListener      onClickListener;

  public SelectDeviceAdapter(Context context, List<KitchenDevice> devices, View.OnClickListener onClickListener) {
    this.devices = new ArrayList<>();
    this.context = context;
    this.devices = devices;
    this.onClickListener = onClickListener;
  }

  @Override
  public SelectDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Uses the task row layout for each device row, inflated with the constructor's context.
    return new SelectDeviceViewHolder(
            LayoutInflater.from(context)
                          .inflate(R.layout.list_row_schedule_task, parent, false)
    );
  }

  @Override
  public void onBindViewHolder(SelectDeviceViewHolder holder, int position) {
    // The last flag hides the final divider: with 3 devices, positions 0 and 1 pass false and
    // position 2 passes true; an empty list has no binds at all.
    holder.update(devices.get(position), onClickListener, position == (devices.size() - 1));
  }

  @Override
  public int getItemCount() {
    // devices must be non-null; a group with a null list would fail here.
    return devices.size();
  }

  public List<KitchenDevice> getDevices() {
    return devices;
  }

  public void setDevices(List<KitchenDevice> devices) {
    this.devices = devices;
    // Replaces the list and redraws all rows.
    notifyDataSetChanged();
  }
}
