/*
 * Feeds a RecyclerView with one row per device plus a trailing add row. getItemCount reports
 * devices.size() + 1 and getItemViewType marks only the last position as the add row, so
 * onCreateViewHolder inflates the matching layout and onBindViewHolder fills either a device
 * holder or the add holder. Two click listeners are built once in the constructor and shared by
 * all rows: the device listener reads the tapped device from the view tag, and the add listener
 * forwards to its callback. Replacing the list or the selected identifier redraws every row.
 */
package nl.daldevio.android.kitchen.select.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public class KitchenSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "MyDevicesSelectAdapter";

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int EXISTING_DEVICE_ROW    = 0;
    private static final int NEW_DEVICE_ROW         = 1;

    private Context                     context;
    private List<KitchenDevice>         devices;
    /**
     * Identifier of the row shown as checked; when null, no row is checked.
     */
    private String                      selectedIdentifier;
    private View.OnClickListener        onClickListener;
    private View.OnClickListener        onNewClickListener;
    private OnSelectedDevice            onSelectedListener;
    private OnAddNewDevice              onAddNewListener;

    public interface OnSelectedDevice {
        void onSelectedDevice(KitchenDevice kitchen);
    }

    public interface OnAddNewDevice {
        void onAddNewDevice();
    }

    public KitchenSelectAdapter(Context context, List<KitchenDevice> devices, String currentKitchenIdentifier, OnSelectedDevice onSelectedListener, OnAddNewDevice onAddNewDevice) {
        this.context             = context;
        this.devices            = devices;
        this.selectedIdentifier = currentKitchenIdentifier;
        this.onSelectedListener = onSelectedListener;
        this.onAddNewListener   = onAddNewDevice;

        // Relies on DeviceSelectViewHolder.update having stored the row's KitchenDevice as the
        // view tag.
        this.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectedListener.onSelectedDevice((KitchenDevice) v.getTag());
            }
        };

        this.onNewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddNewListener.onAddNewDevice();
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;

        switch (viewType) {
            case EXISTING_DEVICE_ROW:
                view = LayoutInflater.from(context).inflate(R.layout.list_row_select_kitchen, parent, false);
                viewHolder = new DeviceSelectViewHolder(view);
                break;
            // Any view type other than the existing-device code falls through to the add row
            // layout.
            default:
            case NEW_DEVICE_ROW:
                view = LayoutInflater.from(context).inflate(R.layout.list_row_add_device, parent, false);
                viewHolder = new NewDeviceSelectViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof DeviceSelectViewHolder) {
            // Only positions below devices.size() get a device holder, because the last position
            // gets the add holder, so get(position) stays in range; with an empty list, position 0
            // is the add row.
            KitchenDevice device = devices.get(position);
            boolean isSelected = selectedIdentifier != null && selectedIdentifier.equals(device.getIdentifier()) ? true : false;

            DeviceSelectViewHolder viewHolder = (DeviceSelectViewHolder) holder;
            viewHolder.update(device, isSelected, onClickListener);

        } else if(holder instanceof NewDeviceSelectViewHolder) {
            NewDeviceSelectViewHolder viewHolder = (NewDeviceSelectViewHolder) holder;
            viewHolder.update(onNewClickListener);
        }
    }

    // The last row is always the "add new device" row
    @Override
    public int getItemViewType(int position) {
        // With 3 devices the count is 4, so positions 0 to 2 are device rows and position 3 is the
        // add row.
        return position == getItemCount()-1 ? NEW_DEVICE_ROW : EXISTING_DEVICE_ROW ;
    }

    @Override
    public int getItemCount() {
        return devices.size() + 1;
    }

    public List<KitchenDevice> getDevices() {
        return devices;
    }

    /**
     * The list is kept by reference, and every row is rebound against it.
     */
    public void setDevices(List<KitchenDevice> devices) {
        this.devices = devices;
        this.notifyDataSetChanged();
    }

    public String getSelectedIdentifier() {
        return selectedIdentifier;
    }

    /**
     * Rebinding all rows unchecks the previously checked row and checks the new one.
     */
    public void setSelectedIdentifier(String selectedIdentifier) {
        this.selectedIdentifier = selectedIdentifier;
        this.notifyDataSetChanged();
    }
}
