/*
 * Holds the extra row at the end of the task selection list; binding only attaches the shared
 * click listener to the whole row.
 */
package nl.daldevio.android.kitchen.settings.schedule.overview.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class NewScheduleTaskViewHolder extends RecyclerView.ViewHolder {

    public View parent;

    public NewScheduleTaskViewHolder(View parent) {
        super(parent);
        this.parent = parent;
    }


    public void update(View.OnClickListener listener) {
        parent.setOnClickListener(listener);
    }
}
