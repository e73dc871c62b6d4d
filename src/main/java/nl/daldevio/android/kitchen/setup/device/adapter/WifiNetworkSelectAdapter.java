/*
 * Lists Wi-Fi networks as RecyclerView rows, each bound by WifiNetworkSelectViewHolder.update with
 * the network and a shared click listener. The list and the listener can both be swapped after
 * construction, and each swap redraws every row. Because the listener is only attached to a row
 * while it is being bound, a full rebind is what lets already visible rows pick up a new listener.
 */
package nl.daldevio.android.kitchen.setup.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.deviceconfig.wifi.WifiNetwork;

public class WifiNetworkSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final String TAG = WifiNetworkSelectAdapter.class.getSimpleName();

    /**
     * Used for inflation instead of the parent's context, so rows take their theme from whatever
     * context the caller supplies.
     */
    private Context context;
    private List<WifiNetwork> wifiNetworkList;
    private View.OnClickListener onClickListener;

    public WifiNetworkSelectAdapter(Context context,
                                    List<WifiNetwork> wifiNetworkList,
                                    View.OnClickListener onClickListener)
    {
        this.context = context;
        this.wifiNetworkList = wifiNetworkList;
        this.onClickListener = onClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.list_row_wifi_network, parent, false);
        return new WifiNetworkSelectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // onCreateViewHolder only ever creates WifiNetworkSelectViewHolder, so this check always
        // passes for holders made here. A holder of any other type would be left unbound.
        if(holder instanceof  WifiNetworkSelectViewHolder)
        {
            WifiNetwork network = wifiNetworkList.get(position);
            ((WifiNetworkSelectViewHolder) holder).update(network, onClickListener);
        }
    }

    @Override
    public int getItemCount()
    {
        return wifiNetworkList.size();
    }

    /**
     * Returns the list the adapter currently reads from, which is the one passed in most recently.
     */
    public List<WifiNetwork> getWifiNetworkList()
    {
        return wifiNetworkList;
    }

    /**
     * notifyDataSetChanged rebinds every row rather than animating individual changes, so it also
     * works when the new list differs completely from the old one.
     */
    public void setWifiNetworkList(List<WifiNetwork> wifiNetworkList)
    {
        this.wifiNetworkList = wifiNetworkList;
        notifyDataSetChanged();
    }

    public View.OnClickListener getOnClickListener()
    {
        return onClickListener;
    }

    /**
     * The rebind matters here because existing rows still hold the old listener until update runs
     * on them again.
     */
    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
        notifyDataSetChanged();
    }
}
