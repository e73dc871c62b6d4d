/*
 * Every aerofryer preset helper fills this contract: the preset constant it stands for, plus
 * Android resource ids for its header, icon and program text.
 */
package nl.daldevio.android.kitchen.control.aerofryer.preset.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.link.library.kitchen.device.enums.PresetAerofryerEnum;

public interface PresetHelper
{
    /**
     * Takes a Context because the icon id is resolved against that context's Resources.
     */
    public Drawable getPresetIconResource(Context context);
    public PresetAerofryerEnum getPresetAerofryer();
    public int getPresetHeaderResource();
    public int getPresetIconResource();
    public int getPresetProgramResource();
}
