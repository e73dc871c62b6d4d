/*
 * Describes the aerofryer's fallback preset: the None enum constant, a generic header string, a
 * "none" icon and program text. The per-preset helpers extend it and override every resource
 * getter.
 */
package nl.daldevio.android.kitchen.control.aerofryer.preset.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.kitchen.device.enums.PresetAerofryerEnum;

public class DefaultPresetHelper implements PresetHelper
{
    /**
     * The id comes from getPresetIconResource(), so the icon a subclass overrides there is the one
     * loaded.
     */
    @Override
    public Drawable getPresetIconResource(Context context)
    {
        return context.getResources().getDrawable(getPresetIconResource());
    }

    @Override
    public PresetAerofryerEnum getPresetAerofryer()
    {
        return PresetAerofryerEnum.None;
    }

    @Override
    public int getPresetHeaderResource()
    {
        return R.string.none;
    }

    @Override
    public int getPresetIconResource()
    {
        return R.drawable.ic_preset_none;
    }

    @Override
    public int getPresetProgramResource()
    {
        return R.string.preset_none_program;
    }
}
