/*
 * Fills a group row with the icon and name for its gateway type and builds a nested vertical list
 * of that group's devices.
 */
package nl.daldevio.android.kitchen.settings.schedule.task.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.device.DeviceHelper;
import nl.daldevio.android.kitchen.device.DeviceHelpers;
import nl.daldevio.android.kitchen.settings.schedule.task.base.DeviceRowModel;

public class DeviceRowViewHolder extends RecyclerView.ViewHolder {

  public View                 parent;
  public ImageView            icon;
  public TextView             name;
  public RecyclerView         deviceList;
  public SelectDeviceAdapter  adapter;

  public DeviceRowViewHolder(View itemView) {
    super(itemView);
    this.parent = itemView;

    this.icon = parent.findViewById(R.id.icon);
    this.name = parent.findViewById(R.id.name);
    this.deviceList = parent.findViewById(R.id.taskList);
  }

  public void update(DeviceRowModel deviceRow, View.OnClickListener onClickListener) {
    // The tag lets listeners read the whole DeviceRowModel back from the row view.
    parent.setTag(deviceRow);

    // Icon and name resources come from the helper looked up by the row's gateway type.
    DeviceHelper deviceHelper = DeviceHelpers.get(deviceRow.getType());

    icon.setImageResource(deviceHelper.getDeviceIconResource());
    name.setText(deviceHelper.getDeviceNameResource());

    // Each bind creates a new adapter and layout manager, so the nested list is rebuilt from
    // deviceRow.getDevices() every time and the adapter field refers only to the latest one.
    LinearLayoutManager layoutManager = new LinearLayoutManager(parent.getContext(), RecyclerView.VERTICAL, false);
    adapter = new SelectDeviceAdapter(parent.getContext(), deviceRow.getDevices(), onClickListener);
    deviceList.setAdapter(adapter);
    deviceList.setLayoutManager(layoutManager);
  }
}
