/*
 * Holds the trailing add-device row, whose only binding is the click listener set by update.
 */
package nl.daldevio.android.kitchen.select.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class NewDeviceSelectViewHolder extends RecyclerView.ViewHolder {
    public View parent;

    public NewDeviceSelectViewHolder(View parent) {
        super(parent);
        this.parent = parent;
    }

    public void update(View.OnClickListener onClickListener) {
        parent.setOnClickListener(onClickListener);
    }
}
