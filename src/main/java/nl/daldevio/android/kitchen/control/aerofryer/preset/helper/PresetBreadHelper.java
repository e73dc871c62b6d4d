/*
 * Describes the Bread aerofryer preset with its enum constant and the resource ids for its header
 * text, icon and program text. PresetHelpers keeps one shared instance of it under the Bread key.
 */
package nl.daldevio.android.kitchen.control.aerofryer.preset.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.link.library.kitchen.device.enums.PresetAerofryerEnum;

public class PresetBreadHelper extends DefaultPresetHelper
{
    /**
     * Looks up the bread icon id through getPresetIconResource() and loads that drawable from the
     * given context's resources.
     */
    public Drawable getPresetIconResource(Context context)
    {
        return context.getResources().getDrawable(getPresetIconResource());
    }

    @Override
    public PresetAerofryerEnum getPresetAerofryer()
    {
        return PresetAerofryerEnum.Bread;
    }

    @Override
    public int getPresetHeaderResource()
    {
        return R.string.preset_bread_header;
    }

    @Override
    public int getPresetIconResource()
    {
        return R.drawable.ic_preset_bread;
    }

    @Override
    public int getPresetProgramResource()
    {
        return R.string.preset_bread_program;
    }
}
