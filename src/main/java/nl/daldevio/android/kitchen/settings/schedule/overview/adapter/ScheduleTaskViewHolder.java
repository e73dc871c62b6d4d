/*
 * Binds one schedule task row: it sets the task name and the shared click listener, and stores the
 * task model as the view's tag for the listener to read.
 */
package nl.daldevio.android.kitchen.settings.schedule.overview.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskModel;

public class ScheduleTaskViewHolder extends RecyclerView.ViewHolder {

    public View parent;
    public TextView name;
    public View divider;


    public ScheduleTaskViewHolder(View parent) {
        super(parent);
        this.parent = parent;
        this.name = parent.findViewById(R.id.taskName);
        this.divider = parent.findViewById(R.id.divider);
    }


    /**
     * Used by the per-device task list, which passes whether this is the final row so that the
     * divider below it is hidden.
     */
    public void update(ScheduleTaskModel scheduleTask, View.OnClickListener listener, boolean isLastRow) {
        parent.setTag(scheduleTask);
        name.setText(scheduleTask.getName());
        parent.setOnClickListener(listener);
        divider.setVisibility(isLastRow ? View.GONE : View.VISIBLE);
    }

    /**
     * Used by the selection list. The divider's visibility is not touched here, so it keeps
     * whatever state the row already had.
     */
    public void update(ScheduleTaskModel scheduleTask, View.OnClickListener listener) {
        parent.setTag(scheduleTask);
        name.setText(scheduleTask.getName());
        parent.setOnClickListener(listener);
    }
}
