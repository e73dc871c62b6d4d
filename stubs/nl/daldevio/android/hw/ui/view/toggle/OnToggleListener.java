// Stand-in for the maker's UI widget library (nl.daldevio.android.hw.ui): listener for a user toggle.
package nl.daldevio.android.hw.ui.view.toggle;

/**
 * Called when the user switches a toggle; {@code on} is the new position. Not called when code sets
 * the position.
 */
public interface OnToggleListener {
    void onToggle(boolean on);
}
