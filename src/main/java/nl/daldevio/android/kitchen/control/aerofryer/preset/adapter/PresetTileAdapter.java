/*
 * Shows a fixed list of presets as tiles in a RecyclerView. Each item inflates the preset_tile
 * layout and is passed to PresetTileViewHolder.update along with the shared device and click
 * listener, so every tile reads the same device state and reports taps through one listener. The
 * four-argument constructor supplies the list, device and listener; the no-argument one leaves an
 * empty list, so the adapter shows zero items until another adapter replaces it.
 */
package nl.daldevio.android.kitchen.control.aerofryer.preset.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.kitchen.device.enums.PresetAerofryerEnum;
import nl.daldevio.android.link.library.kitchen.device.types.Aerofryer;

public class PresetTileAdapter extends RecyclerView.Adapter<PresetTileViewHolder> {
    private List<PresetAerofryerEnum> presetAerofryerList = new ArrayList<>();
    private Aerofryer device;
    private Context context;
    private View.OnClickListener clickListener;

    public PresetTileAdapter() {
    }

    public PresetTileAdapter(Context context, List<PresetAerofryerEnum> presetAerofryerList, Aerofryer device, View.OnClickListener clickListener) {
        this.context = context;
        // Keeps the caller's list by reference rather than copying it, so the item count follows
        // that list object.
        this.presetAerofryerList = presetAerofryerList;
        this.device = device;
        this.clickListener = clickListener;
    }

    @Nonnull
    @Override
    public PresetTileViewHolder onCreateViewHolder(@Nonnull ViewGroup parent, int viewType) {
        return new PresetTileViewHolder(LayoutInflater.from(context).inflate(R.layout.preset_tile, parent, false));
    }

    @Override
    public void onBindViewHolder(@Nonnull PresetTileViewHolder holder, int position) {
        holder.update(device, presetAerofryerList.get(position), clickListener);
    }

    @Override
    public int getItemCount() {
        return presetAerofryerList.size();
    }
}
