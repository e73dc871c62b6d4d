/*
 * Feeds a vertical list of device rows. Each ScheduleRowModel is inflated into a row layout and
 * handed to ScheduleRowViewHolder, together with one click listener shared by every row. The list
 * passed in is kept by reference. Changes made to it from outside are not signalled to the view
 * unless a notify call follows.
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
import nl.daldevio.android.kitchen.settings.schedule.overview.base.ScheduleRowModel;

public class ScheduleRowAdapter extends RecyclerView.Adapter<ScheduleRowViewHolder> {

    private static final String TAG = ScheduleRowAdapter.class.getSimpleName();

    private Context context;
    /**
     * The constructor always overwrites this empty list. A null argument would make getItemCount
     * throw.
     */
    private List<ScheduleRowModel> scheduleRows = new ArrayList<>();
    private View.OnClickListener onClickListener;

    public ScheduleRowAdapter(Context context, List<ScheduleRowModel> scheduleRows, View.OnClickListener onClickListener) {
        this.context = context;
        this.scheduleRows = scheduleRows;
        this.onClickListener = onClickListener;
    }

    @Override
    public ScheduleRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the row layout's own layout params are applied.
        View view = LayoutInflater.from(context).inflate(R.layout.list_row_schedule_device, parent, false);
        return new ScheduleRowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ScheduleRowViewHolder holder, int position) {
        ScheduleRowModel scheduleRowModel = scheduleRows.get(position);
        // Every row gets the same listener, which reaches the nested task rows. The handler must
        // tell rows apart by the tag each holder sets.
        holder.update(scheduleRowModel, onClickListener);
    }

    @Override
    public int getItemCount() {
        return scheduleRows.size();
    }

    public List<ScheduleRowModel> getScheduleRows() {
        return scheduleRows;
    }

    public void setScheduleRows(List<ScheduleRowModel> scheduleRows) {
        this.scheduleRows = scheduleRows;
        // Swapping the list rebinds every row at once, with no per-item change animations.
        notifyDataSetChanged();
    }
}
