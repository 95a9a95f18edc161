/*
 * Stand-in for androidx.car.app's Session: one car app session, a LifecycleOwner with its own CarContext. The app
 * overrides onCreateScreen. create() and destroy() are the host's side: create attaches the phone context, moves
 * the session to CREATED, pushes the screen onCreateScreen returns and then starts and resumes the session, as the
 * car host does when it opens the app; destroy ends it.
 */
package androidx.car.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public abstract class Session implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private final CarContext carContext = new CarContext(lifecycle);

    public Session() {
    }

    public abstract Screen onCreateScreen(Intent intent);

    public void onNewIntent(Intent intent) {
    }

    public void onCarConfigurationChanged(Configuration newConfiguration) {
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public final CarContext getCarContext() {
        return carContext;
    }

    /** Host side: opens the session over the phone context and returns its first screen, now on top. */
    public final Screen create(Context base, Intent intent) {
        if (carContext.getBaseContext() == null) {
            carContext.attachBaseContext(base);
        }
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
        Screen screen = onCreateScreen(intent);
        carContext.getCarService(ScreenManager.class).push(screen);
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        return screen;
    }

    /** Host side: closes the session; every screen on the stack is destroyed with it. */
    public final void destroy() {
        lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
    }
}
