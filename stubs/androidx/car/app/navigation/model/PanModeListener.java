/*
 * Stand-in for androidx.car.app's PanModeListener: told when the user turns the map's pan mode on or off.
 */
package androidx.car.app.navigation.model;

public interface PanModeListener {
    void onPanModeChanged(boolean isInPanMode);
}
