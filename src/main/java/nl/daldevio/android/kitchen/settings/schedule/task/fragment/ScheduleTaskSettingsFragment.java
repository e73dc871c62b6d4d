/*
 * Lets the user create, edit or delete one scheduled task for a kettle or coffeemaker: a name, an
 * on time, an optional off time, the weekdays it runs, and the device settings to apply. onCreate
 * takes the device and the task from the saved bundle or from the hosting
 * ScheduleSettingsActivity, and keeps a working copy in updatedScheduleTask that every listener
 * changes in place. onResume pushes that copy into the views, and the time and keep-warm child
 * fragments report back through callbacks or the next onResume. Saving checks the input, then
 * calls KitchenRequestHandler, and on success ends the activity with a result intent.
 */
package nl.daldevio.android.kitchen.settings.schedule.task.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import nl.daldevio.android.hw.ui.component.HorizontalWheel;
import nl.daldevio.android.hw.ui.component.HorizontalWheelItem;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.application.ApplicationSettings;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.settings.schedule.task.adapter.DaySelectorAdapter;
import nl.daldevio.android.kitchen.settings.schedule.task.base.ScheduleSettingsActivity;
import nl.daldevio.android.kitchen.settings.schedule.time.TimeScheduleFragment;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.kitchen.base.KitchenRequestHandler;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.device.KitchenState;
import nl.daldevio.android.link.library.kitchen.device.enums.CoffeeStrengthEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.TemperatureUnitEnum;
import nl.daldevio.android.link.library.kitchen.device.state.CoffeemakerState;
import nl.daldevio.android.link.library.kitchen.device.state.KettleState;
import nl.daldevio.android.link.library.kitchen.device.types.Kettle;
import nl.daldevio.android.link.library.kitchen.schedule.model.DayEnum;
import nl.daldevio.android.link.library.kitchen.schedule.model.EventEnum;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskEvent;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskModel;

import org.joda.time.DateTimeField;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.chrono.ISOChronology;

public class ScheduleTaskSettingsFragment extends OverlayFragment {

    private static final String TAG = ScheduleTaskSettingsFragment.class.getSimpleName();

    /**
     * Bundle keys for the four fields that onSaveInstanceState writes and onCreate reads back;
     * both sides must use the same key for each field.
     */
    public static final String SAVE_STATE_DEVICE = "save_state_device";
    public static final String SAVE_STATE_UPDATE_SCHEDULE_TASK = "save_state_update_schedule_task";
    public static final String SAVE_STATE_EDIT_SCHEDULE_TASK = "save_state_edit_schedule_task";
    public static final String SAVE_STATE_CURRENT_SCHEDULE_TASK = "save_state_current_schedule_task";
    /**
     * Argument keys handed to the child fragments opened by showTimeScheduleFragment and
     * showKeepWarmTimeFragment; those fragments read them back under the same public names.
     */
    public static final String DEVICE_TYPE_SCHEDULE_TASK = "device_type_schedule_task";
    public static final String TIME_STATUS = "time_status_key";
    public static final String TIME_SCHEDULE_TASK = "time_schedule_task";
    public static final String KITCHEN_STATE_SCHEDULE_TASK = "kitchen_state_schedule_task";

    /**
     * Taken from the inflated view in onCreateView, so it is null until then;
     * updateTemperaturePicker depends on it for drawables and strings.
     */
    private Context context;
    private KitchenDevice device;
    /**
     * Chooses which settings row updateSettingsView shows and is passed to every
     * KitchenRequestHandler call; it falls back to Unknown when the device or its type is missing.
     */
    private AuthGatewayTypeEnum deviceType;
    /**
     * True when an existing task is opened, false for a new one; it picks the toolbar layout,
     * whether the delete button shows, whether back saves, and edit versus create on save.
     */
    private boolean isEdited;
    /**
     * The task as first loaded; onNavigationBack compares the working copy against it with equals
     * to decide whether there is anything to save.
     */
    private ScheduleTaskModel currentScheduleTask;
    /**
     * The working copy that all listeners change and that is sent to the server on create, edit or
     * delete.
     */
    private ScheduleTaskModel updatedScheduleTask;
    private DaySelectorAdapter daySelectorAdapter;
    /**
     * One upper-case letter per weekday, Monday first, filled by getDayStringList and shared by
     * reference with DaySelectorAdapter.
     */
    private List<String> dayStringList = new ArrayList<>();
    /**
     * Whether each DayEnum is ticked; updateDaysView replaces it with a fresh map built from the
     * task's days and hands the new map to the adapter.
     */
    private TreeMap<DayEnum, Boolean> selectedDayMap = new TreeMap<>();

    // Layout
    private Toolbar toolbar;
    private View loadingView;
    private EditText taskName;
    private TextView timeOnValue, timeOffValue;
    private View timeOnRow, timeOffRow;
    private RecyclerView daySelectorView;
    private View taskSettingsCoffeemakerRow;
    private AppCompatRadioButton regularStrength, strongStrength;
    private SwitchButton keepWarmCoffeemakerSwitch;
    private View taskSettingsKettleRow;
    private HorizontalWheel temperaturePicker;
    private SwitchButton boilFirstSwitch, keepWarmKettleSwitch;
    private TextView keepWarmTimeValue;
    private View keepWarmTimeDivider, keepWarmTimeRow;
    private AppCompatButton deleteTaskButton;

