/*
 * Keeps an activity bound to CarLinkService from onStart to onStop, and exposes that service's
 * session once the binding connection has filled in carLinkService. On start it binds (optionally
 * starting the service first) and posts a refresh task on the main thread. On stop it cancels the
 * task, unbinds and drops the service reference, so getLinkState returns null whenever no service
 * is held.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import app.carlink.media.CarSession;
import app.tasks.ExpandRunnable;
import com.obtevan.myandroidauto.carlink.CarLinkService;

/**
 * Base for activities that bind to {@link CarLinkService} while started and
 * read its {@link CarSession}.
 */
public abstract class CarLinkBindingActivity extends Activity {
    public CarLinkService carLinkService;

    public final boolean autoBind;

    public boolean shouldAutoBind() {
        return autoBind;
    }

    public abstract void onConnected();

    public void onReady() {
    }

    public final CarSession getLinkState() {
        CarLinkService carLinkService = this.carLinkService;
        return carLinkService != null ? carLinkService.carSession : null;
    }

    /** The same as getLinkState(); the helpers written against ActivityBase call it so. */
    public CarSession getSession() {
        return getLinkState();
    }

    public final Handler handler = new Handler(Looper.getMainLooper());

    /** The same handler, under the name ActivityBase gave it. */
    public final Handler uiHandler = handler;

    public final CarLinkConnection serviceConnection = new CarLinkConnection(this);

    @Override
    public final void onStart() {
        super.onStart();
        // shouldAutoBind is true unless a subclass overrides it, because the constructor always
        // sets autoBind.
        bindCarLink(shouldAutoBind());
        handler.post(refreshTask);
    }

    public final void bindCarLink(boolean requestForeground) {
        Intent intent = new Intent(this, CarLinkService.class);
        if (requestForeground) {
            ContextCompat.startForegroundService(this, intent);
        }
        // When requestForeground is false the flag is 0. The bind then does not create the
        // service, and it connects only if something else has started it.
        bindService(intent, serviceConnection, requestForeground ? Context.BIND_AUTO_CREATE : 0);
    }

    public static final int $stable;

    static {
        $stable = 0;
        // Reading CarLinkService.instance here makes that class initialize when this class does.
        CarLinkService instance = CarLinkService.instance;
    }

    public final ExpandRunnable refreshTask = new ExpandRunnable(3, this);

    @Override
    public void onStop() {
        // Removing the pending post first means the refresh task cannot run after the service
        // reference is cleared below.
        handler.removeCallbacks(refreshTask);
        try {
            // unbindService throws IllegalArgumentException when no binding is registered. The
            // exception is swallowed so that stopping never fails on it.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException ignored) {
        }
        carLinkService = null;
        super.onStop();
    }

    public CarLinkBindingActivity() {
        super();
        autoBind = true;
    }
}
