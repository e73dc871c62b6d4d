/*
 * Loads the schedule tasks of every appliance that can run schedules and shows them in rows
 * grouped by appliance. loadScheduleTasks raises a generation counter and clears the rows to show
 * the loading state. It requests one account token, then one task request per appliance. A
 * TaskCollector gathers the replies and, once all have arrived, builds the rows in appliance order
 * and calls showRows. The first error instead shows empty rows and a retry dialog. scheduleRows
 * being null means loading, and updateView derives from it which of the loading view, list and
 * empty text is visible. Rows outlive the view: onCreateView only starts a load when none has
 * finished. The task editor is opened with request code 3, and its result 4 starts a new load.
 */
package nl.daldevio.android.kitchen.settings.schedule.overview.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.application.ApplicationSettings;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.settings.schedule.overview.adapter.ScheduleRowAdapter;
import nl.daldevio.android.kitchen.settings.schedule.overview.base.ScheduleOverviewActivity;
import nl.daldevio.android.kitchen.settings.schedule.overview.base.ScheduleRowModel;
import nl.daldevio.android.kitchen.settings.schedule.task.base.ScheduleSettingsActivity;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.response.EasyOnlineTokenResponse;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.kitchen.base.KitchenRequestHandler;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskModel;

/**
 * First page of ScheduleOverviewActivity: one row per appliance that can run schedules, each with
 * its tasks. A task opens the task editor; the new-task row opens it without a task. When the
 * editor reports a change (result 4) the tasks are loaded again.
 */
public class ScheduleOverviewFragment extends OverlayFragment {

    private static final String TAG = "ScheduleOverviewFragment";

    /**
     * Request code used for both the edit and the new-task launch of the task editor.
     */
    private static final int REQUEST_SCHEDULE_SETTINGS = 3;
    /**
     * Result of ScheduleSettingsActivity after a create, edit or delete.
     */
    private static final int RESULT_SCHEDULE_CHANGED = 4;

    /**
     * Extra names put on the editor intent. IS_LOADED_TASKS_KEY is read back from the editor's
     * result.
     */
    private static final String DEVICE_KEY = "device_key";
    private static final String SCHEDULE_TASK_KEY = "schedule_task_key";
    private static final String IS_EDITED_TASK_KEY = "is_edited_task_key";
    private static final String IS_LOADED_TASKS_KEY = "is_loaded_tasks_key";

    private Toolbar toolbar;
    private View loadingView;
    private RecyclerView scheduleList;
    private TextView emptyText;
    private View newTaskRow;
    private ScheduleRowAdapter adapter;

    /**
     * Null while loading.
     */
    private List<ScheduleRowModel> scheduleRows;
    /**
     * Empty until the first load, so updateView hides the new-task row before then.
     */
    private List<KitchenDevice> scheduleDevices = new ArrayList<>();
    /**
     * Raised on each load, so replies of an older load are ignored.
     */
    private int loadGeneration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_overview, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        loadingView = view.findViewById(R.id.loadingLayout);
        scheduleList = view.findViewById(R.id.scheduleList);
        emptyText = view.findViewById(R.id.scheduleEmptyText);
        newTaskRow = view.findViewById(R.id.newTaskRow);

        // A new adapter is made for each view. When rows from an earlier view already exist, they
        // are handed to it below instead of loading again.
        adapter = new ScheduleRowAdapter(getActivity(), new ArrayList<ScheduleRowModel>(), taskClickListener);
        scheduleList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        scheduleList.setAdapter(adapter);

        newTaskRow.setOnClickListener(newTaskClickListener);

        // Unlike the devices overview, this toolbar is in the fragment's own layout, so it is set
        // up once per view.
        updateToolbarView();

