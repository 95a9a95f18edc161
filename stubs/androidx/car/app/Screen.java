/*
 * Stand-in for androidx.car.app's Screen: one screen of the car app, a LifecycleOwner the ScreenManager moves as it
 * is pushed, covered, uncovered and popped. The app overrides onGetTemplate; invalidate() asks the host for the
 * template again, which it does at once while this screen is started.
 */
package androidx.car.app;

import androidx.car.app.model.Template;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public abstract class Screen implements LifecycleOwner {
    private final CarContext carContext;
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private String marker;

    protected Screen(CarContext carContext) {
        this.carContext = carContext;
    }

    public abstract Template onGetTemplate();

    public final CarContext getCarContext() {
        return carContext;
    }

    public final ScreenManager getScreenManager() {
        return carContext.getCarService(ScreenManager.class);
    }

    @Override
    public final Lifecycle getLifecycle() {
        return lifecycle;
    }

    public final void invalidate() {
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            carContext.getCarService(AppManager.class).invalidate();
        }
    }

    /** Removes this screen from the stack. */
    public final void finish() {
        getScreenManager().remove(this);
    }

    public final void setMarker(String marker) {
        this.marker = marker;
    }

    public final String getMarker() {
        return marker;
    }

    /** Moves this screen's lifecycle; called by the ScreenManager only. */
    final void moveTo(Lifecycle.State state) {
        lifecycle.setCurrentState(state);
    }
}
