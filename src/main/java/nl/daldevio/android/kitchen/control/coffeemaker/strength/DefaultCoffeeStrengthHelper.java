/*
 * Fallback for coffee strengths without their own helper; both of its resource getters return 0
 * instead of an app resource id.
 */
package nl.daldevio.android.kitchen.control.coffeemaker.strength;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DefaultCoffeeStrengthHelper implements CoffeeStrengthHelper
{
    @Override
    public Drawable getCoffeeStrengthIconResource(Context context)
    {
        // The id is taken from getCoffeeStrengthIconResource(), so a subclass that overrides that
        // getter loads its own icon.
        return context.getResources().getDrawable(getCoffeeStrengthIconResource());
    }

    @Override
    public int getCoffeeStrengthIconResource()
    {
        return 0;
    }

    @Override
    public int getCoffeeStrengthTitleResource()
    {
        return 0;
    }
}