        if (scheduleRows == null) {
            loadScheduleTasks();
        } else {
            adapter.setScheduleRows(scheduleRows);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also brings the visibility in line after onCreateView reused existing rows, since that
        // path does not call updateView.
        updateView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SCHEDULE_SETTINGS && resultCode == RESULT_SCHEDULE_CHANGED) {
            // A create or delete changes the number of tasks, which the main settings page shows;
            // the activity then reports result 5 when it closes.
            if (data != null && data.getBooleanExtra(IS_LOADED_TASKS_KEY, false)
                    && getActivity() instanceof ScheduleOverviewActivity) {
                ((ScheduleOverviewActivity) getActivity()).setLoadTasks(true);
            }
            // Reloads every appliance's tasks, since the editor may have changed tasks for any of
            // them.
            loadScheduleTasks();
        }
    }

    private void updateToolbarView() {
        ToolbarHelper.setTitle(toolbar, R.string.page_schedule_overview_title);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_vector);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    private void updateView() {
        // The views are null until onCreateView has run, so there is nothing to update yet.
        if (loadingView == null) {
            return;
        }

        boolean loading = scheduleRows == null;
        boolean hasTasks = false;
        if (!loading) {
            // Only a row with a non-empty task list counts. Two appliances with no tasks each give
            // hasTasks false, so the empty text is shown.
            for (ScheduleRowModel row : scheduleRows) {
                if (row.getScheduleTasks() != null && !row.getScheduleTasks().isEmpty()) {
                    hasTasks = true;
                    break;
                }
            }
        }

        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        scheduleList.setVisibility(!loading && hasTasks ? View.VISIBLE : View.GONE);
        emptyText.setVisibility(!loading && !hasTasks ? View.VISIBLE : View.GONE);
        // The empty text is formatted with a task count of 0.
        emptyText.setText(emptyText.getContext().getString(R.string.schedule_settings_number_of_task_none, 0));
        // A new task needs an appliance that can run schedules.
        newTaskRow.setVisibility(scheduleDevices.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Appliances that can run schedules, in the data source's order. The aerofryer has none, as in
     * the task editor's device picker.
     */
    private List<KitchenDevice> getScheduleDevices() {
        List<KitchenDevice> devices = new ArrayList<>();
        for (KitchenDevice device : App.getInstance().getDeviceDataSource().getDevices()) {
            // Appliances with a null type are left out as well.
            if (device.getType() != null && !device.getType().equals(AuthGatewayTypeEnum.Aerofryer)) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Gets one account token, then the tasks of every appliance with it. The rows are shown once
     * every appliance has answered; any failure shows a retry dialog.
     */
    private void loadScheduleTasks() {
        // Each reply compares this captured value with the current loadGeneration. For example, if
        // retry is pressed while the first token request is pending, loadGeneration becomes 2 and
        // the late reply carrying 1 returns without effect.
        final int generation = ++loadGeneration;
        // Null puts updateView into the loading state: only the loading view is visible.
        scheduleRows = null;
        scheduleDevices = getScheduleDevices();
        updateView();

        // The callbacks use this local list, so a later load replacing scheduleDevices cannot
        // change which appliances this load collects for.
        final List<KitchenDevice> devices = scheduleDevices;
        if (devices.isEmpty()) {
            // With no schedule-capable appliances, no request is made and the empty state is shown
            // at once.
            showRows(new ArrayList<ScheduleRowModel>());
            return;
        }

        final ApplicationSettings settings = App.getInstance().getSettings();
        // The token is requested with the stored username and hashed password.
        EasyOnlineRequestHandler.requestToken(settings.getUsername(), settings.getHashedPassword(),
                new Response.Listener<EasyOnlineTokenResponse>() {
                    @Override
                    public void onResponse(EasyOnlineTokenResponse token) {
                        if (generation != loadGeneration) {
                            return;
                        }
                        // One collector per load, with one result slot per appliance.
                        TaskCollector collector = new TaskCollector(generation, devices);
                        for (int i = 0; i < devices.size(); i++) {
                            KitchenDevice device = devices.get(i);
                            // Each connection combines the account credentials, this appliance's
                            // identifier and endpoint, and the shared token.
                            GatewayConnection connection = new GatewayConnection(
                                    settings.getUsername(),
                                    settings.getHashedPassword(),
                                    device.getIdentifier(),
                                    device.getEndpoint(),
                                    token.getToken()
                            );
                            // The index tells the collector which slot this appliance's reply
                            // belongs in.
                            requestTasks(device, connection, i, collector);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (generation != loadGeneration) {
                            return;
                        }
                        logError("token", error);
                        onLoadFailed();
                    }
                });
    }

    /**
     * These callbacks do not check the generation themselves; the collector checks it.
     */
    private void requestTasks(KitchenDevice device, GatewayConnection connection, final int index, final TaskCollector collector) {
        KitchenRequestHandler.getScheduleTasksAllDevices(device.getIdentifier(), device.getType(), connection,
                new Response.Listener<ScheduleTaskModel[]>() {
                    @Override
                    public void onResponse(ScheduleTaskModel[] tasks) {
                        collector.onTasks(index, tasks);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logError("tasks", error);
                        collector.onError();
                    }
                });
    }

    /**
     * Gathers the replies of one load; rows keep the appliances' order whatever order the replies
     * arrive in.
     */
    private class TaskCollector {
        private final int generation;
        private final List<KitchenDevice> devices;
        /**
         * A slot stays null until its appliance replies.
         */
        private final ScheduleTaskModel[][] results;
        private int replies;
        /**
         * Set by the first error; after that, later replies and errors are dropped, so only one
         * error dialog is shown per load.
         */
        private boolean failed;

        TaskCollector(int generation, List<KitchenDevice> devices) {
            this.generation = generation;
            this.devices = devices;
            this.results = new ScheduleTaskModel[devices.size()][];
        }

        void onTasks(int index, ScheduleTaskModel[] tasks) {
            if (generation != loadGeneration || failed) {
                return;
            }
            // A null reply is stored as an empty array, so Arrays.asList below always gets an
            // array.
            results[index] = tasks != null ? tasks : new ScheduleTaskModel[0];
            replies++;
            // Replies are counted, not checked slot by slot. With 3 appliances answering in the
            // order 2, 0, 1, the rows are built on the third reply, still in the order 0, 1, 2.
            if (replies == devices.size()) {
                List<ScheduleRowModel> rows = new ArrayList<>();
                for (int i = 0; i < devices.size(); i++) {
                    // Arrays.asList gives a fixed-size view of the array, so it is wrapped in an
                    // ArrayList that can grow.
                    rows.add(new ScheduleRowModel(devices.get(i), new ArrayList<>(Arrays.asList(results[i]))));
                }
                showRows(rows);
            }
        }

        void onError() {
            if (generation != loadGeneration || failed) {
                return;
            }
            failed = true;
            onLoadFailed();
        }
    }

    private void showRows(List<ScheduleRowModel> rows) {
        // A non-null list ends the loading state.
        scheduleRows = rows;
        // If the view is not created yet, onCreateView hands these rows to its new adapter
        // instead.
        if (adapter != null) {
            adapter.setScheduleRows(rows);
        }
        updateView();
    }

    private void onLoadFailed() {
        // Empty rows replace the loading view with the empty text behind the dialog. Retry runs a
        // full new load.
        showRows(new ArrayList<ScheduleRowModel>());
        showErrorDialog(retryLoadListener);
    }

    private void logError(String request, VolleyError error) {
        // With a network response, its status code is logged at verbose level; otherwise the error
        // itself is logged as a warning.
        if (error != null && error.networkResponse != null) {
            Log.v(TAG, "CHECK STATUS CODE " + request + ": " + error.networkResponse.statusCode);
        } else {
            Log.w(TAG, "ERROR RESPONSE " + request + ": " + error);
        }
    }

    /**
     * The task rows are tagged with the task only, so the appliance is looked up in the rows.
     */
    private KitchenDevice findDeviceForTask(ScheduleTaskModel task) {
        // While loading there are no rows, so a task click finds no appliance and is ignored.
        if (scheduleRows == null) {
            return null;
        }
        for (ScheduleRowModel row : scheduleRows) {
            if (row.getScheduleTasks() == null) {
                continue;
            }
            for (ScheduleTaskModel rowTask : row.getScheduleTasks()) {
                // Matches by reference, so only a task object from the current rows is found. A
                // tag from rows of an older load finds nothing.
                if (rowTask == task) {
                    return row.getDevice();
                }
            }
        }
        return null;
    }

    private void startScheduleSettings(Intent intent) {
        if (getActivity() != null) {
            // Started from the fragment, so the editor's result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, REQUEST_SCHEDULE_SETTINGS);
            getActivity().overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
        }
    }

    private View.OnClickListener taskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null || !(v.getTag() instanceof ScheduleTaskModel)) {
                return;
            }
            ScheduleTaskModel task = (ScheduleTaskModel) v.getTag();
            KitchenDevice device = findDeviceForTask(task);
            if (device == null) {
                Log.w(TAG, "No appliance found for task " + task.getId());
                return;
            }

            Intent intent = new Intent(getActivity(), ScheduleSettingsActivity.class);
            intent.putExtra(DEVICE_KEY, device);
            intent.putExtra(SCHEDULE_TASK_KEY, task);
            // Marks the launch as an edit of the given task rather than a new one.
            intent.putExtra(IS_EDITED_TASK_KEY, true);
            startScheduleSettings(intent);
        }
    };

    private View.OnClickListener newTaskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                // Without extras the editor starts with its appliance picker.
                startScheduleSettings(new Intent(getActivity(), ScheduleSettingsActivity.class));
            }
        }
    };

    private View.OnClickListener retryLoadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts a new load with a new generation, which makes any replies still pending from
            // the failed load stale.
            loadScheduleTasks();
        }
    };
}
