/*
 * Stand-in for androidx.car.app's NavigationManager: tells the host when the app starts and ends guidance, and
 * passes the host's stop request to the app's NavigationManagerCallback. It keeps whether the app is navigating;
 * onStopNavigation() and isNavigating() are the host's side.
 */
package androidx.car.app.navigation;

import androidx.car.app.CarContext;
import androidx.car.app.utils.ThreadUtils;

public class NavigationManager {
    private NavigationManagerCallback callback;
    private boolean navigating;

    public NavigationManager(CarContext carContext) {
    }

    public void setNavigationManagerCallback(NavigationManagerCallback callback) {
        ThreadUtils.checkMainThread();
        this.callback = callback;
    }

    public void clearNavigationManagerCallback() {
        ThreadUtils.checkMainThread();
        if (navigating) {
            throw new IllegalStateException("Removing callback while navigating");
        }
        this.callback = null;
    }

    public void navigationStarted() {
        ThreadUtils.checkMainThread();
        if (callback == null) {
            throw new IllegalStateException("No callback has been set");
        }
        navigating = true;
    }

    public void navigationEnded() {
        ThreadUtils.checkMainThread();
        navigating = false;
    }

    /** Host side: whether the app has said it is guiding. */
    public boolean isNavigating() {
        return navigating;
    }

    /** Host side: the host (or the user on the car screen) stops the app's guidance. */
    public void onStopNavigation() {
        ThreadUtils.checkMainThread();
        navigating = false;
        if (callback != null) {
            callback.onStopNavigation();
        }
    }
}
