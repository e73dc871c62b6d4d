/*
 * Looks up the helper for an aerofryer preset. A static block runs once at class load and builds
 * one helper per registered preset into a read-only map keyed by the enum. get returns the
 * matching helper, or a shared DefaultPresetHelper for any preset without an entry.
 */
package nl.daldevio.android.kitchen.control.aerofryer.preset.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.daldevio.android.link.library.kitchen.device.enums.PresetAerofryerEnum;

public class PresetHelpers
{
    /**
     * Returned for None and for any unregistered preset; it is protected and not final, so
     * same-package or subclass code can replace it.
     */
    protected static DefaultPresetHelper defaultValue = new DefaultPresetHelper();
    private static final Map<PresetAerofryerEnum, PresetHelper> map;
    static {
        Map<PresetAerofryerEnum, PresetHelper> aMap = new HashMap<PresetAerofryerEnum, PresetHelper>();
        aMap.put(PresetAerofryerEnum.One, new PresetOneHelper());
        aMap.put(PresetAerofryerEnum.Two, new PresetTwoHelper());
        aMap.put(PresetAerofryerEnum.Fries, new PresetFriesHelper());
        aMap.put(PresetAerofryerEnum.Chicken, new PresetChickenHelper());
        aMap.put(PresetAerofryerEnum.Pie, new PresetPieHelper());
        aMap.put(PresetAerofryerEnum.Bread, new PresetBreadHelper());
        aMap.put(PresetAerofryerEnum.Meat, new PresetMeatHelper());
        aMap.put(PresetAerofryerEnum.Fish, new PresetFishHelper());
        map = Collections.unmodifiableMap(aMap);
    }

    public static PresetHelper get(PresetAerofryerEnum preset)
    {
        // The map wraps a HashMap, which allows a null key, so a null preset reaches the fallback
        // instead of throwing.
        if(map.containsKey(preset))
        {
            return map.get(preset);
        } else
        {
            return defaultValue;
        }
    }

}
