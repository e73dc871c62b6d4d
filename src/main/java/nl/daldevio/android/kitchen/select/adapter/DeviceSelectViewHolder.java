/*
 * Binds one existing-device row: the constructor looks up the name label and radio button once,
 * and update fills them for a given device each time the row is bound.
 */
package nl.daldevio.android.kitchen.select.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public class DeviceSelectViewHolder extends RecyclerView.ViewHolder {
    public View parent;
    public TextView name;
    public AppCompatRadioButton selectedButton;

    public DeviceSelectViewHolder(View parent) {
        super(parent);
        this.parent = parent;
        this.name = parent.findViewById(R.id.deviceName);
        this.selectedButton = parent.findViewById(R.id.selected);
    }

    public void update(KitchenDevice kitchen, boolean isSelected, View.OnClickListener onClickListener) {
        // The device goes into the row's tag so one shared click listener can read back which
        // device was tapped.
        parent.setTag(kitchen);
        name.setText(kitchen.getName());

        parent.setOnClickListener(onClickListener);

        selectedButton.setChecked(isSelected);
    }
}
