package com.obtevan.myandroidauto

import app.carlink.media.CarSession

/**
 * Flips the session's OBD connected state by calling setObdConnected instead of assigning the flag
 * directly.
 */
object ToggleEngineSound : (CarSession) -> Unit {
    override fun invoke(s: CarSession) {
        s.setObdConnected(!s.obdConnected)
    }
}
