/*
 * Fills a recycled day row with a label, a checkbox tagged with its day and a text colour that
 * follows the check state, white when checked and black otherwise.
 */
package nl.daldevio.android.kitchen.settings.schedule.task.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.kitchen.schedule.model.DayEnum;

public class DaySelectorViewHolder extends RecyclerView.ViewHolder {

  private static final String TAG = "DaySelectorViewHolder";

  public CheckBox dayCheckBox;
  public TextView dayTextView;
  public View parent;

  public DaySelectorViewHolder(View itemView) {
    super(itemView);
    this.parent = itemView;
    this.dayCheckBox = parent.findViewById(R.id.dayCheckBox);
    this.dayTextView = parent.findViewById(R.id.dayTextView);
  }

  public void update(DayEnum day, String dayName, Boolean isChecked, CompoundButton.OnCheckedChangeListener checkBoxListener) {
    // The tag lets the shared outer listener tell which day changed by reading
    // buttonView.getTag().
    dayCheckBox.setTag(day);
    // Replaced before setChecked below, so a recycled row's earlier listener never fires for this
    // bind; the new one fires if the state changes, which also calls the outer listener for this
    // day.
    dayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isChecked()) {
          dayTextView.setTextColor(Color.WHITE);
        } else {
          dayTextView.setTextColor(Color.BLACK);
        }
        checkBoxListener.onCheckedChanged(buttonView, isChecked);
      }
    });
    if (dayCheckBox.isChecked() != isChecked) {
      dayCheckBox.setChecked(isChecked);
    }
    // Set directly as well, because when the state already matches, setChecked is skipped and the
    // listener does not run.
    if (isChecked == true) {
      dayTextView.setTextColor(Color.WHITE);
    } else {
      dayTextView.setTextColor(Color.BLACK);
    }
    dayTextView.setText(dayName);
  }

}
