/*
 * Supplies the strong-bean icon and the "strong" title string for the Strong coffee strength. It
 * implements the interface directly instead of extending the default helper.
 */
package nl.daldevio.android.kitchen.control.coffeemaker.strength;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.kitchen.R;

public class StrongCoffeeStrengthHelper implements CoffeeStrengthHelper
{
    /**
     * Resolves the strong-bean id through getCoffeeStrengthIconResource() and loads it from the
     * context's resources.
     */
    public Drawable getCoffeeStrengthIconResource(Context context)
    {
        return context.getResources().getDrawable(getCoffeeStrengthIconResource());
    }

    public int getCoffeeStrengthIconResource()
    {
        return R.drawable.ic_bean_strong;
    }

    @Override
    public int getCoffeeStrengthTitleResource()
    {
        return R.string.strong;
    }
}