    /**
     * A saved bundle takes priority over the activity, so a recreated fragment keeps unsaved edits
     * instead of reloading the original task.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            device = (KitchenDevice) savedInstanceState.getSerializable(SAVE_STATE_DEVICE);
            currentScheduleTask = (ScheduleTaskModel) savedInstanceState.getSerializable(SAVE_STATE_CURRENT_SCHEDULE_TASK);
            updatedScheduleTask = (ScheduleTaskModel) savedInstanceState.getSerializable(SAVE_STATE_UPDATE_SCHEDULE_TASK);
            isEdited = savedInstanceState.getBoolean(SAVE_STATE_EDIT_SCHEDULE_TASK);
        } else if (getActivity() instanceof ScheduleSettingsActivity) {
            device = ((ScheduleSettingsActivity) getActivity()).getDevice();
            currentScheduleTask = ((ScheduleSettingsActivity) getActivity()).getScheduleTask();
            isEdited = ((ScheduleSettingsActivity) getActivity()).isEdited();
            // The working copy comes from deepClone so that edits made here leave
            // currentScheduleTask as loaded, which the equals check in onNavigationBack relies on.
            updatedScheduleTask = ScheduleTaskModel.deepClone(currentScheduleTask);
        }

        // Example: a device whose getType returns null gives Unknown, which later makes
        // updateSettingsView show the loading view instead of a settings row.
        deviceType = (device != null && device.getType() != null) ? device.getType() : AuthGatewayTypeEnum.Unknown;

        Log.v(TAG, "Check device: " + device);
    }

    /**
     * Stores the same four values that the first branch of onCreate reads back, including the
     * edited copy, so a recreation does not lose changes.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVE_STATE_DEVICE, device);
        outState.putSerializable(SAVE_STATE_CURRENT_SCHEDULE_TASK, currentScheduleTask);
        outState.putSerializable(SAVE_STATE_UPDATE_SCHEDULE_TASK, updatedScheduleTask);
        outState.putBoolean(SAVE_STATE_EDIT_SCHEDULE_TASK, isEdited);
    }

    /**
     * Finds the views, attaches the listeners and styles the wheel, but fills nothing in from the
     * task; that happens in onResume through updateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_settings_task, container, false);

        // The context is kept from the view rather than the activity and is later used by
        // updateTemperaturePicker.
        context = view.getContext();

        toolbar = view.findViewById(R.id.toolbar);
        loadingView = view.findViewById(R.id.loadingLayout);
        taskName = view.findViewById(R.id.taskName);
        timeOnRow = view.findViewById(R.id.timeOnRow);
        timeOffRow = view.findViewById(R.id.timeOffRow);
        timeOnValue = view.findViewById(R.id.timeOnValue);
        timeOffValue = view.findViewById(R.id.timeOffValue);
        daySelectorView = view.findViewById(R.id.daySelectorList);
        deleteTaskButton = view.findViewById(R.id.deleteTaskButton);

        // Setup
        taskName.setOnEditorActionListener(taskNameListener);
        taskName.addTextChangedListener(watcher);
        timeOnRow.setOnClickListener(timeOnListener);
        timeOffRow.setOnClickListener(timeOffListener);
        deleteTaskButton.setOnClickListener(deleteButtonListener);

        // A horizontal list, so the seven day toggles sit side by side in a single row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // The adapter gets the initial, still empty, day map and the day letter list;
        // getDayStringList fills the letters further down this method.
        daySelectorAdapter = new DaySelectorAdapter(selectedDayMap, dayStringList, checkBoxListener);
        daySelectorView.setAdapter(daySelectorAdapter);
        daySelectorView.setLayoutManager(layoutManager);

        taskSettingsCoffeemakerRow = view.findViewById(R.id.taskSettingsCoffeemakerRow);
        regularStrength = view.findViewById(R.id.regularStrength);
        strongStrength = view.findViewById(R.id.strongStrength);
        keepWarmCoffeemakerSwitch = view.findViewById(R.id.keepWarmCoffeemakerSwitch);

        // Setup
        regularStrength.setOnClickListener(coffeeStrengthListener);
        strongStrength.setOnClickListener(coffeeStrengthListener);
        keepWarmCoffeemakerSwitch.setOnCheckedChangeListener(keepWarmCoffeemakerSwitchListener);

        taskSettingsKettleRow = view.findViewById(R.id.taskSettingsKettleRow);
        temperaturePicker = view.findViewById(R.id.temperaturePicker);
        boilFirstSwitch = view.findViewById(R.id.boilFirstSwitch);
        keepWarmKettleSwitch = view.findViewById(R.id.keepWarmKettleSwitch);
        keepWarmTimeDivider = view.findViewById(R.id.keepWarmTimeDivider);
        keepWarmTimeRow = view.findViewById(R.id.keepWarmTimeRow);
        keepWarmTimeValue = view.findViewById(R.id.keepWarmTimeValue);

        // Setup
        boilFirstSwitch.setOnCheckedChangeListener(boilFirstSwitchListener);
        keepWarmKettleSwitch.setOnCheckedChangeListener(keepWarmKettleSwitchListener);
        keepWarmTimeRow.setOnClickListener(keepWarmTimeListener);

        // Adaptations wheel picker
        View wheelLayoutView = temperaturePicker.getView().findViewById(R.id.wheelLayout);
        View wheelView = temperaturePicker.getView().findViewById(R.id.wheelComponent);
        View selectorView = temperaturePicker.getView().findViewById(R.id.selector);

        // Hides part of the wheel's own layout and restyles its background and selector to suit
        // this screen; the ids belong to the HorizontalWheel layout.
        wheelLayoutView.setVisibility(View.GONE);
        wheelView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        selectorView.setBackground(context.getDrawable(R.drawable.rounded_rectangle_black));
        selectorView.setAlpha(1f);

        // Toolbar
        updateToolbarView();

        // Days
        getDayStringList();

        return view;
    }

    /**
     * Runs each time the fragment comes back to the front, including after a time or keep-warm
     * child fragment closes, so the views reflect any changes made there.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateView();
    }

    /**
     * A new task gets a close icon plus a save menu whose item calls saveSettingsTask; an existing
     * task clears the menu and shows the delete button, so for it saving only happens on back.
     */
    private void updateToolbarView() {
        if (getActivity() != null) {
            if (isEdited) {
                ToolbarHelper.setTitle(toolbar, R.string.edit_task);
                toolbar.getMenu().clear();
                deleteTaskButton.setVisibility(View.VISIBLE);
            } else {
                ToolbarHelper.setTitle(toolbar, R.string.new_task);
                toolbar.setNavigationIcon(R.drawable.ic_cross_small);
                toolbar.inflateMenu(R.menu.menu_save);
                // Returning false leaves the click unconsumed here; the save has already been
                // started.
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        saveSettingsTask();
                        return false;
                    }
                });
                deleteTaskButton.setVisibility(View.GONE);
            }

            // Both modes route the navigation icon through onNavigationBack, which decides whether
            // to save or just leave.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavigationBack();
                }
            });
        }
    }

    /**
     * Each field is set only when its value is present, so a new task with no off time keeps
     * whatever the off label had in the layout.
     */
    private void updateView() {
        if (updatedScheduleTask != null) {
            if (updatedScheduleTask.getName() != null) {
                taskName.setText(updatedScheduleTask.getName());
            }
            if (updatedScheduleTask.getOn() != null && updatedScheduleTask.getOn().getTime() != null) {
                timeOnValue.setText(timeOnValue.getContext().getString(R.string.time_selection_title, updatedScheduleTask.getOn().getTime().toString("HH:mm")));
            }
            if (updatedScheduleTask.getOff() != null && updatedScheduleTask.getOff().getTime() != null) {
                timeOffValue.setText(timeOffValue.getContext().getString(R.string.time_selection_title, updatedScheduleTask.getOff().getTime().toString("HH:mm")));
            }
            // The day toggles and device settings refresh on every call, which resets them from
            // the working copy.
            updateDaysView();
            updateSettingsView(updatedScheduleTask);
        }
    }

    /**
     * Builds a new map from the task's day list and swaps it into both the field and the adapter;
     * the adapter must get the same instance that the checkBoxListener later writes into.
     */
    private void updateDaysView() {
        selectedDayMap = getUpdatedDayMap();
        daySelectorAdapter.setSelectedDayMap(selectedDayMap);
    }

    /**
     * The state is cast to the concrete type matching deviceType, so the task's state must be a
     * KettleState for a kettle and a CoffeemakerState for a coffeemaker.
     */
    private void updateSettingsView(ScheduleTaskModel scheduleTask) {
        if (scheduleTask != null && scheduleTask.getState() != null) {
            switch (deviceType) {
                case Kettle:
                    taskSettingsKettleRow.setVisibility(View.VISIBLE);

                    // Kettle
                    KettleState kettleState = (KettleState) scheduleTask.getState();
                    // Builds the wheel items and snaps to the stored target temperature before
                    // setting the switches.
                    updateTemperaturePicker(kettleState);
                    boilFirstSwitch.setChecked(kettleState.deviceIsBoilBeforeTarget());
                    keepWarmKettleSwitch.setChecked(kettleState.deviceIsKeepWarmEnabled());
                    updateKeepWarmTime(kettleState);
                    break;
                case Coffeemaker:
                    taskSettingsCoffeemakerRow.setVisibility(View.VISIBLE);

                    // Coffeemaker
                    CoffeemakerState coffeemakerState = (CoffeemakerState) scheduleTask.getState();
                    updateCoffeeStrength(coffeemakerState.getCoffeeStrength());
                    keepWarmCoffeemakerSwitch.setChecked(coffeemakerState.deviceIsKeepWarmEnabled());
                    break;
                // With no known device type there is no settings row to show, so the loading view
                // stays up instead.
                case Unknown:
                    loadingView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For an existing task, back saves when the working copy differs from the loaded one and
     * otherwise just leaves; for a new task back leaves without saving, and the toolbar save item
     * is the only way to create.
     */
    public void onNavigationBack() {
        // Check if item already exists, when has been updated
        if (isEdited) {
            if (!updatedScheduleTask.equals(currentScheduleTask)) {
                // Save the changes
                saveSettingsTask();
            } else if (getActivity() != null) {
                // Schedule does not differ. Finish screen.
                getActivity().onBackPressed();
            }
        } else if (getActivity() != null) {
            // Item does not exists. Finish screen.
            getActivity().onBackPressed();
        }
    }

    /**
     * Checks run in order and stop at the first failure: empty name, empty on time, then no day
     * ticked. The off time is optional. Only when all pass does it call editScheduleTask or
     * createScheduleTask, depending on isEdited.
     */
    private void saveSettingsTask() {
        if (getActivity() != null) {
            String name = taskName.getText().toString();
            String timeOn = timeOnValue.getText().toString();
            String timeOff = timeOffValue.getText().toString();

            // Reads the text from the views rather than the model; the watcher keeps the name in
            // both, and the time labels are only filled once a time is set.
            if (name.isEmpty()) {
                showMessageDialog(getActivity().getString(R.string.dialog_title_unable_save),
                        getActivity().getString(R.string.dialog_content_name_empty),
                        getActivity().getString(R.string.dialog_ok),
                        getActivity().getString(R.string.dialog_discard),
                        null,
                        onBackClickedDialog);
            } else if (timeOn.isEmpty()) {
                showMessageDialog(getActivity().getString(R.string.dialog_title_unable_save),
                        getActivity().getString(R.string.dialog_content_time_empty, getActivity().getString(R.string.state_on)),
                        getActivity().getString(R.string.dialog_ok),
                        getActivity().getString(R.string.dialog_discard),
                        null,
                        onBackClickedDialog);
            } else if (getUpdatedDayArray().size() == 0) {
                // getUpdatedDayArray reads selectedDayMap, so with no day ticked it returns an
                // empty list and this dialog shows instead of saving.
                showMessageDialog(getActivity().getString(R.string.dialog_title_unable_save),
                        getActivity().getString(R.string.dialog_content_no_days_selected),
                        getActivity().getString(R.string.dialog_ok),
                        getActivity().getString(R.string.dialog_discard),
                        null,
                        onBackClickedDialog);
            } else {
                // Both paths pass the same working copy; retries from an error dialog reuse it
                // too.
                if (isEdited) {
                    editScheduleTask(updatedScheduleTask);
                } else {
                    createScheduleTask(updatedScheduleTask);
                }
            }
        }
    }


    /**
     * Shows a saving dialog, sends the task, and on success closes it and ends the activity with
     * the updated flag set to true.
     */
    private void createScheduleTask(ScheduleTaskModel updatedScheduleTask) {
        if (getActivity() != null) {
            showLoadingProgress(null, getActivity().getString(R.string.saving));

            KitchenRequestHandler.createScheduleTask(deviceType, getConnection(), updatedScheduleTask, new Response.Listener<ScheduleTaskModel>() {
                @Override
                public void onResponse(ScheduleTaskModel response) {
                    // The success path logs response.getState() before it closes the dialog.
                    Log.d(TAG, "Create task: " + response.getState());
                    dismissLoadingDialog();
                    finishActivity(true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissLoadingDialog();

                    if (getActivity() != null) {
                        showMessageDialog(getActivity().getString(R.string.dialog_title_error_occurred),
                                getActivity().getString(R.string.dialog_content_task_create_error),
                                getActivity().getString(R.string.dialog_retry),
                                getActivity().getString(R.string.dialog_cancel),
                                createScheduleTaskRetry,
                                null);
                    }

                    // Logs the HTTP status when the server answered; otherwise, for example with
                    // no network response, logs the error itself.
                    if (error != null && error.networkResponse != null) {
                        Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                    } else {
                        Log.w(TAG, "ERROR RESPONSE: " + error);
                    }
                }
            });
        }
    }

    /**
     * Edit an existing ScheduleTask. If successful, finish Fragment, otherwise show error message.
     *
     * @param scheduleTask to edit
     */
    private void editScheduleTask(ScheduleTaskModel scheduleTask) {
        // On failure the dialog offers a retry that runs this method again with
        // updatedScheduleTask; unlike create, it also passes onBackClickedDialog as the second
        // action.
        if (getActivity() != null) {
            showLoadingProgress(null, getActivity().getString(R.string.saving));

            KitchenRequestHandler.editScheduleTask(deviceType, getConnection(), scheduleTask, new Response.Listener<ScheduleTaskModel>() {
                @Override
                public void onResponse(ScheduleTaskModel response) {
                    Log.d(TAG, "Edit task: " + response);
                    dismissLoadingDialog();
                    // Passes false, while create and delete pass true, as the flag in the result
                    // intent.
                    finishActivity(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissLoadingDialog();

                    if (getActivity() != null) {
                        showMessageDialog(getActivity().getString(R.string.dialog_title_error_occurred),
                                getActivity().getString(R.string.dialog_content_task_edit_error),
                                getActivity().getString(R.string.dialog_retry),
                                getActivity().getString(R.string.dialog_cancel),
                                editScheduleTaskRetry,
                                onBackClickedDialog);
                    }

                    if (error != null && error.networkResponse != null) {
                        Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                    } else {
                        Log.w(TAG, "ERROR RESPONSE: " + error);
                    }
                }
            });
        }
    }

    /**
     * Delete a ScheduleTask. If successful, finish Fragment, otherwise shows error message.
     */
    private void deleteScheduleTask(ScheduleTaskModel scheduleTask) {
        // Only the task id is sent. On success the activity ends with true; on failure a dialog
        // offers deleteScheduleTaskRetry to try again.
        if (getActivity() != null) {
            showLoadingProgress(null, getActivity().getString(R.string.loading));
            KitchenRequestHandler.deleteScheduleTask(deviceType, getConnection(), scheduleTask.getId(), new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    Log.d(TAG, "Delete task");

                    dismissLoadingDialog();
                    finishActivity(true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissLoadingDialog();

                    if (getActivity() != null) {
                        showMessageDialog(getActivity().getString(R.string.dialog_title_error_occurred),
                                getActivity().getString(R.string.dialog_content_task_delete_error),
                                getActivity().getString(R.string.dialog_retry),
                                getActivity().getString(R.string.dialog_cancel),
                                deleteScheduleTaskRetry,
                                null);
                    }

                    if (error != null && error.networkResponse != null) {
                        Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                    } else {
                        Log.w(TAG, "ERROR RESPONSE: " + error);
                    }
                }
            });
        }
    }

    /**
     * Builds a fallback time event of type time at 00:00:00, used when the user opens a time
     * picker for an event that has no type or time yet.
     */
    private ScheduleTaskEvent defaultTaskEvent() {
        ScheduleTaskEvent scheduleTaskEvent = new ScheduleTaskEvent();
        scheduleTaskEvent.setEvent(EventEnum.time);
        // Starts from epoch millisecond zero in UTC and then forces hour, minute and second to
        // zero, so the result is midnight whatever the time zone.
        LocalTime localTime = new LocalTime(0L, DateTimeZone.UTC);
        localTime = localTime.withHourOfDay(0);
        localTime = localTime.withMinuteOfHour(0);
        localTime = localTime.withSecondOfMinute(0);
        scheduleTaskEvent.setTime(localTime);
        return scheduleTaskEvent;
    }

    //***********************
    //     Listener
    //***********************

    private View.OnClickListener createScheduleTaskRetry = new View.OnClickListener() {
        // The three retry listeners resend updatedScheduleTask as it is at click time, so edits
        // made after a failed save are included in the retry.
        @Override
        public void onClick(View v) {
            createScheduleTask(updatedScheduleTask);
        }
    };

    private View.OnClickListener editScheduleTaskRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editScheduleTask(updatedScheduleTask);
        }
    };

    /**
     * Also used as the yes action of the delete confirmation dialog, so confirming and retrying a
     * delete run the same path.
     */
    private View.OnClickListener deleteScheduleTaskRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteScheduleTask(updatedScheduleTask);
        }
    };

    /**
     * Each day toggle carries its DayEnum as its tag; the new value is written into the map first,
     * then the task's day list is rebuilt from that map and the view refreshed.
     */
    private CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            selectedDayMap.put((DayEnum) buttonView.getTag(), isChecked);
            if (updatedScheduleTask != null) {
                updatedScheduleTask.setDays(getUpdatedDayArray());
                // Rebuilding replaces selectedDayMap with a new map from the task's days. Example:
                // ticking Tuesday when only Monday was set gives days [Monday, Tuesday], and the
                // new map marks both as true.
                updateDaysView();
            }
        }
    };

    /**
     * On done, go, next or back, the name field gives up focus and the keyboard closes. Switching
     * focusable off and on again makes sure focus really leaves the field.
     */
    private TextView.OnEditorActionListener taskNameListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                taskName.clearFocus();
                taskName.setFocusable(false);
                taskName.setFocusableInTouchMode(false);
                taskName.setFocusable(true);
                taskName.setFocusableInTouchMode(true);
                Utils.closeKeyboard(getActivity(), taskName);
            }
            // Returns true for every action, so the editor action is always treated as handled
            // here.
            return true;
        }
    };

    /**
     * Copies every edit of the name field into the working copy, so the name is current without
     * waiting for save.
     */
    private TextWatcher watcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            if (updatedScheduleTask != null) {
                updatedScheduleTask.setName(s.toString());
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Called by TimeScheduleFragment with the chosen event; it replaces the task's on event and
     * reformats the label as HH:mm inside the time_selection_title string.
     */
    private TimeScheduleFragment.OnTimeScheduleChangedCallback timeOnCallback = new TimeScheduleFragment.OnTimeScheduleChangedCallback() {
        @Override
        public void onTimeScheduleChanged(ScheduleTaskEvent scheduleTask) {
            updatedScheduleTask.setOn(scheduleTask);
            timeOnValue.setText(timeOnValue.getContext().getString(R.string.time_selection_title, updatedScheduleTask.getOn().getTime().toString("HH:mm")));
        }
    };

    /**
     * Same as timeOnCallback, for the off event and its label.
     */
    private TimeScheduleFragment.OnTimeScheduleChangedCallback timeOffCallback = new TimeScheduleFragment.OnTimeScheduleChangedCallback() {
        @Override
        public void onTimeScheduleChanged(ScheduleTaskEvent scheduleTask) {
            updatedScheduleTask.setOff(scheduleTask);
            timeOffValue.setText(timeOffValue.getContext().getString(R.string.time_selection_title, updatedScheduleTask.getOff().getTime().toString("HH:mm")));
        }
    };

    /**
     * Fills a missing event type or time with midnight before opening the picker, so the picker
     * always starts from a full event.
     */
    private View.OnClickListener timeOnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                if (updatedScheduleTask.getOn().getEvent() == null || updatedScheduleTask.getOn().getTime() == null) {
                    updatedScheduleTask.setOn(defaultTaskEvent());
                }
                // The picker receives the clone from deepClone rather than the task's own event;
                // the chosen value reaches the task only through timeOnCallback.
                ScheduleTaskEvent on = ScheduleTaskEvent.deepClone(updatedScheduleTask.getOn());
                showTimeScheduleFragment(on, R.string.state_on, timeOnCallback);
            }
        }
    };

    private View.OnClickListener timeOffListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                // Same rules as timeOnListener, applied to the off event, which a new task lacks.
                if (updatedScheduleTask.getOff() == null || updatedScheduleTask.getOff().getEvent() == null || updatedScheduleTask.getOff().getTime() == null) {
                    updatedScheduleTask.setOff(defaultTaskEvent());
                }
                ScheduleTaskEvent off = ScheduleTaskEvent.deepClone(updatedScheduleTask.getOff());
                showTimeScheduleFragment(off, R.string.state_off, timeOffCallback);
            }
        }
    };

    // Coffeemaker

    private View.OnClickListener coffeeStrengthListener = new View.OnClickListener() {
        // Maps the clicked radio button to a strength, falling back to Unknown for any other view,
        // then updates both buttons and the coffeemaker state.
        @Override
        public void onClick(View view) {
            if (updatedScheduleTask != null && updatedScheduleTask.getState() != null) {
                CoffeeStrengthEnum coffeeStrengthEnum = CoffeeStrengthEnum.Unknown;

                if (view.equals(regularStrength)) {
                    coffeeStrengthEnum = CoffeeStrengthEnum.Regular;
                } else if (view.equals(strongStrength)) {
                    coffeeStrengthEnum = CoffeeStrengthEnum.Strong;
                }

                // For Unknown, updateCoffeeStrength leaves both buttons as they are, while the
                // state still gets Unknown.
                updateCoffeeStrength(coffeeStrengthEnum);
                ((CoffeemakerState) updatedScheduleTask.getState()).setCoffeeStrength(coffeeStrengthEnum);
            }
        }
    };

    /**
     * Reads the switch's checked value and stores it on the coffeemaker state; this only works
     * when the task's state is a CoffeemakerState.
     */
    private CompoundButton.OnCheckedChangeListener keepWarmCoffeemakerSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (updatedScheduleTask != null && updatedScheduleTask.getState() != null) {
                ((CoffeemakerState) updatedScheduleTask.getState()).setKeepWarmEnabled(buttonView.isChecked());
            }
        }
    };

    // Kettle

    private CompoundButton.OnCheckedChangeListener boilFirstSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        // Stores the boil-first setting on the kettle state.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (updatedScheduleTask != null && updatedScheduleTask.getState() != null) {
                ((KettleState) updatedScheduleTask.getState()).setBoilBeforeTarget(buttonView.isChecked());
            }
        }
    };

    /**
     * After storing the value, updateKeepWarmTime shows or hides the keep-warm time row to match
     * the switch.
     */
    private CompoundButton.OnCheckedChangeListener keepWarmKettleSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (updatedScheduleTask != null && updatedScheduleTask.getState() != null) {
                KettleState kettleState = (KettleState) updatedScheduleTask.getState();
                kettleState.setKeepWarmEnabled(buttonView.isChecked());
                updateKeepWarmTime(kettleState);
            }
        }
    };

    /**
     * Opens the keep-warm time editor for the task's state; changes made there are shown when
     * onResume calls updateView again.
     */
    private View.OnClickListener keepWarmTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (updatedScheduleTask != null && updatedScheduleTask.getState() != null) {
                showKeepWarmTimeFragment(updatedScheduleTask.getState());
            }
        }
    };

    // Delete

    private View.OnClickListener deleteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks for confirmation first; only the yes button, through deleteScheduleTaskRetry,
            // sends the delete request.
            if (getActivity() != null) {
                showMessageDialog(getActivity().getString(R.string.delete_task),
                        getActivity().getString(R.string.dialog_content_delete_task),
                        getActivity().getString(R.string.dialog_yes),
                        getActivity().getString(R.string.dialog_no),
                        deleteScheduleTaskRetry,
                        null);
            }
        }
    };


    //***********************
    //      Helpers
    //***********************


    //--- Mapping of day selector ---
    private TreeMap<DayEnum, Boolean> getUpdatedDayMap() {
        // Every DayEnum value gets an entry, true when the task's day list contains it; a null day
        // list gives all false. The map is new, so the containsKey check always passes.
        TreeMap<DayEnum, Boolean> dayMap = new TreeMap<>();
        List<DayEnum> dayList = new ArrayList<>();

        if (updatedScheduleTask != null && updatedScheduleTask.getDays() != null) {
            dayList = updatedScheduleTask.getDays();
        }

        for (DayEnum day : DayEnum.values()) {
            if (!dayMap.containsKey(day)) {
                dayMap.put(day, (dayList.contains(day)));
            }
        }

        return dayMap;
    }

    /**
     * Returns the ticked days in DayEnum declaration order, whatever order they were ticked in. It
     * depends on selectedDayMap having an entry for every day, which getUpdatedDayMap guarantees.
     */
    private ArrayList<DayEnum> getUpdatedDayArray() {
        ArrayList<DayEnum> dayList = new ArrayList<>();

        for (DayEnum day : DayEnum.values()) {
            if (getSelectedDayMap().get(day)) {
                dayList.add(day);
            }
        }

        return dayList;
    }

    /**
     * Fills dayStringList with the first letter of each weekday name, Monday through Sunday. The
     * device locale is used only if its full string matches an entry of supportedLanguages,
     * ignoring case; otherwise English.
     */
    private void getDayStringList() {
        String[] supportedLanguages = App.getInstance().getResources().getStringArray(R.array.supportedLanguages);
        Locale locale = getResources().getConfiguration().locale;
        Locale currentLocale = Locale.ENGLISH;

        DateTimeField dtf = ISOChronology.getInstance().dayOfWeek();

        for (String supportedLocale : supportedLanguages) {
            // The whole locale string is compared, so a locale with a country part only matches an
            // entry written with the same country part.
            if (locale.toString().equalsIgnoreCase(supportedLocale)) {
                currentLocale = locale;
            }
        }

        int x, y;

        // ISO day-of-week values run from 1 for Monday to 7 for Sunday, so the loop runs seven
        // times. Example: in English, value 1 gives "MONDAY" and then "M".
        for (y = 1, x = 8; y < x; y++) {
            String dayString = String.valueOf((dtf.getAsText(y, currentLocale)).toUpperCase().charAt(0));
            dayStringList.add(dayString);
        }
    }

    /**
     * Exposes the live map instance; changes made through it reach the adapter only while it is
     * still the adapter's current map.
     */
    public TreeMap<DayEnum, Boolean> getSelectedDayMap() {
        return selectedDayMap;
    }

    public void setSelectedDayMap(TreeMap<DayEnum, Boolean> selectedDayMap) {
        this.selectedDayMap = selectedDayMap;
    }

    //--- Prepare time schedule fragments ---

    private void showTimeScheduleFragment(ScheduleTaskEvent scheduleTaskEvent, int status, TimeScheduleFragment.OnTimeScheduleChangedCallback onTimeScheduleChangedCallback) {
        // The callback is set on the new fragment before it is shown; with a null event no
        // arguments are set, and the status string id is only resolved when there is an event.
        if (getActivity() != null) {
            TimeScheduleFragment fragment = new TimeScheduleFragment();
            fragment.setOnTimeScheduleChangedCallback(onTimeScheduleChangedCallback);

            if (scheduleTaskEvent != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(TIME_SCHEDULE_TASK, scheduleTaskEvent);
                bundle.putString(TIME_STATUS, getActivity().getString(status));
                fragment.setArguments(bundle);
            }
            loadFragment(fragment);
        }
    }

    /**
     * Hands the kitchen state and deviceType to KeepWarmTimeFragment through its arguments and
     * shows it through loadFragment.
     */
    private void showKeepWarmTimeFragment(KitchenState kitchenState) {
        KeepWarmTimeFragment fragment = new KeepWarmTimeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KITCHEN_STATE_SCHEDULE_TASK, kitchenState);
        bundle.putSerializable(DEVICE_TYPE_SCHEDULE_TASK, deviceType);
        fragment.setArguments(bundle);

        loadFragment(fragment);
    }

    //--- Update settings view ---
    private void updateCoffeeStrength(CoffeeStrengthEnum coffeeStrengthEnum) {
        // A null strength is treated as Unknown, so the switch below never runs on null.
        if (coffeeStrengthEnum == null) {
            coffeeStrengthEnum = CoffeeStrengthEnum.Unknown;
        }

        // Only Regular and Strong change the buttons, and each checks one while unchecking the
        // other; Unknown leaves both as they are.
        switch (coffeeStrengthEnum) {
            case Regular:
                regularStrength.setChecked(true);
                strongStrength.setChecked(false);
                break;
            case Strong:
                regularStrength.setChecked(false);
                strongStrength.setChecked(true);
                break;
        }
    }

    /**
     * The unit comes from the device's own state. Example in Fahrenheit: 104 gives (104 - 32) /
     * 1.8 = 40; Celsius and any other unit return the value as is.
     */
    private int convertToCelsius(int temperature) {
        switch (getTemperatureUnit((Kettle) device)) {
            case Fahrenheit:
                return (int) Math.round((temperature - 32) / 1.8);
            default:
                return temperature;
        }
    }

    /**
     * Turns a Celsius value into the label shown on the wheel, in the device's unit.
     */
    private String updateTemperature(int temperature) {
        switch (getTemperatureUnit((Kettle) device)) {
            case Celsius:
                return temperature + "°C";
            case Fahrenheit:
                // Example: 40 becomes 40 * 1.8 + 32 = 104, giving "104°F"; 100 gives "212°F".
                return (int) Math.round(temperature * 1.8 + 32) + "°F";
        }
        // Any unit other than Celsius or Fahrenheit gives an empty label.
        return "";
    }

    /**
     * Falls back to Celsius when the kettle, its state or its unit is missing.
     */
    private TemperatureUnitEnum getTemperatureUnit(Kettle kettle) {
        if (kettle != null && kettle.getState() != null && kettle.getState().getTemperatureUnit() != null) {
            return kettle.getState().getTemperatureUnit();
        }

        return TemperatureUnitEnum.Celsius;
    }


    /**
     * Builds thirteen fixed steps from 40 to 100 °C in steps of five, labelled in the device's
     * unit. Some steps carry a drink icon and name, the rest a plain line. The selection callback
     * writes back into the given state object.
     */
    private void updateTemperaturePicker(final KettleState kettleState) {
        Drawable verticalLineShape = context.getDrawable(R.drawable.vertical_line_shape);
        final List<HorizontalWheelItem> itemList = new ArrayList<>();

        itemList.add(new HorizontalWheelItem(updateTemperature(40), context.getDrawable(R.drawable.ic_cup_honey_water), context.getString(R.string.honey_water)));
        itemList.add(new HorizontalWheelItem(updateTemperature(45), verticalLineShape, ""));
        itemList.add(new HorizontalWheelItem(updateTemperature(50), context.getDrawable(R.drawable.ic_cup_milk), context.getString(R.string.milk)));
        itemList.add(new HorizontalWheelItem(updateTemperature(55), verticalLineShape, ""));
        itemList.add(new HorizontalWheelItem(updateTemperature(60), verticalLineShape, ""));
        itemList.add(new HorizontalWheelItem(updateTemperature(65), verticalLineShape, ""));
        itemList.add(new HorizontalWheelItem(updateTemperature(70), verticalLineShape, ""));
        itemList.add(new HorizontalWheelItem(updateTemperature(75), verticalLineShape, ""));
        itemList.add(new HorizontalWheelItem(updateTemperature(80), context.getDrawable(R.drawable.ic_cup_green_tea), context.getString(R.string.green_tea)));
        itemList.add(new HorizontalWheelItem(updateTemperature(85), context.getDrawable(R.drawable.ic_cup_oolong_tea), context.getString(R.string.oolong_tea)));
        itemList.add(new HorizontalWheelItem(updateTemperature(90), verticalLineShape, ""));
        itemList.add(new HorizontalWheelItem(updateTemperature(95), context.getDrawable(R.drawable.ic_cup_coffee), context.getString(R.string.coffee)));
        itemList.add(new HorizontalWheelItem(updateTemperature(100), context.getDrawable(R.drawable.ic_cup_black_tea), context.getString(R.string.black_tea)));

        temperaturePicker.setup(itemList, new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer index) {
                Log.w(TAG, "Index: " + index + ", Item: " + itemList.get(index).getTitle() + " " + itemList.get(index).getSubtitle());
                // Reads back the number before the degree sign and converts it to Celsius.
                // Example: "104°F" gives 104, then 40 is stored; "80°C" gives 80 as is.
                kettleState.setTargetTemperature(convertToCelsius(Integer.parseInt(itemList.get(index).getTitle().substring(0, itemList.get(index).getTitle().indexOf("°")))));
                return null;
            }
        });

        // Snaps to the step whose label matches the stored target. A target that is not one of the
        // thirteen steps, for example 97, matches none, so no snap happens.
        for (int i = 0; i < itemList.size(); i++) {

            if (updateTemperature(kettleState.getTargetTemperature()).equals(itemList.get(i).getTitle())) {
                temperaturePicker.snapToPosition(i);
            }
        }
    }

    /**
     * The minutes are always written into the label, but the row and its divider only show while
     * keep warm is enabled on the state.
     */
    private void updateKeepWarmTime(KettleState kettleState) {
        keepWarmTimeValue.setText(getString(R.string.time_min, String.valueOf(kettleState.getKeepWarmSetTime())));
        if (kettleState.deviceIsKeepWarmEnabled()) {
            keepWarmTimeDivider.setVisibility(View.VISIBLE);
            keepWarmTimeRow.setVisibility(View.VISIBLE);
        } else {
            keepWarmTimeDivider.setVisibility(View.GONE);
            keepWarmTimeRow.setVisibility(View.GONE);
        }
    }


    //--- Other ---
    private GatewayConnection getConnection() {
        // Builds a new connection on each request from the stored username, hashed password and
        // the device's identifier and endpoint, so device must be set before any save or delete.
        ApplicationSettings settings = App.getInstance().getSettings();
        return new GatewayConnection(settings.getUsername(), settings.getHashedPassword(), device.getIdentifier(), device.getEndpoint(), null);
    }

    private void finishActivity(boolean isUpdated) {
        if (getActivity() != null) {
            Intent returnIntent = new Intent();
            // Create and delete pass true here and edit passes false, under the key
            // "is_loaded_tasks_key".
            returnIntent.putExtra("is_loaded_tasks_key", isUpdated);
            // The activity ends with result code 4 and the intent above, then finishes, which also
            // removes this fragment.
            getActivity().setResult(4, returnIntent);
            getActivity().finish();
        }
    }
}
