/*
 * Shows one row per device group, each with its own nested list of devices. The same click
 * listener is passed down through each group row into every nested device row. The list can be
 * swapped at runtime through setDeviceRows, which redraws all rows.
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
import nl.daldevio.android.kitchen.settings.schedule.task.base.DeviceRowModel;

public class DeviceRowAdapter extends RecyclerView.Adapter<DeviceRowViewHolder> {
  private static final String TAG = "DeviceRowAdapter";

  private Context                   context;
  private List<DeviceRowModel>      deviceRows;
  private View.OnClickListener      onClickListener;

  public DeviceRowAdapter(Context context, List<DeviceRowModel> deviceRows, View.OnClickListener onClickListener) {
    this.deviceRows = new ArrayList<>();
    this.context = context;
    this.deviceRows = deviceRows;
    this.onClickListener = onClickListener;
  }

  @Override
  public DeviceRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Inflates with the context given to the constructor; attachToRoot is false because
    // RecyclerView attaches the row itself.
    return new DeviceRowViewHolder(
            LayoutInflater.from(context)
                          .inflate(R.layout.list_row_schedule_device, parent, false)
    );
  }

  @Override
  public void onBindViewHolder(DeviceRowViewHolder holder, int position) {
    holder.update(deviceRows.get(position), onClickListener);
  }

  @Override
  public int getItemCount() {
    // deviceRows must be non-null here, unlike the day adapter's null check.
    return deviceRows.size();
  }

  /**
   * Returns the held list itself, so changes to it show only after a notify call.
   */
  public List<DeviceRowModel> getDeviceRows() {
    return deviceRows;
  }

  public void setDeviceRows(List<DeviceRowModel> deviceRows) {
    this.deviceRows = deviceRows;
    // Redraws every row, since no per-item change is known.
    notifyDataSetChanged();
  }
}
