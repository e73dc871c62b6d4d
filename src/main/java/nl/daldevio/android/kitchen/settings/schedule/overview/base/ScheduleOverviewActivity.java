/*
 * Hosts the schedule overview screen. On creation it puts a ScheduleOverviewFragment into the
 * fragment container. Back pops one back stack entry at a time and finishes the activity only once
 * the stack is empty. If the loadTasks flag is true when the activity finishes, it returns
 * RESULT_LOAD_TASKS to its caller; otherwise it sets no result of its own.
 */
package nl.daldevio.android.kitchen.settings.schedule.overview.base;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.activity.BaseActivity;
import nl.daldevio.android.kitchen.settings.main.MainSettingsFragment;
import nl.daldevio.android.kitchen.settings.schedule.overview.fragment.ScheduleOverviewFragment;

public class ScheduleOverviewActivity extends BaseActivity {

    private static final String TAG = ScheduleOverviewActivity.class.getSimpleName();
    /**
     * Starts false. It is changed only through setLoadTasks and read in finish.
     */
    private boolean loadTasks;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // savedInstanceState is not checked, so the container fragment is replaced with a new one
        // on every creation.
        loadFirstPage();
    }

    @Override
    public void onBackPressed() {
        int backStackItems = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(TAG, "back pressed, fragments " + backStackItems);
        // The first fragment is added without addToBackStack, so while only it is showing the
        // count is 0 and back closes the activity rather than emptying the container.
        if (backStackItems <= 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void finish() {
        // The result is set before super.finish so it goes out with the finish.
        if (isLoadedTasks()) {
            setResult(MainSettingsFragment.RESULT_LOAD_TASKS);
        }
        super.finish();
        // Applied after finish so the closing activity slides out to the right while the previous
        // one slides in from the left.
        overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
    }

    private void loadFirstPage() {
        ScheduleOverviewFragment fragment = new ScheduleOverviewFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.nothing, R.anim.nothing);
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();


    }

    private Fragment getCurrentVisibleFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Removes whatever fragment is in the container. The transaction is committed even when there
     * is none, and the removal is not added to the back stack, so back cannot restore it.
     */
    public void removeCurrentFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            ft.remove(fragment);
        }
        ft.commit();
    }


    public boolean isLoadedTasks() {
        return loadTasks;
    }

    public void setLoadTasks(boolean loadTasks) {
        this.loadTasks = loadTasks;
    }
}
