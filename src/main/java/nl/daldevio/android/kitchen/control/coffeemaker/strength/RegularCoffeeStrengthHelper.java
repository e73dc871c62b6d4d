/*
 * Supplies the regular-bean icon and the "regular" title string for the Regular coffee strength.
 * It implements the interface directly rather than extending the default helper.
 */
package nl.daldevio.android.kitchen.control.coffeemaker.strength;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.kitchen.R;

public class RegularCoffeeStrengthHelper implements CoffeeStrengthHelper
{
    /**
     * Resolves the id through getCoffeeStrengthIconResource() and loads that drawable from the
     * context's resources.
     */
    public Drawable getCoffeeStrengthIconResource(Context context)
    {
        return context.getResources().getDrawable(getCoffeeStrengthIconResource());
    }

    public int getCoffeeStrengthIconResource()
    {
        return R.drawable.ic_bean_regular;
    }

    @Override
    public int getCoffeeStrengthTitleResource()
    {
        return R.string.regular;
    }
}
