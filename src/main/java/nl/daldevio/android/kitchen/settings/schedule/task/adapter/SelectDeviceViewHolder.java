/*
 * Binds a device's name to a clickable row and hides the divider on the last row.
 */
package nl.daldevio.android.kitchen.settings.schedule.task.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public class SelectDeviceViewHolder extends RecyclerView.ViewHolder {

    public View parent;
    public TextView name;
    public View divider;

    public SelectDeviceViewHolder(View itemView) {
        super(itemView);
        this.parent = itemView;

        this.name = parent.findViewById(R.id.taskName);
        this.divider = parent.findViewById(R.id.divider);
    }

    public void update(KitchenDevice device, View.OnClickListener onClickListener, boolean last) {
        // The shared click listener gets the device from the clicked view's tag.
        parent.setTag(device);

        name.setText(device.getName());
        parent.setOnClickListener(onClickListener);
        // GONE removes the divider's space too, so the last row has no trailing line.
        divider.setVisibility(last ? View.GONE : View.VISIBLE);
    }
}
