/*
 * Shows one device row: its icon, its name and a nested vertical list of that device's schedule
 * tasks. Each bind looks the device up again in the app's device data source and picks the icon
 * from the device type. It then builds a fresh ScheduleTaskAdapter over the row's task list. The
 * click listener is passed down to the task rows, so taps on tasks reach the handler given to the
 * outer adapter; the device row itself gets no listener.
 */
package nl.daldevio.android.kitchen.settings.schedule.overview.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.device.DeviceHelper;
import nl.daldevio.android.kitchen.device.DeviceHelpers;
import nl.daldevio.android.kitchen.settings.schedule.overview.base.ScheduleRowModel;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public class ScheduleRowViewHolder extends RecyclerView.ViewHolder {

    public View parent;
    public ImageView icon;
    public TextView name;
    public RecyclerView taskList;
    public ScheduleTaskAdapter adapter;


    public ScheduleRowViewHolder(View parent) {
        super(parent);
        this.parent = parent;
        this.icon = parent.findViewById(R.id.icon);
        this.name = parent.findViewById(R.id.name);
        this.taskList = parent.findViewById(R.id.taskList);
    }

    public void update(ScheduleRowModel scheduleRowModel, View.OnClickListener listener) {
        // The row model is stored as the tag for code that has only this view at hand.
        parent.setTag(scheduleRowModel);

        // The model's device is used only for its identifier, and the lookup must find it, because
        // device.getType is called without a null check. The type comes from the data source's
        // copy, while the name shown below comes from the model's copy.
        KitchenDevice device = App.getInstance().getDeviceDataSource().getDevice(scheduleRowModel.getDevice().getIdentifier());
        DeviceHelper deviceHelper = DeviceHelpers.get(device.getType());

        icon.setImageResource(deviceHelper.getDeviceIconResource());
        name.setText(scheduleRowModel.getDevice().getName());

        // A new layout manager and adapter are created on every bind. A recycled row therefore
        // drops its previous task adapter rather than updating it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(parent.getContext(), RecyclerView.VERTICAL, false);

        adapter = new ScheduleTaskAdapter(parent.getContext(), scheduleRowModel.getScheduleTasks(), listener);

        taskList.setAdapter(adapter);
        taskList.setLayoutManager(layoutManager);
    }

}
