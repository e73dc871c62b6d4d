/*
 * Lists the account's appliances in a vertical list, followed by one row for adding an appliance.
 * The adapter starts with an empty list. loadDevices swaps in the list from App's device data
 * source on every resume and after the setup flow returns, then redraws every row. Each appliance
 * row carries its KitchenDevice as the view tag: the click listener reads it back, puts it in a
 * Bundle and loads MyDevicesSettingsFragment. The add row starts DeviceSetupFlowActivity for a
 * result. The toolbar belongs to the host activity, so it is set up again on each resume.
 */
package nl.daldevio.android.kitchen.settings.devices.overview.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.device.DeviceHelper;
import nl.daldevio.android.kitchen.device.DeviceHelpers;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.settings.devices.base.MyDevicesActivity;
import nl.daldevio.android.kitchen.settings.devices.details.MyDevicesSettingsFragment;
import nl.daldevio.android.kitchen.setup.device.activity.DeviceSetupFlowActivity;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

/**
 * First page of MyDevicesActivity: the account's appliances from the app's data source and a
 * trailing row to add one. A tap on an appliance opens its settings page; the add row starts the
 * device setup in add-my-device mode.
 */
public class MyDevicesOverviewFragment extends OverlayFragment {

    private static final String TAG = "MyDevicesOverviewFragment";

    /**
     * The key MyDevicesSettingsFragment reads its appliance from.
     */
    private static final String AUTH_GATEWAY_DEVICE_KEY = "auth_gateway_device_key";
    /**
     * Request code for the setup flow; onActivityResult matches it to know the reply comes from a
     * launch made by this fragment.
     */
    private static final int REQUEST_ADD_MY_DEVICE = 7;

    private RecyclerView deviceList;
    private MyDevicesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_devices_overview, container, false);

        deviceList = view.findViewById(R.id.myDevicesList);
        // The two listener fields are initialised when the fragment is constructed, so they are
        // already non-null here. With the empty list the first layout holds only the add row until
        // onResume calls loadDevices.
        adapter = new MyDevicesAdapter(inflater.getContext(), new ArrayList<KitchenDevice>(),
                deviceClickListener, addDeviceClickListener);
        deviceList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        deviceList.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both run on every resume: the settings page changes the shared toolbar and may rename or
        // delete an appliance before it is popped.
        updateToolbarView();
        loadDevices();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The setup flow adds a linked appliance to the data source itself, whatever its result
        // code, so the list is read again.
        if (requestCode == REQUEST_ADD_MY_DEVICE) {
            loadDevices();
        }
    }

    private void updateToolbarView() {
        if (getActivity() != null) {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                ToolbarHelper.setTitle(toolbar, R.string.my_devices_title);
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
        }
    }

    private void loadDevices() {
        // The adapter is null until onCreateView has run, so a call made before that does nothing.
        // setDevices keeps the given list by reference instead of copying it.
        if (adapter != null && App.getInstance() != null) {
            adapter.setDevices(App.getInstance().getDeviceDataSource().getDevices());
        }
    }

    private View.OnClickListener deviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rows carry their appliance as the tag.
            if (!(v.getTag() instanceof KitchenDevice)) {
                // A click on a view without an appliance tag is ignored.
                return;
            }
            KitchenDevice device = (KitchenDevice) v.getTag();

            Bundle bundle = new Bundle();
            // putSerializable compiles only because KitchenDevice is Serializable.
            bundle.putSerializable(AUTH_GATEWAY_DEVICE_KEY, device);
            MyDevicesSettingsFragment fragment = new MyDevicesSettingsFragment();
            fragment.setArguments(bundle);
            // The settings page is shown through OverlayFragment's loadFragment rather than a new
            // activity.
            loadFragment(fragment);
        }
    };

    private View.OnClickListener addDeviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), DeviceSetupFlowActivity.class);
                // With this extra set to true, the setup flow runs in add-my-device mode.
                intent.putExtra(MyDevicesActivity.ADD_MY_DEVICE, true);
                // The fragment's own startActivityForResult is used, so the result comes back to
                // this fragment's onActivityResult with request code 7.
                startActivityForResult(intent, REQUEST_ADD_MY_DEVICE);
                // The slide animation is set right after the start call, so it applies to the
                // transition that call began.
                getActivity().overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
            }
        }
    };

    /**
     * One row per appliance (icon, name, type) and one trailing add row, so an empty list still
     * offers to add an appliance.
     */
    private static class MyDevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View types: the add row is always the single position just past the last appliance.
         */
        private static final int DEVICE_ROW = 0;
        private static final int ADD_ROW = 1;

        private final Context context;
        private List<KitchenDevice> devices;
        private final View.OnClickListener deviceClickListener;
        private final View.OnClickListener addClickListener;

        MyDevicesAdapter(Context context, List<KitchenDevice> devices,
                         View.OnClickListener deviceClickListener, View.OnClickListener addClickListener) {
            this.context = context;
            this.devices = devices;
            this.deviceClickListener = deviceClickListener;
            this.addClickListener = addClickListener;
        }

        void setDevices(List<KitchenDevice> devices) {
            this.devices = devices;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // getItemCount is size + 1, so the position equal to size is the last one. With 2
            // appliances, positions 0 and 1 are appliance rows and position 2 is the add row.
            return position == devices.size() ? ADD_ROW : DEVICE_ROW;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than DEVICE_ROW gets the add-row layout.
            if (viewType == DEVICE_ROW) {
                View view = LayoutInflater.from(context).inflate(R.layout.list_row_my_devices_overview_device, parent, false);
                return new DeviceViewHolder(view);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.list_row_my_devices_overview_add, parent, false);
                return new AddViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the holder's class, which matches the view type chosen in
            // onCreateViewHolder.
            if (holder instanceof DeviceViewHolder) {
                ((DeviceViewHolder) holder).update(devices.get(position), deviceClickListener);
            } else if (holder instanceof AddViewHolder) {
                holder.itemView.setOnClickListener(addClickListener);
            }
        }

        @Override
        public int getItemCount() {
            // The extra 1 is the add row, so an empty list still has one item.
            return devices.size() + 1;
        }
    }

    private static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView name;
        private final TextView type;

        DeviceViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.myDeviceIcon);
            name = itemView.findViewById(R.id.myDeviceName);
            type = itemView.findViewById(R.id.myDeviceType);
        }

        void update(KitchenDevice device, View.OnClickListener listener) {
            // Holders are recycled, so the tag and listener are set on every bind. Otherwise a
            // reused row would open the appliance it showed before.
            itemView.setTag(device);
            itemView.setOnClickListener(listener);

            // The helper for this appliance supplies the icon and the type label as resource ids.
            // The name comes from the appliance itself.
            DeviceHelper helper = DeviceHelpers.get(device);
            icon.setImageResource(helper.getDeviceIconResource());
            name.setText(device.getName());
            type.setText(helper.getDeviceNameResource());
        }
    }

    private static class AddViewHolder extends RecyclerView.ViewHolder {
        AddViewHolder(View itemView) {
            super(itemView);
        }
    }
}
