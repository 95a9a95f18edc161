package com.obtevan.myandroidauto

import app.carlink.media.CarSession

/**
 * Flips the session's muted flag; the new value is not saved to preferences.
 */
object ToggleMuted : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.muted = !it.muted
    }
}
