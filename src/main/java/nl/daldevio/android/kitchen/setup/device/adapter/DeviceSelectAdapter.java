/*
 * Shows the device types a user can pick from as a RecyclerView list, one inflated row per entry.
 * Each row is filled by DeviceSelectViewHolder.update, which gets the shared click listener and a
 * flag that tells it whether this is the final row.
 */
package nl.daldevio.android.kitchen.setup.device.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class DeviceSelectAdapter extends RecyclerView.Adapter<DeviceSelectViewHolder>
{
    private static final String TAG = DeviceSelectAdapter.class.getSimpleName();

    /**
     * Stored as the reference passed in. Nothing here calls notify methods, so changes made to
     * this list later are not redrawn by the adapter itself.
     */
    private List<AuthGatewayTypeEnum> deviceTypeList;
    private View.OnClickListener onClickListener;

    public DeviceSelectAdapter(List<AuthGatewayTypeEnum> deviceTypeList, View.OnClickListener onClickListener)
    {
        this.deviceTypeList = deviceTypeList;
        this.onClickListener = onClickListener;
    }

    @Override
    public DeviceSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_row_select_device, parent, false);
        return new DeviceSelectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceSelectViewHolder holder, int position)
    {
        AuthGatewayTypeEnum deviceType = deviceTypeList.get(position);
        // Only the final position passes true, so only that row hides its divider. For example,
        // with 3 types, position 2 gets true; with a single type, position 0 is both first and
        // last.
        holder.update(deviceType, onClickListener, position == deviceTypeList.size() - 1);
    }

    @Override
    public int getItemCount()
    {
        return deviceTypeList.size();
    }
}
