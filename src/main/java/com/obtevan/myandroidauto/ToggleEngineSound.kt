package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

object ToggleEngineSound : (CarSession) -> Unit {
    /**
     * Holds no state; each call reads the session's current flags.
     */
    override fun invoke(s: CarSession) {
        s.engineSound = !s.engineOn
    }
}
