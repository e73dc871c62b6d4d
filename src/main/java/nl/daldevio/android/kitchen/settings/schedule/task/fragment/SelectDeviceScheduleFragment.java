/*
 * A list screen that groups the user's kitchen devices by type so that one can be picked for a new
 * scheduled task. onCreateView loads and groups the devices synchronously, and updateView fades
 * out the loading view once rows exist. A tap on a device row stores the device and a fresh
 * default task on the hosting activity, then opens the task settings screen. The default task runs
 * on all seven days and has a device-specific start state for coffeemakers and kettles.
 */
package nl.daldevio.android.kitchen.settings.schedule.task.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.settings.schedule.task.adapter.DeviceRowAdapter;
import nl.daldevio.android.kitchen.settings.schedule.task.base.DeviceRowModel;
import nl.daldevio.android.kitchen.settings.schedule.task.base.ScheduleSettingsActivity;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.kitchen.ui.ViewAnimationHelper;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.device.enums.ActionCoffeemakerEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.ActionKettleEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.CoffeeStrengthEnum;
import nl.daldevio.android.link.library.kitchen.device.state.CoffeemakerState;
import nl.daldevio.android.link.library.kitchen.device.state.KettleState;
import nl.daldevio.android.link.library.kitchen.schedule.model.DayEnum;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskEvent;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskModel;

public class SelectDeviceScheduleFragment extends OverlayFragment
{
    public static final String TAG = "SelectDeviceScheduleFragment";


    private Toolbar toolbar;
    private View loadingView;
    private RecyclerView deviceList;
    private DeviceRowAdapter adapter;

    /**
     * Holds each distinct type once, in first-seen order; it is never cleared, so repeated loads
     * reuse it and the contains check keeps it free of duplicates.
     */
    private List<AuthGatewayTypeEnum> supportedDevices = new ArrayList<>();
    /**
     * Stays null until getDeviceList runs; updateView uses null to mean nothing is loaded yet.
     */
    private List<DeviceRowModel> deviceRows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_select_device_schedule, container, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        toolbar = view.findViewById(R.id.toolbar);
        loadingView = view.findViewById(R.id.loadingLayout);
        deviceList =  view.findViewById(R.id.deviceList);

        // Starts empty; rows are supplied later through setDeviceRows.
        adapter = new DeviceRowAdapter(getActivity(), new ArrayList<DeviceRowModel>(), deviceClickListener);

        deviceList.setAdapter(adapter);
        deviceList.setLayoutManager(layoutManager);

        updateToolbarView();
        getDeviceList();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateView();
    }

    private void updateToolbarView()
    {
        if (getActivity() != null) {
            ToolbarHelper.setTitle(toolbar, R.string.select_device_title);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    private void updateView()
    {
        // GONE once rows exist; because of the early return below, the loading view is only ever
        // faded to GONE here.
        int visibity = deviceRows != null ? View.GONE : View.VISIBLE;

        if (deviceRows == null) {
            return;
        }

        if (loadingView != null && visibity != loadingView.getVisibility()) {
            final int loadingViewVisibility = visibity;
            Runnable showLoading = new Runnable()
            {
                @Override
                public void run()
                {
                    ViewAnimationHelper.fadeViewBetweenVisibleAndGone(
                            loadingView,
                            loadingViewVisibility
                    );
                }
            };

            // Posting defers the fade to the loading view's message queue.
            loadingView.post(showLoading);
        }
        adapter.setDeviceRows(deviceRows);
    }

    private View.OnClickListener deviceClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Clicks on views not tagged with a device are ignored.
            if (!(view.getTag() instanceof KitchenDevice)) {
                return;
            }

            KitchenDevice device = (KitchenDevice) view.getTag();

            // Device and default task are stored before the settings fragment is loaded; for other
            // host activities nothing is stored, but the fragment still opens.
            if (getActivity() instanceof ScheduleSettingsActivity) {
                ((ScheduleSettingsActivity) getActivity()).setDevice(device);

                ScheduleTaskModel scheduleTask = defaultScheduleTask(device);
                ((ScheduleSettingsActivity) getActivity()).setScheduleTask(scheduleTask);
            }

            ScheduleTaskSettingsFragment scheduleSettingsFragment = new ScheduleTaskSettingsFragment();

            loadFragment(scheduleSettingsFragment);
        }
    };


    /**
     * Get a list of all the devices and group them by device type
     */
    private void getDeviceList() {
        List<KitchenDevice> devices = App.getInstance().getDeviceDataSource().getDevices();

        // Sorts the returned list in place by KitchenDevice's natural order, which fixes both row
        // order and device order inside each row.
        Collections.sort(devices);

        // Example: sorted [kettle A, coffeemaker B, aerofryer C, kettle D] gives types [Kettle,
        // Coffeemaker].
        for (KitchenDevice device : devices) {
            // Aerofryer devices are left out
            if (!device.getType().equals(AuthGatewayTypeEnum.Aerofryer)) {
                if(!supportedDevices.contains(device.getType())) {
                    supportedDevices.add(device.type);
                }
            }
        }

        // Rebuilt on each call: one row per type, holding every device of that type in sorted
        // order, so the example gives Kettle [A, D] and Coffeemaker [B].
        deviceRows = new ArrayList<>();
        for (int x = 0; x < supportedDevices.size(); x++) {
            deviceRows.add(new DeviceRowModel(supportedDevices.get(x), new ArrayList<KitchenDevice>()));
            for (int y = 0; y < devices.size(); y++) {
                if (deviceRows.get(x).getType().equals(devices.get(y).getType())) {
                    deviceRows.get(x).getDevices().add(devices.get(y));
                }
            }
        }
        adapter.setDeviceRows(deviceRows);
        // Update view
        updateView();
    }

    private ScheduleTaskModel defaultScheduleTask(KitchenDevice device) {
        // A null type becomes Unknown, which matches no case below, so the task gets no state.
        AuthGatewayTypeEnum deviceType = device.getType() != null ? device.getType() : AuthGatewayTypeEnum.Unknown;

        List<DayEnum> days = new ArrayList<>();
        days.add(DayEnum.Monday);
        days.add(DayEnum.Tuesday);
        days.add(DayEnum.Wednesday);
        days.add(DayEnum.Thursday);
        days.add(DayEnum.Friday);
        days.add(DayEnum.Saturday);
        days.add(DayEnum.Sunday);

        ScheduleTaskModel task = new ScheduleTaskModel();
        // New tasks start with an empty name, an empty start event and no end event.
        task.setName("");
        task.setOn(new ScheduleTaskEvent());
        task.setOff(null);
        task.setDays(days);

        switch (deviceType) {
            case Coffeemaker:
                CoffeemakerState coffeemakerState = new CoffeemakerState();
                coffeemakerState.setCoffeeStrength(CoffeeStrengthEnum.Regular);
                coffeemakerState.setKeepWarmEnabled(true);
                coffeemakerState.setAction(ActionCoffeemakerEnum.Start);
                task.setState(coffeemakerState);
                break;
            case Kettle:
                KettleState kettleState = new KettleState();
                kettleState.setTargetTemperature(80);
                kettleState.setBoilBeforeTarget(true);
                kettleState.setKeepWarmEnabled(true);
                // 60 minutes is one of the keep-warm picker labels, at index 11.
                kettleState.setKeepWarmSetTime(60);
                kettleState.setAction(ActionKettleEnum.Start);
                task.setState(kettleState);
                break;
        }
        return task;
    }
}
