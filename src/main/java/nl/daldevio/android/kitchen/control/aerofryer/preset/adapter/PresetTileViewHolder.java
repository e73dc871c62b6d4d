/*
 * Binds one preset tile. It tags the tile view with its preset and forwards clicks, after a short
 * delay, to the listener the adapter supplies. It sets the icon and header from the preset's
 * helper and fills the program line. With device state present, the program line shows the
 * temperature and time stored in that preset's slot on the device, or fixed values for None;
 * otherwise it shows the helper's static program text. The dialog fragments read the tag set here
 * to learn which preset was tapped.
 */
package nl.daldevio.android.kitchen.control.aerofryer.preset.adapter;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.control.aerofryer.preset.helper.PresetHelper;
import nl.daldevio.android.kitchen.control.aerofryer.preset.helper.PresetHelpers;
import nl.daldevio.android.link.library.kitchen.device.enums.PresetAerofryerEnum;
import nl.daldevio.android.link.library.kitchen.device.types.Aerofryer;

public class PresetTileViewHolder extends RecyclerView.ViewHolder {
    /**
     * The tile's root view: it carries the preset tag and the click handler, and its context
     * resolves the program string.
     */
    public View parent;
    private ImageView icon;
    private TextView header;
    private TextView program;

    public PresetTileViewHolder(View parent) {
        super(parent);
        this.parent = parent;
        icon = parent.findViewById(R.id.presetIcon);
        header = parent.findViewById(R.id.presetHeader);
        program = parent.findViewById(R.id.presetProgram);
    }

    /**
     * The adapter calls this on every bind, so a recycled holder has its tag, listener and texts
     * overwritten each time; both branches below set the program text, so no text from an earlier
     * preset remains.
     */
    public void update(final Aerofryer device, final PresetAerofryerEnum preset, final View.OnClickListener clickListener) {
        // The tag is the only link from a clicked view back to its preset; the fragments test it
        // with instanceof before acting.
        this.parent.setTag(preset);
        this.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Captures the clicked view v, so the forwarded click still carries the tile and
                // its tag.
                Runnable delayedClick = new Runnable() {
                    @Override
                    public void run() {
                        clickListener.onClick(v);
                    }
                };

                // Forward the click after a 200 ms delay
                Handler handler = new Handler();
                // A no-argument Handler posts to the calling thread's looper, here the UI thread
                // that delivered the click, so the listener runs on that thread too; each tap
                // posts its own runnable, so two quick taps forward two clicks.
                handler.postDelayed(delayedClick, 200);
            }
        });
        PresetHelper helper = PresetHelpers.get(preset);
        icon.setImageResource(helper.getPresetIconResource());
        header.setText(helper.getPresetHeaderResource());

        if (device != null && device.getState() != null) {
            // Both values start empty, so a slot whose config, temperature or time is null, or a
            // preset the switch does not name, is formatted with empty strings.
            String temperature = "";
            String time = "";
            // Switching on an enum needs a non-null preset. Each named preset reads one numbered
            // slot: One reads config 1, Two 2, Fries 3, Chicken 4, Pie 5, Bread 6, Meat 7 and Fish
            // 8, the same mapping the save dialog writes to.
            switch (preset) {
                case None:
                    // fixed temperature and time shown when no preset is selected
                    temperature = "180";
                    time = "15";
                    break;

                case One: {
                    if (device.getState().getPresetConfig1() != null &&
                            device.getState().getPresetConfig1().getTargetTemperature() != null &&
                            device.getState().getPresetConfig1().getTargetTime() != null) {
                        // Values are converted only when the config and both its fields are
                        // present; for example, a slot holding temperature 200 and time 12 yields
                        // the strings 200 and 12.
                        temperature = String.valueOf(device.getState().getPresetConfig1().getTargetTemperature());
                        time = String.valueOf(device.getState().getPresetConfig1().getTargetTime());
                    }
                    break;
                }
                case Two:
                    if (device.getState().getPresetConfig2() != null &&
                            device.getState().getPresetConfig2().getTargetTemperature() != null &&
                            device.getState().getPresetConfig2().getTargetTime() != null) {
                        temperature = String.valueOf(device.getState().getPresetConfig2().getTargetTemperature());
                        time = String.valueOf(device.getState().getPresetConfig2().getTargetTime());
                    }
                    break;
                case Fries:
                    if (device.getState().getPresetConfig3() != null &&
                            device.getState().getPresetConfig3().getTargetTemperature() != null &&
                            device.getState().getPresetConfig3().getTargetTime() != null) {
                        temperature = String.valueOf(device.getState().getPresetConfig3().getTargetTemperature());
                        time = String.valueOf(device.getState().getPresetConfig3().getTargetTime());
                    }
                    break;
                case Chicken:
                    if (device.getState().getPresetConfig4() != null &&
                            device.getState().getPresetConfig4().getTargetTemperature() != null &&
                            device.getState().getPresetConfig4().getTargetTime() != null) {
                        temperature = String.valueOf(device.getState().getPresetConfig4().getTargetTemperature());
                        time = String.valueOf(device.getState().getPresetConfig4().getTargetTime());
                    }
                    break;
                case Pie:
                    if (device.getState().getPresetConfig5() != null &&
                            device.getState().getPresetConfig5().getTargetTemperature() != null &&
                            device.getState().getPresetConfig5().getTargetTime() != null) {
                        temperature = String.valueOf(device.getState().getPresetConfig5().getTargetTemperature());
                        time = String.valueOf(device.getState().getPresetConfig5().getTargetTime());
                    }
                    break;
                case Bread:
                    if (device.getState().getPresetConfig6() != null &&
                            device.getState().getPresetConfig6().getTargetTemperature() != null &&
                            device.getState().getPresetConfig6().getTargetTime() != null) {
                        temperature = String.valueOf(device.getState().getPresetConfig6().getTargetTemperature());
                        time = String.valueOf(device.getState().getPresetConfig6().getTargetTime());
                    }
                    break;
                case Meat:
                    if (device.getState().getPresetConfig7() != null &&
                            device.getState().getPresetConfig7().getTargetTemperature() != null &&
                            device.getState().getPresetConfig7().getTargetTime() != null) {
                        temperature = String.valueOf(device.getState().getPresetConfig7().getTargetTemperature());
                        time = String.valueOf(device.getState().getPresetConfig7().getTargetTime());
                    }
                    break;
                case Fish:
                    if (device.getState().getPresetConfig8() != null &&
                            device.getState().getPresetConfig8().getTargetTemperature() != null &&
                            device.getState().getPresetConfig8().getTargetTime() != null) {
                        temperature = String.valueOf(device.getState().getPresetConfig8().getTargetTemperature());
                        time = String.valueOf(device.getState().getPresetConfig8().getTargetTime());
                    }
                    break;
            }
            // Temperature is the first format argument and time the second; the save dialog
            // formats its header with the same string in the same order.
            program.setText(parent.getContext().getString(R.string.preset_cooking_program, temperature, time));
        } else {
            // Without a device or its state, the tile shows the helper's fixed program text
            // instead of stored slot values.
            program.setText(helper.getPresetProgramResource());
        }
    }
}
