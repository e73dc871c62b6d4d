/*
 * Contract for a coffee strength's UI: an icon id, a title string id, and the icon loaded from a
 * Context.
 */
package nl.daldevio.android.kitchen.control.coffeemaker.strength;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface CoffeeStrengthHelper
{
    public Drawable getCoffeeStrengthIconResource(Context context);
    public int getCoffeeStrengthIconResource();
    public int getCoffeeStrengthTitleResource();
}
