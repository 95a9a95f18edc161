package com.obtevan.myandroidauto.nav

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Car session that owns the [NavEngine] and keeps the car's
 * NavigationManager in sync with whether guidance is active.
 */
class NavSession : Session(), DefaultLifecycleObserver {

    /**
     * Set only in onCreateScreen; every use below checks it first.
     */
    private lateinit var engine: NavEngine
    // Tracked by hand so the NavigationManager is notified once per
    // transition, not on every engine state change.
    private var wasNavigating = false

    init {
        lifecycle.addObserver(this)
    }

    override fun onCreateScreen(intent: Intent): Screen {
        // Each new screen gets a fresh engine with this session's listener.
        engine = NavEngine(carContext)
        engine.addListener(engineListener)
        carContext.getCarService(NavigationManager::class.java).setNavigationManagerCallback(object : NavigationManagerCallback {
            // The head unit's stop request ends guidance in the engine too.
            override fun onStopNavigation() {
                engine.stopNavigation()
            }
        })
        return MapScreen(carContext, engine)
    }

    override fun onStart(owner: LifecycleOwner) {
        // `engine` is created in onCreateScreen(); lifecycle callbacks may
        // arrive before that, so guard instead of crashing.
        if (this::engine.isInitialized) engine.start()
    }

    override fun onStop(owner: LifecycleOwner) {
        if (!this::engine.isInitialized) return
        // Keep location updates alive only while guiding.
        if (!engine.navigating) engine.stop()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        if (!this::engine.isInitialized) return
        engine.removeListener(engineListener)
        // Unlike onStop, destruction always ends location updates, even while guiding.
        engine.stop()
    }

    private val engineListener = NavEngine.Listener {
        if (engine.navigating != wasNavigating) {
            wasNavigating = engine.navigating
            val nm = carContext.getCarService(NavigationManager::class.java)
            // Called only when navigating flips, so the head unit gets one start and one end per
            // guidance run.
            if (wasNavigating) nm.navigationStarted() else nm.navigationEnded()
        }
    }
}
