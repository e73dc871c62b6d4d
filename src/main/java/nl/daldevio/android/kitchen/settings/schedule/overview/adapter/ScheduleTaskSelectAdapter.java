/*
 * Lists schedule tasks followed by one extra row for adding a new task, so the item count is
 * always one more than the task list size. The view type depends only on position: the final
 * position gets the new-task layout and holder, and every other position gets an ordinary task row
 * bound to its task. Both kinds of row share one click listener. A task row carries its
 * ScheduleTaskModel as its tag, while the new-task holder sets no tag, which lets a handler tell
 * the two apart.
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

public class ScheduleTaskSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private static final int EXISTING_TASK_ROW = 0;
    private static final int NEW_TASK_ROW = 1;

    private static final String TAG = ScheduleTaskSelectAdapter.class.getSimpleName();

    private Context context;
    private List<ScheduleTaskModel> scheduleTaskList = new ArrayList<>();
    private View.OnClickListener onClickListener;

    public ScheduleTaskSelectAdapter(Context context, List<ScheduleTaskModel> scheduleTaskList, View.OnClickListener onClickListener) {
        this.context = context;
        this.scheduleTaskList = scheduleTaskList;
        this.onClickListener = onClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than EXISTING_TASK_ROW yields the new-task row.
        if (viewType == EXISTING_TASK_ROW) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_row_schedule_task, parent, false);
            return new ScheduleTaskViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_row_new_schedule_task, parent, false);
            return new NewScheduleTaskViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class rather than view type. Only task holders index into the
        // list, and they only sit at positions below its size, so get never receives the extra
        // last position.
        if (holder instanceof ScheduleTaskViewHolder) {
            ScheduleTaskModel scheduleTask = scheduleTaskList.get(position);
            ((ScheduleTaskViewHolder)holder).update(scheduleTask, onClickListener);
        } else if (holder instanceof NewScheduleTaskViewHolder) {
            ((NewScheduleTaskViewHolder)holder).update(onClickListener);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Example: with two tasks the count is 3, so positions 0 and 1 are tasks and position 2 is
        // the new-task row. With an empty list, position 0 is the new-task row.
        if (position == getItemCount() -1 ) {
            return NEW_TASK_ROW;
        } else {
            return EXISTING_TASK_ROW;
        }
    }

    @Override
    public int getItemCount() {
        // one extra row at the end for adding a new task
        return scheduleTaskList.size()+1;
    }

    public List<ScheduleTaskModel> getScheduleTaskList() {
        return scheduleTaskList;
    }

    public void setScheduleTaskList(List<ScheduleTaskModel> scheduleTaskList) {
        this.scheduleTaskList = scheduleTaskList;
        notifyDataSetChanged();
    }
}
