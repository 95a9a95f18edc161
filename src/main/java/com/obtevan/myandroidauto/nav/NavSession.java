/*
 * A car-app session that adds itself as an observer of its own lifecycle when it is constructed
 * and does nothing in its onDestroy, onStart and onStop lifecycle callbacks.
 */
package com.obtevan.myandroidauto.nav;

import androidx.car.app.Session;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class NavSession extends Session implements DefaultLifecycleObserver {

    public NavSession() {
        getLifecycle().addObserver(this);
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
    }

}
