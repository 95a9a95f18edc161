/*
 * Stand-in for androidx.car.app's NavigationManagerCallback: the host asks the app to stop guiding.
 */
package androidx.car.app.navigation;

public interface NavigationManagerCallback {
    default void onStopNavigation() {
    }
}
