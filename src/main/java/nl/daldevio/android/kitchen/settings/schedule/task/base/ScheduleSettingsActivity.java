/*
 * Hosts the schedule settings flow in one fragment container and holds the device, task and edited
 * flag that its fragments read and update through the getters and setters. The intent supplies
 * these at start, and the flag chooses the first page: task settings when editing, device
 * selection otherwise. The back key goes to the visible fragment's own handler for two fragment
 * types, and otherwise pops the back stack or closes the activity with a slide animation.
 */
package nl.daldevio.android.kitchen.settings.schedule.task.base;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.activity.BaseActivity;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.settings.schedule.task.fragment.ScheduleTaskSettingsFragment;
import nl.daldevio.android.kitchen.settings.schedule.task.fragment.SelectDeviceScheduleFragment;
import nl.daldevio.android.kitchen.settings.schedule.time.TimeScheduleFragment;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskModel;

public class ScheduleSettingsActivity extends BaseActivity {

  private static final String TAG = "ScheduleSettingsActivity";

  private ScheduleTaskModel scheduleTask;
  private KitchenDevice device;
  private boolean isEdited;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    if (getIntent() != null) {
      // A missing extra gives null for the device or task and false for the flag.
      device = (KitchenDevice) getIntent().getSerializableExtra("device_key");
      scheduleTask = (ScheduleTaskModel) getIntent().getSerializableExtra("schedule_task_key");
      isEdited = getIntent().getBooleanExtra("is_edited_task_key", false);
    }

    // After recreation the fragment manager brings back the pages the user was on.
    if (savedInstanceState == null) {
      loadFirstPage(isEdited);
    }
  }

  @Override
  public void onBackPressed() {
    // Counts only back stack entries; the first page is never added, so on it the count is 0.
    int fragments = getSupportFragmentManager().getBackStackEntryCount();
    Log.d(TAG, "back pressed, fragments " + fragments);
    // With 0 entries the activity closes; with, say, 2 it pops one and shows the previous page.
    if (fragments <= 0) {
      finish();
    } else {
      getSupportFragmentManager().popBackStack();
    }
  }

  @Override
  public void finish() {
    super.finish();
    // Runs after super.finish so the closing slide replaces the default exit animation.
    overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // For the back key super.onKeyDown is never called, so the fragment handlers or onBackPressed
    // alone decide what happens.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (getCurrentVisibleFragment() instanceof ScheduleTaskSettingsFragment) {
        ((ScheduleTaskSettingsFragment) getCurrentVisibleFragment()).onNavigationBack();
      } else if (getCurrentVisibleFragment() instanceof TimeScheduleFragment) {
        ((TimeScheduleFragment)getCurrentVisibleFragment()).setTimeSchedule();
      } else {
        onBackPressed();
      }
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * The parameter shadows the field of the same name; onCreate passes the field's value.
   */
  private void loadFirstPage(boolean isEdited) {
    OverlayFragment fragment;
    if (isEdited) {
      fragment = new ScheduleTaskSettingsFragment();
    } else {
      fragment = new SelectDeviceScheduleFragment();
    }
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setCustomAnimations(R.anim.nothing, R.anim.nothing);
    // replace without addToBackStack, so back from this page finishes the activity instead of
    // leaving an empty container.
    transaction.replace(R.id.fragment_container, fragment);
    transaction.commit();
  }

  private Fragment getCurrentVisibleFragment() {
    // Returns whichever fragment currently occupies the container, or null if none.
    return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
  }

  /**
   * Removes the container's fragment without adding to the back stack; the transaction is
   * committed even when the container is empty.
   */
  public void removeCurrentFragment() {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    if (fragment != null) {
      transaction.remove(fragment);
    }
    transaction.commit();
  }

  public ScheduleTaskModel getScheduleTask() {
    return scheduleTask;
  }

  /**
   * Fragments call these setters to share state; the values live only in this activity instance.
   */
  public void setScheduleTask(ScheduleTaskModel scheduleTask) {
    this.scheduleTask = scheduleTask;
  }

  public KitchenDevice getDevice() {
    return device;
  }

  public void setDevice(KitchenDevice device) {
    this.device = device;
  }

  public boolean isEdited() {
    return isEdited;
  }

  public void setEdited(boolean edited) {
    isEdited = edited;
  }
}
