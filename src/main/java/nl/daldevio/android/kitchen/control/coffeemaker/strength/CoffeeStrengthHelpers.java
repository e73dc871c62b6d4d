/*
 * Maps each coffee strength to its helper. Regular and Strong get dedicated instances, stored once
 * at class load in a read-only map. get falls back to a shared DefaultCoffeeStrengthHelper for any
 * other value, including null.
 */
package nl.daldevio.android.kitchen.control.coffeemaker.strength;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.daldevio.android.link.library.kitchen.device.enums.CoffeeStrengthEnum;

public class CoffeeStrengthHelpers
{
    protected static DefaultCoffeeStrengthHelper defaultValue = new DefaultCoffeeStrengthHelper();
    private static final Map<CoffeeStrengthEnum, CoffeeStrengthHelper> map;
    static {
        Map<CoffeeStrengthEnum, CoffeeStrengthHelper> aMap = new HashMap<CoffeeStrengthEnum, CoffeeStrengthHelper>();
        aMap.put(CoffeeStrengthEnum.Regular, new RegularCoffeeStrengthHelper());
        aMap.put(CoffeeStrengthEnum.Strong, new StrongCoffeeStrengthHelper());

        map = Collections.unmodifiableMap(aMap);
    }

    public static CoffeeStrengthHelper get(CoffeeStrengthEnum coffeeStrength)
    {
        // For example, get(Strong) returns the StrongCoffeeStrengthHelper, while a value with no
        // map entry takes the else branch.
        if(map.containsKey(coffeeStrength))
        {
            return map.get(coffeeStrength);
        } else
        {
            return defaultValue;
        }
    }
}
