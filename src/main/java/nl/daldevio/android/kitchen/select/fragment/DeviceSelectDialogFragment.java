/*
 * Builds the adapter in onCreateView from the app's device list and the identifier set through
 * newInstance, so the identifier and callback must be in place before the view is created. A
 * device tap marks that row as checked at once. It calls the change callback only when the
 * identifier differs from the current one. It then dismisses the dialog 100 ms later, which leaves
 * the updated check mark on screen briefly. onResume hides the progress bar and shows the list.
 */
package nl.daldevio.android.kitchen.select.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.fragment.BaseDialogFragment;
import nl.daldevio.android.kitchen.main.MainActivity;
import nl.daldevio.android.kitchen.select.adapter.KitchenSelectAdapter;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

/**
 * Lists the devices from the app's data source. Picking one reports it through
 * OnSelectedDeviceChanged and closes the dialog. Picking the add row finishes the host activity
 * with MainActivity.RESULT_SETUP_NEW_DEVICE.
 */
public class DeviceSelectDialogFragment extends BaseDialogFragment {
    private static final String TAG = "DeviceSelectDialogFragment";

    private String                    currentIdentifier;
    private OnSelectedDeviceChanged   onSelectedDeviceChanged;

    private RecyclerView              deviceList;
    private ImageView                 closeButton;
    private ProgressBar               loadingProgress;
    private KitchenSelectAdapter      adapter;

    private KitchenSelectAdapter.OnSelectedDevice   onSelectedDevice = new KitchenSelectAdapter.OnSelectedDevice() {
        @Override
        public void onSelectedDevice(KitchenDevice device) {
            // A null device, as from a row without a tag, is ignored and the dialog stays open.
            if (device != null) {
                adapter.setSelectedIdentifier(device.getIdentifier());

                // Picking the device that is already current skips the callback but still closes
                // the dialog.
                if (!device.getIdentifier().equals(currentIdentifier)) {
                    saveNewGateway(device);
                }

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                };
                // The no-argument Handler uses the looper of the thread running the click, so
                // dismiss runs there after 100 ms.
                new Handler().postDelayed(runnable, 100);
            }
        }
    };

    private KitchenSelectAdapter.OnAddNewDevice   onAddNewDevice = new KitchenSelectAdapter.OnAddNewDevice() {
        @Override
        public void onAddNewDevice() {
            if (getActivity() != null) {
                // The result goes to whoever started the activity; this fragment does not act
                // on the choice itself.
                getActivity().setResult(MainActivity.RESULT_SETUP_NEW_DEVICE);
                getActivity().finish();
            }
        }
    };

    public DeviceSelectDialogFragment() {
        super();
    }

    /**
     * Stores the identifier and callback in plain fields; onCreateView reads them when it builds
     * the adapter.
     */
    public static DeviceSelectDialogFragment newInstance(String currentIdentifier, OnSelectedDeviceChanged onSelectedDeviceChanged) {
        DeviceSelectDialogFragment fragment = new DeviceSelectDialogFragment();
        fragment.setCurrentIdentifier(currentIdentifier);
        fragment.setOnSelectedDeviceChanged(onSelectedDeviceChanged);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The device list is read once per view creation and handed to the adapter as is.
        List<KitchenDevice> kitchens = App.getInstance().getDeviceDataSource().getDevices();

        View view = inflater.inflate(R.layout.fragment_device_select, container, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        loadingProgress = view.findViewById(R.id.loadingProgress);
        deviceList      = view.findViewById(R.id.deviceList);
        closeButton     = view.findViewById(R.id.closeButton);

        adapter = new KitchenSelectAdapter(getActivity(), kitchens, currentIdentifier, onSelectedDevice, onAddNewDevice);
        deviceList.setAdapter(adapter);

        deviceList.setLayoutManager(layoutManager);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        adapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    /**
     * Called from onResume; the devices are already loaded in onCreateView, so the list can be
     * shown straight away.
     */
    private void updateView() {
        loadingProgress.setVisibility(View.GONE);
        deviceList.setVisibility(View.VISIBLE);
    }

    /**
     * Forwards the choice only while the fragment is attached to an activity and the app instance
     * exists; otherwise it is dropped without notice. The callback given to newInstance must not
     * be null by the time this runs.
     */
    private void saveNewGateway(KitchenDevice kitchen) {
        if (getActivity() == null || App.getInstance() == null) {
            return;
        }

        getOnSelectedDeviceChanged().onSelectedDeviceChanged(kitchen);
    }

    /**
     * Implemented by the caller of newInstance to receive a picked device whose identifier differs
     * from the current one.
     */
    public interface OnSelectedDeviceChanged {
        void onSelectedDeviceChanged(KitchenDevice device);
    }

    public OnSelectedDeviceChanged getOnSelectedDeviceChanged() {
        return onSelectedDeviceChanged;
    }

    public void setOnSelectedDeviceChanged(OnSelectedDeviceChanged onSelectedDeviceChanged) {
        this.onSelectedDeviceChanged = onSelectedDeviceChanged;
    }

    public String getCurrentIdentifier() {
        return currentIdentifier;
    }

    public void setCurrentIdentifier(String currentIdentifier) {
        this.currentIdentifier = currentIdentifier;
    }
}
