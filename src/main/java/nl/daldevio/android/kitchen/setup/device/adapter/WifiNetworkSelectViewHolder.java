/*
 * Fills one Wi-Fi row with the network's name and a signal icon chosen from three strength bands.
 * The network is stored as the row's tag for the shared click listener.
 */
package nl.daldevio.android.kitchen.setup.device.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.deviceconfig.wifi.WifiNetwork;

public class WifiNetworkSelectViewHolder extends RecyclerView.ViewHolder
{
    public View parent;
    public TextView name;
    private ImageView icon;

    public WifiNetworkSelectViewHolder(View parent)
    {
        super(parent);

        this.parent = parent;
        this.name = parent.findViewById(R.id.wifiNetworkName);
        this.icon = parent.findViewById(R.id.wifiNetworkIcon);
    }

    public void update(WifiNetwork network, View.OnClickListener onClickListener)
    {
        // The click listener is shared by all rows and can identify the network from the clicked
        // view through this tag.
        parent.setTag(network);
        name.setText(network.getName());
        parent.setOnClickListener(onClickListener);

        // The bands are 66 and above, 33 to 65, and below 33. For example, 70 shows the strong
        // icon, 50 the average icon and 32 the weak icon; exactly 66 counts as strong and exactly
        // 33 as average.
        if(network.getStrength() >= 66)
        {
            icon.setImageResource(R.drawable.ic_wifi_strong);
        } else if(network.getStrength() >= 33)
        {
            icon.setImageResource(R.drawable.ic_wifi_average);
        } else
        {
            icon.setImageResource(R.drawable.ic_wifi_weak);
        }
    }
}
