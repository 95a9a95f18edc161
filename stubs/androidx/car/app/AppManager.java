/*
 * Stand-in for androidx.car.app's AppManager: the app's line to the host for the map surface, template refreshes
 * and toasts. The host side here: invalidate() fetches the top screen's template at once while that screen is
 * started, getTemplate() returns what the host shows now, getSurfaceCallback() is where the host sends surface and
 * gesture events, and toasts show as phone toasts.
 */
package androidx.car.app;

import android.widget.Toast;

import androidx.car.app.model.Template;
import androidx.lifecycle.Lifecycle;

public class AppManager {
    private final CarContext carContext;
    private SurfaceCallback surfaceCallback;
    private Template template;

    AppManager(CarContext carContext) {
        this.carContext = carContext;
    }

    public void setSurfaceCallback(SurfaceCallback surfaceCallback) {
        this.surfaceCallback = surfaceCallback;
    }

    /** Asks the host for the top screen's template again. */
    public void invalidate() {
        ScreenManager screens = carContext.getCarService(ScreenManager.class);
        if (screens.getStackSize() == 0) {
            return;
        }
        Screen top = screens.getTop();
        if (top.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            template = top.onGetTemplate();
        }
    }

    public void showToast(CharSequence text, int duration) {
        Toast.makeText(carContext.getBaseContext(), text,
                duration == CarToast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** Host side: the template the host shows now (the top screen's, as last fetched). */
    public Template getTemplate() {
        return template;
    }

    /** Host side: the callback the app set for the map surface, or null. */
    public SurfaceCallback getSurfaceCallback() {
        return surfaceCallback;
    }
}
