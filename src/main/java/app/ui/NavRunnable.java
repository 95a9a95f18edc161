/*
 * NavActivity's listener on the navigator: kind 0 refreshes the screen (onConnected) each time the navigator
 * reports a change, and does the same when run.
 */
package app.ui;

import com.obtevan.myandroidauto.NavActivity;
import com.obtevan.myandroidauto.nav.NavEngine;

public final class NavRunnable implements Runnable, NavEngine.Listener {
    public final int kind;
    public final NavActivity activity;

    public NavRunnable(int kind, NavActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                this.activity.onConnected();
        }
    }

    @Override
    public final void onNavStateChanged() {
        run();
    }
}
