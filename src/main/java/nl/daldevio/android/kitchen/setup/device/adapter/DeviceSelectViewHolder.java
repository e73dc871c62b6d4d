/*
 * Holds the views of one device-type row and fills them from the DeviceHelper that DeviceHelpers
 * returns for that type. The type is also stored as the row's tag, so the one listener shared by
 * all rows can tell which row was clicked.
 */
package nl.daldevio.android.kitchen.setup.device.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.device.DeviceHelper;
import nl.daldevio.android.kitchen.device.DeviceHelpers;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class DeviceSelectViewHolder extends RecyclerView.ViewHolder
{
    public View parent;
    public TextView name;
    public TextView brand;
    private ImageView icon;
    public View divider;

    public DeviceSelectViewHolder(View parent)
    {
        super(parent);

        this.parent = parent;
        this.name = parent.findViewById(R.id.deviceName);
        this.brand = parent.findViewById(R.id.deviceBrand);
        this.icon = parent.findViewById(R.id.deviceIcon);
        this.divider = parent.findViewById(R.id.divider);
    }

    public void update(AuthGatewayTypeEnum deviceType, View.OnClickListener onClickListener, boolean lastItem)
    {
        // A single listener serves every row, so the tag is how the listener can read from the
        // clicked view which device type was chosen.
        parent.setTag(deviceType);
        // The header text, brand text and icon all come as resource ids from this helper, so a
        // type without its own helper determines what every row for it shows.
        DeviceHelper helper = DeviceHelpers.get(deviceType);
        name.setText(helper.getDeviceHeaderResource());
        brand.setText(helper.getDeviceBrandResource());
        icon.setImageResource(helper.getDeviceImageResource());
        parent.setOnClickListener(onClickListener);
        // GONE rather than INVISIBLE removes the divider's space entirely, so the list ends
        // without a blank line below the last row.
        divider.setVisibility(lastItem ? View.GONE : View.VISIBLE);
    }
}
