/*
 * Lists the tasks of one device inside a device row, one inflated task row per ScheduleTaskModel.
 * Every row gets the same click listener, and the holder puts the task model on the row as its
 * tag, so the listener can tell which task was tapped. The adapter also tells each holder whether
 * it is the final position, which hides the divider under the last task.
 */
package nl.daldevio.android.kitchen.settings.schedule.overview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskModel;

public class ScheduleTaskAdapter extends RecyclerView.Adapter<ScheduleTaskViewHolder> {

    private static final String TAG = ScheduleTaskAdapter.class.getSimpleName();

    private Context context;
    private List<ScheduleTaskModel> scheduleTaskList = new ArrayList<>();
    private View.OnClickListener onClickListener;

    public ScheduleTaskAdapter(Context context, List<ScheduleTaskModel> scheduleTaskList, View.OnClickListener onClickListener) {
        this.context = context;
        this.scheduleTaskList = scheduleTaskList;
        this.onClickListener = onClickListener;
    }

    @Override
    public ScheduleTaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_row_schedule_task, parent, false);
        return new ScheduleTaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ScheduleTaskViewHolder holder, int position) {
        ScheduleTaskModel scheduleTask = scheduleTaskList.get(position);
        // Example: with three tasks, positions 0 and 1 keep their divider and position 2 hides it.
        // With one task, position 0 is the last row and shows no divider.
        holder.update(scheduleTask, onClickListener, position == scheduleTaskList.size() - 1);
    }

    @Override
    public int getItemCount() {
        return scheduleTaskList.size();
    }

    public List<ScheduleTaskModel> getScheduleTaskList() {
        return scheduleTaskList;
    }

    public void setScheduleTaskList(List<ScheduleTaskModel> scheduleTaskList) {
        this.scheduleTaskList = scheduleTaskList;
        // A new list can move which position is last, so all rows are rebound and each divider is
        // recomputed.
        notifyDataSetChanged();
    }
}
