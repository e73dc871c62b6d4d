/*
 * Shows one row per day in a sorted day map, each with a checkbox and a label, and passes one
 * shared checkbox listener to every row. Row n takes the nth key of the TreeMap in key order and
 * the nth string of dayList, so both must be in the same order and dayList needs at least as many
 * entries as the map. The adapter only reads the map and never writes check changes back into it.
 */
package nl.daldevio.android.kitchen.settings.schedule.task.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.annotation.Nonnull;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.kitchen.schedule.model.DayEnum;

public class DaySelectorAdapter extends RecyclerView.Adapter<DaySelectorViewHolder> {

  private TreeMap<DayEnum, Boolean> selectedDayMap;
  private List<String> dayList;

  private CompoundButton.OnCheckedChangeListener checkBoxListener;

  public DaySelectorAdapter(TreeMap<DayEnum, Boolean> selectedDayMap, List<String> dayList, CompoundButton.OnCheckedChangeListener checkBoxListener) {
    this.selectedDayMap = new TreeMap<>();
    this.dayList = new ArrayList<>();

    this.selectedDayMap = selectedDayMap;
    this.dayList = dayList;
    this.checkBoxListener = checkBoxListener;
  }

  @Nonnull
  @Override
  public DaySelectorViewHolder onCreateViewHolder(@Nonnull ViewGroup parent, int viewType) {
    return new DaySelectorViewHolder(
            LayoutInflater.from(parent.getContext())
                          .inflate(R.layout.list_column_day_selector, parent, false)
    );
  }

  @Override
  public void onBindViewHolder(@Nonnull DaySelectorViewHolder holder, int position) {
    // Builds a fresh key array on every bind; for an enum key the TreeMap orders by declaration
    // order, so position 0 is the first declared day in the map.
    DayEnum day = (DayEnum) selectedDayMap.keySet()
                                          .toArray()[position];
    Boolean isChecked = selectedDayMap.get(day);
    holder.update(day, dayList.get(position), isChecked, checkBoxListener);
  }

  @Override
  public int getItemCount() {
    // A null map gives an empty list instead of failing.
    return (selectedDayMap != null) ? selectedDayMap.size() : 0;
  }

  /**
   * Swaps the map without calling any notify method, so rows redraw only when something else
   * refreshes the adapter.
   */
  public void setSelectedDayMap(TreeMap<DayEnum, Boolean> selectedDayMap) {
    this.selectedDayMap = selectedDayMap;
  }

}
